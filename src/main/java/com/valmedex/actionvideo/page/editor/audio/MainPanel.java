/*
 * Root editor panel that opens the tool sub-panels, starts video production and drives the movie
 * seek bar. Each child of the bottom bar opens its matching child panel through
 * attachChildFragment and logs a panel-click event with that panel's name. The seek bar's step
 * count is derived from the host's duration. A SeekListener subclass forwards seeks and updates
 * the position labels, while a SeekBarSync subclass follows playback and mirrors its progress onto
 * an optional second bar. The public timeLabel, playbackListener and syncSeekBar fields may stay
 * null and are checked before each use.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.util.DebugUtil;
import com.valmedex.actionvideo.page.editor.BaseEditorFragment;
import com.valmedex.actionvideo.page.editor.EditorState;
import com.valmedex.actionvideo.page.editor.SeekBarSync;
import com.valmedex.actionvideo.page.editor.controls.SeekListener;
import com.valmedex.actionvideo.page.overlay.AutoHideOverlay;
import com.valmedex.actionvideo.util.AnalyticsEvent;
import com.valmedex.actionvideo.util.AnalyticsParam;
import com.valmedex.actionvideo.util.DialogAnalytics;

import java.util.HashMap;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

public final class MainPanel extends BaseEditorFragment
{
    /**
     * Optional label showing position and total duration while the bar moves; null-checked before
     * use.
     */
    public TextView timeLabel;
    /**
     * Optional overlay shown while the user drags the seek bar and scheduled to hide when the drag
     * ends.
     */
    public AutoHideOverlay playbackListener;

    public interface MainPanelHost extends ActivityCallbacks
    {
        void produceVideo();
    }

    /**
     * Listener cast to the host type; set in onAttach and cleared in onDetach.
     */
    private MainPanelHost host;
    /**
     * Optional second seek bar that receives the same progress as movieSeekBar on playback start,
     * seek and progress.
     */
    public SeekBar syncSeekBar;
    long duration;
    private SeekBarSync seekBarSync;
    /**
     * Raw time units per seek bar step, used with stepCount in onViewCreated.
     */
    private final long stepLength = 100000;
    /**
     * Minimum number of steps, so a short movie still gets a finely divided bar.
     */
    private final  int stepCount = 1000;
    public SeekBar movieSeekBar;
    public SeekListener progressListener;
    public TextView currentPosition;
    public TextView totalDuration;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays main_panel when the clicked view's id matches no case; the analytics event is
            // sent either way.
            String panelName ="main_panel";
            switch (v.getId()) {
                case R.id.mainPanelTrimButton:
                    panelName ="trim_panel";
                    attachChildFragment(new TrimPanelFragment());
                    break;
                case R.id.mainPanelAxButton:
                    panelName ="action_panel";
                    attachChildFragment(new ActionPanel());
                    break;
                case R.id.mainPanelCaButton:
                    panelName ="color_panel";
                    attachChildFragment(new ColorAdjustPanel());
                    break;
                case R.id.mainPanelTitleButton:
                    panelName ="title_panel";
                    attachChildFragment(new TitlePanel());
                    break;
                case R.id.mainPanelAudioButton:
                    panelName ="audio_panel";
                    attachChildFragment(new AudioPanelFragment());
                    break;
            }
            Map<DialogAnalytics.ParamKey, String> params = new HashMap<DialogAnalytics.ParamKey, String>();
            params.put(AnalyticsParam.PANEL_NAME, panelName);
            DialogAnalytics.sendEvent(AnalyticsEvent.PANEL_CLICK, params);
        }

    };
    @Override public final void onAttach(final Activity activity){
        super.onAttach(activity);
        this.host = (MainPanelHost) this.listener;
    }

    @Override
    public final void onDetach()
    {
        super.onDetach();
        this.host = null;
    }

    @Override
    protected final int getLayoutResId()
    {
        return R.layout.fragment_editor_main_panel;
    }

    @Override
    protected final int getLabelResId()
    {
        return R.string.panel_main_toolbar_title;
    }

    @Override
    protected final Class<MainPanelHost> getListenerClass()
    {
        return MainPanelHost.class;
    }

    @Override
    protected final int getMenuResId()
    {
        return R.menu.editor_main_panel;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.editorMenuProduce:
                this.host.produceVideo();
                return true;
            default:
                return false;
        }
    }

    /**
     * Raw time divided by 1000, then formatted by DebugUtil.formatDuration.
     */
    static String formatTime(final long rawTimeMicroSeconds) {
        final long milliSeconds = rawTimeMicroSeconds / 1000L;

        return DebugUtil.formatDuration(milliSeconds);
    }
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final ViewGroup container = (ViewGroup) view.findViewById(R.id.mainPanelBottomBar);

        // Every bottom-bar child shares one listener, which tells the buttons apart by view id.
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setOnClickListener(this.clickListener);
        }
        movieSeekBar = (SeekBar) view.findViewById(R.id.mainPanelMovieSeekBar);
        currentPosition = (TextView) view.findViewById(R.id.mainPanelMovieCurPosition);
        totalDuration = (TextView) view.findViewById(R.id.mainPanelMovieTotalDuration);
        duration = this.host.getDuration();
        currentPosition.setText(formatTime(0L));
        totalDuration.setText(formatTime(duration));
        // Steps are duration / 100000, but never fewer than 1000: a duration of 30,000,000 gives
        // 300, which is raised to 1000, while 250,000,000 gives 2500.
        int steps = (int) Math.max(this.duration / this.stepLength, this.stepCount);
        movieSeekBar.setMax(steps);

        // Mirrors the movie seek bar's progress onto the optional synced seek bar.
        seekBarSync = new SeekBarSync(movieSeekBar) {
            @Override
            public void onPlaybackStart(long position, long length) {
                super.onPlaybackStart(position, length);
                syncProgress();
            }
            @Override
            public void onPlaybackSeek(long position, long length) {
                super.onPlaybackSeek(position, length);
                syncProgress();
            }
            @Override
            public void onPlaybackProgress(long position, long length) {
                super.onPlaybackProgress(position, length);
                syncProgress();
            }
            // Copies the inherited progress value after each super call has handled the playback
            // event.
            private void syncProgress(){
                if(null != syncSeekBar)syncSeekBar.setProgress(progress);
            }
        };
          // Built with the host and full duration; after the base class handles each change, both
          // labels are refreshed from its progressTime.
          progressListener = new SeekListener(host,duration){
              @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                super.onProgressChanged(s, progress, fromUser);
                currentPosition.setText(formatTime(progressTime));
                if(null != timeLabel ) timeLabel.setText(formatTime(progressTime) + "/" + formatTime(duration));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                super.onStartTrackingTouch(seekBar);
                // Shown at touch start so the overlay stays visible for the whole drag.
                if(null != playbackListener)
                playbackListener.show();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                super.onStopTrackingTouch(seekBar);
                // On release the overlay is shown again and scheduleHide is chained on the
                // returned value, so it disappears later instead of at once.
                if(null != playbackListener)
                playbackListener.show().scheduleHide();
            }
        };
          movieSeekBar.setOnSeekBarChangeListener(progressListener);
    }
    @Override
    protected final EditorState getOverlayState()
    {
       return this.seekBarSync;
    }
}
