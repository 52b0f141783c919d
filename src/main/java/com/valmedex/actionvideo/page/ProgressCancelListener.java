/*
 * Clears the page's waiting-dialog reference when that same dialog is cancelled, so
 * showWaitingDialog can build a new one, while a cancel from an older dialog leaves a newer
 * reference alone.
 */
package com.valmedex.actionvideo.page;

import com.valmedex.actionvideo.widget.WaitingDialog;

final class ProgressCancelListener implements WaitingDialog.OnCancelCallback {

    final AdPage adPage;

    ProgressCancelListener(AdPage activity) {
        adPage = activity;
    }

    @Override
    public final void onCancel(WaitingDialog waitingDialog) {
        if (waitingDialog == adPage.progressDialog) {
            adPage.progressDialog = null;
        }
    }
}
