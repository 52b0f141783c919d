/*
 * Purchase dialog callbacks that forward to the panel host's owner. A completed purchase reports
 * the upgrade status read from BillingManager at that moment.
 */
package com.valmedex.actionvideo.page.editor;

import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.widget.IapDialog;

final class EditorPurchaseListener implements IapDialog.IapPurchaseListener {

    final ActivityPanelHost host;

    EditorPurchaseListener(ActivityPanelHost host) {
        this.host = host;
    }

    @Override
    public final void onPurchased() {
        host.owner.onPurchaseFinished(BillingManager.isUpgraded());
    }

    @Override
    public final void onDismissed() {
        host.owner.activity.onIapDismissed();
    }

    @Override
    public final void onPurchaseStep(int step) {
        // Step 2 is handled the same as a finished purchase, and other steps are ignored.
        if (step == 2) onPurchased();
    }

}
