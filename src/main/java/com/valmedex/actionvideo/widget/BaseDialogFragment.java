package com.valmedex.actionvideo.widget;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Base of the app's dialog fragments. A subclass may set cancelListener to hear when the dialog is
 * cancelled (back key, touch outside).
 */
public class BaseDialogFragment extends DialogFragment {
    protected DialogInterface.OnCancelListener cancelListener = null;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
