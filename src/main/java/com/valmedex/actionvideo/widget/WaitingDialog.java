/*
 * A progress dialog created and shown through Builder.createAndShow. If a positive delay is set,
 * show() posts dimRunnable, and onAttachedToWindow keeps the window fully transparent with no dim
 * until the runnable restores a 0.6 dim and full opacity. A short wait therefore shows nothing.
 * Detaching the window removes any pending runnable, and cancel callbacks are attached only when
 * the dialog is cancelable.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.view.WindowManager;

import slow.actionvideo.slowmotion.R;

public class WaitingDialog extends AppCompatDialog {
    private static final String TAG = WaitingDialog.class.getSimpleName();

    private final boolean cancelable;

    /**
     * Starts true, so a dialog with no delay is never hidden when it attaches. show() sets it to
     * false only when delayMillis > 0.
     */
    private boolean delayPassed = true;
    private long delayMillis;
    private final Handler handler;

    private final Runnable dimRunnable = new Runnable() {
        @Override
        public final void run() {
            delayPassed = true;
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.6f;
                window.setAttributes(params);
                window.getDecorView().setAlpha(1.0f);
            }
        }
    };

    private WaitingDialog(Context context, boolean cancelable) {
        super(context, R.style.WaitingDialog);
        setContentView(R.layout.view_waiting_dialog);
        setCancelable(cancelable);

        // The handler uses the main looper, so dimRunnable changes the window on the UI thread.
        handler = new Handler(context.getMainLooper());
        this.cancelable = cancelable;
    }

    @Override
    public void onAttachedToWindow() {
        if (!delayPassed) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.0f;
                window.setAttributes(params);
                window.getDecorView().setAlpha(0.0f);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        handler.removeCallbacks(dimRunnable);
    }

    @Override
    public void show() {
        // The guard keeps repeated show() calls on a visible dialog from posting the runnable
        // again.
        if (!isShowing()) {
            if (delayMillis > 0) {
                delayPassed = false;
                handler.postDelayed(dimRunnable, delayMillis);
            }
            super.show();
        }
    }

    public static final class Builder {
        private Context context;
        private OnDismissCallback dismissCallback = null;
        public OnCancelCallback cancelCallback = null;
        public boolean cancelable = false;
        private long delayMillis = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public final WaitingDialog createAndShow() {
            final WaitingDialog dialog =
                    new WaitingDialog(context, cancelable);
            // Copied before show() is called, because show() reads it to decide whether to delay.
            dialog.delayMillis = delayMillis;
            if (dismissCallback != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                    }
                });
            }
            // Only a cancelable dialog gets a cancel listener. cancelCallback is read at cancel
            // time, not at creation time.
            if (dialog.cancelable) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (cancelCallback != null) {
                            // The callback receives the WaitingDialog itself rather than the
                            // DialogInterface argument.
                            cancelCallback.onCancel(dialog);
                        }
                    }
                });
            }
            dialog.show();
            return dialog;
        }
    }

    public interface OnDismissCallback {}

    public interface OnCancelCallback {
        void onCancel(WaitingDialog d);
    }
}
