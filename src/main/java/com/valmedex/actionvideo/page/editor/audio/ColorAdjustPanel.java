/*
 * Lets the user tune brightness, contrast and saturation of the current clip while scrubbing
 * through its movie. When the view is created, the clip's colour adjustment is swapped for a
 * working effect. That effect is seeded from the clip's existing effect when there is one, so
 * slider edits land on the clip at once and reach the host through apply. Each ValueSlider
 * converts between a shader parameter's raw value and an integer visual range. A movie seek bar
 * shows and changes the playback position, and the apply menu item hands the edited clip back
 * through onClipSelected.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.util.DebugUtil;
import com.valmedex.actionvideo.page.editor.BaseEditorFragment;
import com.valmedex.actionvideo.page.editor.EditorState;
import com.valmedex.actionvideo.page.editor.SeekBarSync;
import com.valmedex.actionvideo.page.editor.controls.SeekListener;
import com.valmedex.actionvideo.timeline.Effect;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.widget.MarkedSeekBar;

import slow.actionvideo.slowmotion.R;

public final class ColorAdjustPanel extends BaseEditorFragment {
    /**
     * Clip being edited; taken from the listener in onViewCreated and passed to every host.apply
     * and onClipSelected call.
     */
    private MediaClip2 editState;
    /**
     * The clip's colour adjustment as found on entry, possibly null; only its effect is read.
     */
    private Effect adjustment;
    /**
     * Working adjustment built from the registry in the constructor; it replaces the clip's own
     * adjustment while the panel is open and holds the parameters the sliders write.
     */
    private Effect defaultAdjustment;
    /**
     * Listener cast to the panel's host type; set in onAttach and cleared in onDetach, so it is
     * only usable while attached.
     */
    private ColorAdjustHost host;
    private SeekBarSync seekBarSync;
    private SeekBar movieSeekBar;
    TextView moviePosition;
    private TextView movieDuration;
    private SeekListener progressListener;
    public interface ColorAdjustHost extends ActivityCallbacks {
        void apply(MediaClip2 mediaClip2);
    }
    public ColorAdjustPanel() {
        defaultAdjustment = new Effect(EffectRegistry.getEffect("private_","ColorAdj"));
    }

    @Override
    protected final int getLabelResId() {
        return R.string.panel_ca_toolbar_title;
    }

    @Override
    protected final Class<? extends ActivityCallbacks> getListenerClass() {
        return ColorAdjustHost.class;
    }
    @Override
    protected final int getLayoutResId() {
        return R.layout.fragment_editor_color_adjust_panel;
    }
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editState = this.listener.getCurrentClip();
        adjustment = editState.colorAdjustment;
        if (null != adjustment) {
            // Seeds the working adjustment from the clip's current settings so the sliders start
            // there; with no existing adjustment the registry defaults stay.
            defaultAdjustment.effect = adjustment.effect.copy();
        }
        // From here the clip carries the working adjustment, so slider changes are visible in the
        // clip passed to host.apply and onClipSelected.
        editState.colorAdjustment = defaultAdjustment;
        this.listener.onClipPositionChanged(editState, -1L);
        // The ValueSlider is not stored; it stays reachable through the listeners it registers on
        // its bar and icon.
        new ValueSlider(
                view.findViewById(R.id.colorAdjustPanelBrightnessIcon),
                (MarkedSeekBar) view.findViewById(R.id.colorAdjustPanelBrightnessSeekBar),
                (TextView) view.findViewById(R.id.colorAdjustPanelBrightnessValue),
                defaultAdjustment.effect.getParameter("IDS_Co_Param_Brightness_Name"));
        new ValueSlider(
                view.findViewById(R.id.colorAdjustPanelContrastIcon),
                (MarkedSeekBar) view.findViewById(R.id.colorAdjustPanelContrastSeekBar),
                (TextView) view.findViewById(R.id.colorAdjustPanelContrastValue),
                defaultAdjustment.effect.getParameter("IDS_Co_Param_Contrast_Name"));
        new ValueSlider(
                view.findViewById(R.id.colorAdjustPanelSaturationIcon),
                (MarkedSeekBar) view.findViewById(R.id.colorAdjustPanelSaturationSeekBar),
                (TextView) view.findViewById(R.id.colorAdjustPanelSaturationValue),
                defaultAdjustment.effect.getParameter("IDS_Co_Param_Saturation_Name"));
        movieSeekBar = (SeekBar) view.findViewById(R.id.colorAdjustPanelMovieSeekBar);
        moviePosition = (TextView) view.findViewById(R.id.colorAdjustPanelMoviePosition);
        movieDuration = (TextView) view.findViewById(R.id.colorAdjustPanelMovieDuration);
        long currentTime = this.host.getCurrentPosition();
        long totalTime = this.host.getDuration();

        // Both times are divided by 1000, so a duration of 12,500,000 gives a max of 12500.
        movieSeekBar.setMax((int) (totalTime / 1000));
        movieSeekBar.setProgress((int) (currentTime / 1000));
        moviePosition.setText(formatTime(currentTime));
        movieDuration.setText(formatTime(totalTime));

        seekBarSync = new SeekBarSync(movieSeekBar);
        // After the base class handles a change, the label is refreshed from the progressTime
        // field it exposes.
        progressListener = new SeekListener(host, host.getDuration()) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                moviePosition.setText(formatTime(progressTime));
            }
        };
        movieSeekBar.setOnSeekBarChangeListener(progressListener);
    }
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.host = (ColorAdjustHost) this.listener;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.host = null;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.editorMenuApply) {
            // The clip already holds the working adjustment, so handing it back carries the slider
            // edits with it.
            listener.onClipSelected(editState);
            return true;
        }

        return false;
    }

    @Override
    protected final EditorState getOverlayState() {
        return seekBarSync;
    }
    /**
     * Divides the raw time by 1000 before formatting; 90,000,000 becomes 90,000 passed to
     * DebugUtil.formatDuration.
     */
    static String formatTime(final long rawTimeMicroSeconds) {
        final long milliSeconds = rawTimeMicroSeconds / 1000L;
        return DebugUtil.formatDuration(milliSeconds);
    }

    /**
     * Binds a shader parameter to a slider, mapping the parameter's raw value onto the visual range.
     */
    private final class ValueSlider {
        final MarkedSeekBar bar;
        private final TextView valueText;
        private final ShaderParameter param;
        int baseValue;
        private  int maxValue;
        private   int currentValue;

        /**
         * Maps the raw value onto minVisual..maxVisual as round((value - offset) * (maxVisual -
         * minVisual) / scale) + minVisual, clamped to that range. With offset -100, scale 200,
         * range -50..50 and value 0, this gives 100 * 100 / 200 = 50, then 50 - 50 = 0. A
         * parameter that is neither an IntParameter nor a FloatParameter throws
         * IllegalArgumentException.
         */
        private ValueSlider(View iconView, MarkedSeekBar seekBar, TextView valueText, ShaderParameter param) {
            this.bar = seekBar;
            this.param = param;
            this.valueText = valueText;
            if (param instanceof IntParameter) {
                IntParameter p = (IntParameter) param;
                baseValue = p.minVisual;
                maxValue = p.maxVisual;
                // Multiplying by 1F makes the division floating point, so the result is rounded
                // rather than truncated by integer division.
                currentValue = Math.round(1F * (p.value[0] - p.offset)
                        * (p.maxVisual - p.minVisual) / p.scale)
                        + p.minVisual;
                currentValue = Math.min(p.maxVisual, Math.max(p.minVisual, currentValue));
            } else if (param instanceof FloatParameter) {
                FloatParameter p = (FloatParameter) param;
                p.checkVisualRange();
                baseValue = p.minVisual;
                p.checkVisualRange();
                maxValue = p.maxVisual;
                p.checkVisualRange();
                currentValue = Math.round((p.value[0] - p.offset)
                        * (p.maxVisual - p.minVisual) / p.scale)
                        + p.minVisual;
                currentValue = Math.min(p.maxVisual, Math.max(p.minVisual, currentValue));
            } else {
                throw new IllegalArgumentException("Unexpected argument: " + param);
            }

            this.valueText.setText(String.valueOf(currentValue));
            // The bar runs from 0 to max minus min, so progress is the visual value minus
            // baseValue; with range -50..50 and value 0 the bar has max 100 and progress 50.
            this.bar.setMax(maxValue - baseValue);
            this.bar.setProgress(currentValue - baseValue);
            // The base point is the bar's integer midpoint, 50 of 100 in the example.
            this.bar.setBaseProgress(this.bar.getMax()/2);
            this.bar.applyProgressDrawable();
            // This is registered after the initial setProgress, so setting up the bar neither
            // rewrites the parameter nor sets edited. changeListener is already non-null here
            // because field initializers run before the constructor body.
            this.bar.setOnSeekBarChangeListener(changeListener);
            // Tapping the icon resets the slider to its middle position.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newValue = bar.getMax()/2;
                    bar.setProgress(newValue);
                    // A programmatic setProgress reports fromUser as false, so the listener skips
                    // updateValue and it is called here instead; for an odd max the midpoint
                    // rounds down.
                    updateValue(newValue + baseValue);
                }
            });
        }
        private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags write the parameter; programmatic changes such as the icon reset
                // call updateValue themselves.
                if (fromUser) {
                    updateValue(baseValue + progress);
                }
                // Set on every progress change, programmatic ones included.
                edited = true;
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        };

        /**
         * Inverse of the constructor's mapping: raw = offset + (visual - minVisual) * scale /
         * (maxVisual - minVisual), rounded only for integer parameters. Visual 0 with offset -100,
         * scale 200 and range -50..50 gives -100 + 50 * 200 / 100 = 0. The else branch can cast to
         * FloatParameter because the constructor rejects every other type.
         */
        final void updateValue(final int newValue) {

            if (param instanceof IntParameter) {
                IntParameter p = (IntParameter) param;
                p.value[0] = p.offset + Math.round(1F * (newValue - p.minVisual)
                        * p.scale / (p.maxVisual - p.minVisual));
            } else {
                FloatParameter p = (FloatParameter) param;
                p.checkVisualRange();
                p.value[0] = p.offset + (newValue - p.minVisual)
                        * p.scale / (p.maxVisual - p.minVisual);
            }

            valueText.setText(String.valueOf(newValue));
            host.apply(editState);
        }
    }
}
