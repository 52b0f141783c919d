/*
 * Lets the user edit a title's text and pick how long it lasts, in microseconds. The host sets the
 * public fields (initialText, currentTime, sweepRange, maxProgress, confirmListener) before
 * showing, and onViewCreated reads them. The seek bar maps progress 0..maxProgress linearly onto
 * 0.5 s up to 0.5 s + sweepRange, which by default is 0.5–4.0 s in 0.1 s steps. updateDurationText
 * keeps currentMicros in step with the bar, and the confirm and style buttons pass it to
 * confirmListener along with the text and an action code. The back key cancels the dialog, and
 * touches that reach the window's root view dismiss it.
 */
package com.valmedex.actionvideo.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import com.valmedex.actionvideo.util.ClickThrottle;

import slow.actionvideo.slowmotion.R;

public class TitleTextInputDialog extends BaseDialogFragment {
    /**
     * Width of the selectable duration span in microseconds (3.5 s). With maxProgress 35, each
     * step is 100,000 µs.
     */
    public long sweepRange = 3500 * 1000L;
    public int maxProgress = 35;
    /**
     * Initial duration in microseconds. It places the seek bar and is displayed divided by 1e6.
     */
    public double currentTime;

    public String initialText = "";

    AdvEditText inputText;
    private View confirmButton;
    private View styleButton;
    private TextView durationText;
    private SeekBar durationSeekBar;

    public OnConfirmListener confirmListener;
    long currentMicros;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.Theme_TextInputDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.FILL_HORIZONTAL);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.fragment_title_text_input_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputText = (AdvEditText) view.findViewById(R.id.titleControllerInputText);
        confirmButton = view.findViewById(R.id.titleControllerTextConfirm);
        styleButton = view.findViewById(R.id.titleControllerTextStyle);
        durationText = (TextView) view.findViewById(R.id.titleControllerTextDuration);
        durationSeekBar = (SeekBar) view.findViewById(R.id.titleControllerDurationSeekBar);

        inputText.setOnActionListener(new AdvEditText.ActionListener() {
            @Override
            public boolean interceptBackKey() {
                Dialog dialog = getDialog();
                // Returns false, leaving the back key to default handling, when there is no dialog
                // to cancel.
                if(dialog == null) return false;
                dialog.cancel();
                return true;
            }

            @Override
            public boolean onPrepareSelectionMenu() {
                if(!ClickThrottle.isEmulator()) {
                    // While the text-selection menu is open, the window is forced out of
                    // fullscreen. This is skipped when ClickThrottle reports an emulator.
                    getDialog().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
                return true;
            }

            @Override
            public void onSelectionDestroyed() {
                if(!ClickThrottle.isEmulator()) {
                    // The mask covers both flags while the value sets only FULLSCREEN. Fullscreen
                    // comes back on and the FORCE_NOT_FULLSCREEN set in onPrepareSelectionMenu is
                    // cleared.
                    getDialog().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }
        });
        inputText.requestFocus();
        inputText.setText(initialText);
        // Places the cursor at the start of the prefilled text.
        inputText.setSelection(0);

        // Runs before the seek-bar listener is attached, so setProgress below doesn't overwrite
        // currentMicros. Until the user drags, currentMicros stays exactly currentTime rather than
        // a value rounded to a step.
        updateDurationText(currentTime);
        durationSeekBar.setMax(maxProgress);

        // Inverse of the mapping in onProgressChanged. With the defaults, currentTime 2,000,000
        // gives 35 × 1,500,000 / 3,500,000 = 15. Values below 0.5 s clamp to 0, and values past
        // the range clamp to maxProgress.
        long rounded = Math.round(maxProgress * (currentTime - 500 * 1000.0) / sweepRange);
        int init = (int) Math.min(Math.max(0, rounded), maxProgress);
        durationSeekBar.setProgress(init);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // sweepRange × progress / max is long arithmetic, so it truncates before the 0.5 s
                // offset is added. For example, progress 15 gives 500,000 + 52,500,000 / 35 =
                // 2,000,000 µs.
                double durationMicros = 500 * 1000L + sweepRange * progress / seekBar.getMax();
                updateDurationText(durationMicros);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neither button closes the dialog itself. The listener receives the text, the
                // last duration, and CONFIRM or STYLE.
                if(confirmListener != null)
                    confirmListener.onConfirm(inputText.getText().toString(), currentMicros, OnConfirmListener.Action.CONFIRM);
            }
        });

        styleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(confirmListener != null)
                    confirmListener.onConfirm(inputText.getText().toString(), currentMicros, OnConfirmListener.Action.STYLE);
            }
        });

        // Touches not consumed by the content dismiss the dialog.
        {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        decorView = decorView.getRootView();
                        if (decorView != null) {
                            decorView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // dismiss rather than cancel, so onCancel is not triggered.
                                    // Returning true consumes the touch.
                                    dismiss();
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Truncates to whole microseconds for currentMicros and shows seconds with one decimal in the
     * default locale: 2,000,000 shows "2.0", or "2,0" where a comma is the decimal separator.
     */
    final void updateDurationText(double micros) {
        currentMicros = (long) micros;
        durationText.setText(String.format(Locale.getDefault(), "%.1f", micros / 1e6));
    }

    public interface OnConfirmListener {
        void onConfirm(String text, long durationMicros, int action);

        /**
         * Action codes are plain ints. values() returns a clone, so callers cannot change VALUES.
         */
        final class Action {
            public static final int CONFIRM = 1;
            public static final int STYLE = 2;
            private static final int[] VALUES = {CONFIRM, STYLE};

            public static int[] values() {
                return VALUES.clone();
            }

            protected Action() {}
        }
    }
}
