/*
 * Replaces the look of the platform progress dialog with a custom layout while still forwarding
 * the title, message and progress to the base ProgressDialog. The title and message are cached as
 * strings and copied to the custom views in show(). Progress is mirrored to the custom bar and a
 * percentage label each time it is set, and clicks on the cancel view go to the public
 * cancelListener.
 */
package com.valmedex.actionvideo.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import slow.actionvideo.slowmotion.R;

@SuppressWarnings("deprecation")
public final class CustomProgressDialog extends ProgressDialog {
    private TextView titleView;
    private TextView messageView;
    private TextView percentageView;
    private ProgressBar progressBar;
    private TextView cancelButton;
    /**
     * Read at click time, so it may be assigned before or after the dialog is created; while it is
     * null the cancel view does nothing.
     */
    public View.OnClickListener cancelListener;
    private String title;
    private String message;

    public CustomProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Runs on the first show(), so the view fields stay null until then, and the other methods
        // check for that.
        setContentView(R.layout.progress_dialog_general);
        titleView = (TextView) findViewById(R.id.produce_progress_title);
        messageView = (TextView) findViewById(R.id.produce_progress_message);
        percentageView = (TextView) findViewById(R.id.produce_progress_percentage);
        progressBar = (ProgressBar) findViewById(R.id.produce_progress_bar);
        cancelButton = (TextView) findViewById(R.id.produce_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void show() {
        // super.show() creates the content on its first call, so the custom views exist by the
        // time the cached title and message are applied; a null value hides its view.
        super.show();
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setProgress(int value) {
        // Before onCreate the custom views are null and only the base dialog records the value.
        // Example: 42 sets the bar to 42 and the label to "42%", with the content description
        // "[AID]42".
        super.setProgress(value);
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
        if (percentageView != null) {
            percentageView.setText(value + "%");
            percentageView.setContentDescription("[AID]" + value);
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
        // Only cached here; the custom title view picks up the value at the next show().
        title = text.toString();
    }

    @Override
    public void setMessage(CharSequence text) {
        super.setMessage(text);
        message = text.toString();
    }
}
