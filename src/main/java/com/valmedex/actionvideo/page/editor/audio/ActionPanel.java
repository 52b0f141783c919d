/*
 * Edits a single speed segment of the current clip. The host's position events move a playhead and
 * a time label on the clip strip, a touch on the strip seeks the preview, the marker's handles set
 * the segment's bounds, and radio groups and switches set its speed, plays and reverse modes. Each
 * edit of the segment goes through segmentChanged, which either starts the converter writing a
 * reversed file or takes the clip's length anew and rebuilds the preview; refreshSegments then
 * redraws the marker and the controls. The converter client is bound in onAttach and dropped in
 * onDetach, and segmentChanged checks isAdded before it starts a reversal.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torletro.service.videoconvert.ConversionServiceClient;
import com.torletro.util.ConversionListener;
import com.torletro.util.DebugUtil;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.editor.BaseEditorFragment;
import com.valmedex.actionvideo.page.editor.EditorState;
import com.valmedex.actionvideo.page.editor.HelpScreen;
import com.valmedex.actionvideo.page.editor.PlaybackListener;
import com.valmedex.actionvideo.page.editor.PlaybackListenerAdapter;
import com.valmedex.actionvideo.page.editor.PositionListener;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.SpeedSegment;
import com.valmedex.actionvideo.util.AnalyticsEvent;
import com.valmedex.actionvideo.util.AnalyticsParam;
import com.valmedex.actionvideo.util.DialogAnalytics;
import com.valmedex.actionvideo.widget.ClipContainerView;
import com.valmedex.actionvideo.widget.ClipThumbnailHostView;
import com.valmedex.actionvideo.widget.DisplayScale;
import com.valmedex.actionvideo.widget.TrimView;

import java.util.HashMap;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

/**
 * Speed panel (also called the segment panel): one speed segment on the current clip, marked on
 * the clip strip, with its speed (slow motion or fast), its plays (repeat) and reverse or replay
 * with reverse. The clip itself carries the segment (MediaClip2.timeShifts); a reverse play needs
 * the segment reversed into a file by the converter service (SpeedSegment.reverseVideoPath).
 */
public final class ActionPanel extends BaseEditorFragment {
    /** The speeds of the speed buttons, in their order; below 1 is slow motion. */
    private static final double[] SPEEDS = {0.25, 0.5, 1.0, 2.0, 4.0};
    /** A segment is at least this long, or the whole clip when that is shorter. */
    private static final long MIN_SEGMENT_US = 1000000L;
    /** Short side of the reversed file when the clip's size is unknown. */
    private static final int DEFAULT_SHORT_SIDE = 720;

    /**
     * Set and cleared by the host's playback callbacks; marker drags and add clicks are refused
     * while it is true.
     */
    boolean playing;
    /**
     * The host's current clip, read once in onViewCreated; the segment lives in its time shifts,
     * so edits to the segment's fields change the clip itself.
     */
    MediaClip2 clip;
    /** Length of the clip on the movie, with its segment applied. */
    long duration;
    /** Preview position in movie time. */
    long positionUs;
    /**
     * The marker over the segment on the strip; its visibility also serves as the guard of the add
     * and remove click listeners.
     */
    TrimView marker;
    View addButton;
    View removeButton;
    /**
     * Listens to the speed group, the plays group and the reverse switch; the replay switch
     * reaches it through ReplayListener.
     */
    SegmentControl replayControl;
    private ClipContainerView clipArea;
    /**
     * Microseconds of source per strip pixel; created by the first refresh that sees a width, and
     * only rescaled by later ones.
     */
    private DisplayScale scaler;
    private TextView timeLabel;
    private TextView clipLabel;
    private RadioGroup speedGroup;
    private RadioGroup playsGroup;
    private CompoundButton reverseSwitch;
    private CompoundButton replaySwitch;
    private ProgressBar reverseProgress;
    /**
     * Bound in onAttach and set to null in onDetach.
     */
    private ConversionServiceClient converter;
    /** The segment being reversed by the converter, or null. */
    private SpeedSegment reversing;

    /**
     * Each callback stores the position at once and queues the playhead and label updates through
     * App.runOnUiThread instead of touching the views itself.
     */
    private final PositionListener positionListener = new PositionListener() {
        @Override
        public void onPositionChanged(long positionUs, long durationUs) {
            ActionPanel.this.positionUs = positionUs;
            App.runOnUiThread(new UpdatePlayhead(ActionPanel.this));
            App.runOnUiThread(new UpdateTimeLabel(ActionPanel.this));
        }

        @Override
        public void onPositionSync(long positionUs, long durationUs) {
            ActionPanel.this.positionUs = positionUs;
            App.runOnUiThread(new UpdatePlayheadAgain(ActionPanel.this));
            App.runOnUiThread(new UpdateTimeLabelAgain(ActionPanel.this));
        }
    };

    /**
     * Tracks whether the preview plays, for the guards in MarkerListener and AddClickListener.
     */
    private final PlaybackListener playbackListener = new PlaybackListenerAdapter() {
        @Override
        public void onPlaybackStarted() {
            playing = true;
        }

        @Override
        public void onPlaybackStopped() {
            playing = false;
        }
    };

    /** Touching the clip strip off the marker's handles moves the preview there. */
    private final View.OnTouchListener clipTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Before the strip is laid out its inner width is zero or less, and the touch is not
            // consumed.
            int width = clipArea.getInnerWidth();
            if (width <= 0) {
                return false;
            }
            // The fraction across the strip is clamped to 0..1, so a touch past either end lands
            // on the clip's in or out point; x 160 with padding 10 and width 600 gives 0.25.
            float fraction = Math.min(Math.max((event.getX() - clipArea.getPaddingStart()) / width, 0f), 1f);
            // The fraction picks an offset in the clip's source span, 1,000,000 for 0.25 of a
            // 4,000,000 span, which clip.toClipTime converts before the host seeks to it.
            long time = clip.toClipTime((long) (fraction * (clip.outTimeUs - clip.inTimeUs)));
            // A press opens a seek with onSeekStart before its first seekTo, a move seeks again
            // without committing, and a lift or cancel commits at the last point.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onSeekStart();
                    listener.seekTo(time);
                    break;
                case MotionEvent.ACTION_MOVE:
                    listener.seekTo(time);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.commitSeek(time);
                    break;
            }
            // Set here too, so the playhead and the label follow the finger without waiting for
            // the host's next position event.
            positionUs = time;
            updatePlayhead();
            updateTimeLabel();
            return true;
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_editor_action_panel;
    }

    @Override
    protected int getLabelResId() {
        return R.string.panel_ax_toolbar_title;
    }

    @Override
    protected Class<? extends ActivityCallbacks> getListenerClass() {
        return ActivityCallbacks.class;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The converter client is made and bound as soon as the panel has an activity, before any
        // view exists to start a reversal.
        converter = new ConversionServiceClient(activity, "ActionDirector", "converted");
        converter.bind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any conversion in progress is stopped first; only then is the client unbound and
        // dropped.
        converter.stopConversion();
        converter.unbind();
        converter = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clip, length and position come from the host before any view is wired, since the labels
        // and refreshSegments below read them.
        clip = listener.getCurrentClip();
        duration = clip.getDurationUs();
        positionUs = listener.getCurrentPosition();

        clipArea = (ClipContainerView) view.findViewById(R.id.actionPanelClipArea);
        clipArea.setOnTouchListener(clipTouchListener);
        ClipThumbnailHostView track = (ClipThumbnailHostView) view.findViewById(R.id.actionPanelTrack);
        track.setFilePath(clip.filePath);
        track.setInTimeUs(clip.inTimeUs);
        track.setOutTimeUs(clip.outTimeUs);
        marker = (TrimView) view.findViewById(R.id.actionPanelSegmentMarker);
        marker.attachClipArea(clipArea, clipTouchListener);
        // true makes the handle the one for the segment's start, false the one for its end.
        marker.setLeftOnValueChangeListener(new MarkerListener(true));
        marker.setRightOnValueChangeListener(new MarkerListener(false));
        marker.setTrimBoundaryViewBackground(getResources().getDrawable(R.drawable.action_segment_marker, null));
        // Stays hidden until refreshSegments finds a segment on the clip.
        marker.setVisibility(View.INVISIBLE);

        timeLabel = (TextView) view.findViewById(R.id.actionPanelTimeLabel);
        clipLabel = (TextView) view.findViewById(R.id.actionPanelClipLabel);
        addButton = view.findViewById(R.id.actionPanelAddButton);
        removeButton = view.findViewById(R.id.actionPanelRemoveButton);
        addButton.setOnClickListener(new AddClickListener(this));
        removeButton.setOnClickListener(new RemoveClickListener(this));

        replayControl = new SegmentControl();
        speedGroup = (RadioGroup) view.findViewById(R.id.actionPanelSpeedGroup);
        playsGroup = (RadioGroup) view.findViewById(R.id.actionPanelPlaysGroup);
        reverseSwitch = (CompoundButton) view.findViewById(R.id.actionPanelReverseSwitch);
        replaySwitch = (CompoundButton) view.findViewById(R.id.actionPanelReplaySwitch);
        reverseProgress = (ProgressBar) view.findViewById(R.id.actionPanelReverseProgress);
        speedGroup.setOnCheckedChangeListener(replayControl);
        playsGroup.setOnCheckedChangeListener(replayControl);
        reverseSwitch.setOnCheckedChangeListener(replayControl);
        // The replay switch goes through ReplayListener to SegmentControl.setReplay, apart from
        // the reverse switch that SegmentControl handles itself.
        replaySwitch.setOnCheckedChangeListener(new ReplayListener(this));

        updateClipLabel();
        updateTimeLabel();
        // This first pass sets the buttons and controls; the scaler and the playhead still need
        // the width that arrives with layout.
        refreshSegments();
        // The strip has no width before its first layout; the marker and playhead follow it.
        clipArea.post(new RefreshSegments(this));
        clipArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of width refreshes, since the scale is span over width; the
                // refresh is posted, so it runs after this layout pass.
                if (right - left != oldRight - oldLeft) {
                    v.post(new RefreshSegmentsLater(ActionPanel.this));
                }
            }
        });

        // Tells the host which help screen goes with this panel.
        listener.onPanelChanged(HelpScreen.SPEED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reverse play whose file never came cannot be played; it is dropped.
        SpeedSegment segment = segment();
        if (segment != null && segment.reverseVideoPath == null) {
            segment.reverse = false;
            segment.replayWithReverse = false;
        }
        // With reversing cleared, a late onConverted or onError for the old segment returns early.
        reversing = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Apply hands the clip back to the host and, when it has a segment, logs the speed, the
        // plays and whether either reverse mode is on.
        if (item.getItemId() == R.id.editorMenuApply) {
            listener.onClipSelected(clip);
            SpeedSegment segment = segment();
            if (segment != null) {
                Map<DialogAnalytics.ParamKey, String> params = new HashMap<>();
                params.put(AnalyticsParam.SPEED, String.valueOf(segment.speed));
                params.put(AnalyticsParam.REPEAT, String.valueOf(segment.plays));
                params.put(AnalyticsParam.REVERSE, String.valueOf(segment.reverse || segment.replayWithReverse));
                DialogAnalytics.sendEvent(AnalyticsEvent.APPLY_ACTION_PANEL, params);
            }
            return true;
        }
        return false;
    }

    /**
     * The host feeds position events to positionListener and playback start or stop to
     * playbackListener.
     */
    @Override
    protected EditorState getOverlayState() {
        return positionListener;
    }

    @Override
    protected PlaybackListener getPanelState() {
        return playbackListener;
    }

    /** The clip's only segment, or null. */
    SpeedSegment segment() {
        // Only index 0 is read; AddClickListener refuses to add while any segment exists, so the
        // clip holds at most one from this panel.
        return clip.hasTimeShifts() ? clip.timeShifts.get(0) : null;
    }

    /**
     * Called by AddClickListener once the segment is on the clip; the listener itself takes the
     * new length and rebuilds the preview afterwards.
     */
    final void onSegmentAdded() {
        edited = true;
        marker.setVisibility(View.VISIBLE);
        refreshSegments();
    }

    /**
     * Called after RemoveClickListener drops the segment: a running reversal is stopped, and
     * length, label, preview and strip go back to the plain clip.
     */
    final void onSegmentRemoved() {
        edited = true;
        if (converter != null) {
            converter.stopConversion();
        }
        // A pending onConverted or onError for the dropped segment now returns early.
        reversing = null;
        duration = clip.getDurationUs();
        updateClipLabel();
        updatePreview();
        refreshSegments();
    }

    final void updateClipLabel() {
        clipLabel.setText(formatTime(duration));
    }

    final void updateTimeLabel() {
        // timeLabel stays null until onViewCreated, so an update queued before then does nothing.
        if (timeLabel != null) {
            timeLabel.setText(formatTime(positionUs) + "/" + formatTime(duration));
        }
    }

    /** Puts the playhead on the clip strip at the source time the preview shows. */
    final void updatePlayhead() {
        if (clipArea != null) {
            // The playhead fraction is the position's timeline time over the source span, so
            // 1,500,000 over a 6,000,000 span puts it a quarter along; a clip with no span pins it
            // at 0.
            long span = clip.outTimeUs - clip.inTimeUs;
            clipArea.setPlayheadPosition(span > 0 ? 1f * clip.toTimelineTime(positionUs) / span : 0f);
        }
    }

    /** Rebuilds the preview from the clip and its segment. */
    final void updatePreview() {
        // Hands the edited clip to the host with -1L in place of a position.
        listener.onClipPositionChanged(clip, -1L);
    }

    /** Shows the segment on the strip and in the controls, or hides the marker without one. */
    final void refreshSegments() {
        // Does nothing until onViewCreated has found the strip.
        if (clipArea == null) {
            return;
        }
        SpeedSegment segment = segment();
        long span = clip.outTimeUs - clip.inTimeUs;
        int width = clipArea.getInnerWidth();
        // The scaler is made once both a width and a span exist, then only its scale changes; a
        // 6,000,000 µs span over 600 px gives 10,000 µs per pixel.
        if (scaler == null && width > 0 && span > 0) {
            scaler = new DisplayScale(getActivity(), 1.0 * span / width);
            marker.setScaler(scaler);
        } else if (scaler != null && width > 0) {
            scaler.scale = 1.0 * span / width;
            marker.setScaler(scaler);
        }
        marker.setVisibility(segment != null ? View.VISIBLE : View.INVISIBLE);
        addButton.setEnabled(segment == null);
        removeButton.setEnabled(segment != null);
        if (segment != null) {
            // The marker's bounds are the segment's in and out as offsets from the clip's in
            // point, in a range of 0 to span; clip in 2,000,000 with a segment from 3,000,000 to
            // 5,000,000 gives 1,000,000 to 3,000,000.
            marker.setReferrer(new TrimView.Referrer(segment.inTimeUs - clip.inTimeUs,
                    segment.outTimeUs - clip.inTimeUs, 0L, span, 0L, 0L, true));
        }
        // Runs even without a segment, which resets the controls to 1x, one play and both switches
        // off, all disabled.
        replayControl.show(segment);
        // The progress bar shows only while a reversal runs.
        reverseProgress.setVisibility(reversing != null ? View.VISIBLE : View.GONE);
        updatePlayhead();
    }

    static String formatTime(long rawTimeMicroSeconds) {
        // Microseconds become milliseconds before formatting; the integer division drops the rest,
        // so 1,999 µs shows as 1 ms.
        return DebugUtil.formatDuration(rawTimeMicroSeconds / 1000L);
    }

    /**
     * Has the converter write the segment's part of the clip backwards; the file's path goes into
     * the segment and the preview is rebuilt with it.
     */
    final void reverse(final SpeedSegment segment) {
        // Recorded before the converter starts; every callback compares against it, so one for a
        // replaced or removed segment is ignored.
        reversing = segment;
        reverseProgress.setProgress(0);
        reverseProgress.setVisibility(View.VISIBLE);
        // The reversed file takes the clip's shorter side, or DEFAULT_SHORT_SIDE when the size
        // reads as zero; a 1920 by 1080 clip gives 1080.
        int shortSide = Math.min(clip.getWidth(), clip.getHeight());
        converter.reverse(clip.filePath, shortSide > 0 ? shortSide : DEFAULT_SHORT_SIDE,
                segment.inTimeUs, segment.outTimeUs, new ConversionListener() {
                    @Override
                    public void onConverted(String path) {
                        // Only the segment still being reversed takes the path.
                        if (reversing != segment) {
                            return;
                        }
                        reversing = null;
                        segment.reverseVideoPath = path;
                        // segmentChanged now finds reverseVideoPath set, so it rebuilds the
                        // preview instead of reversing again.
                        segmentChanged();
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (reversing == segment) {
                            reverseProgress.setProgress(progress);
                        }
                    }

                    @Override
                    public void onError(int code) {
                        // A failure switches both reverse modes off, so the segmentChanged below
                        // does not start the same reversal again.
                        if (reversing != segment) {
                            return;
                        }
                        reversing = null;
                        segment.reverse = false;
                        segment.replayWithReverse = false;
                        // The toast carries the converter's error code.
                        App.showToast(App.formatResString(R.string.panel_ax_reverse_failed, code));
                        segmentChanged();
                    }
                });
    }

    /** After an edit of the segment: reverses it first when a reverse play lacks its file. */
    final void segmentChanged() {
        edited = true;
        SpeedSegment segment = segment();
        // A reverse play is one of a single play, a replay with reverse one between plays
        // (TimelineBuilder.applyTimeRanges).
        if (segment != null && (segment.plays == 1 ? segment.reverse : segment.replayWithReverse)
                && segment.reverseVideoPath == null && isAdded()) {
            // Length, label and preview wait for onConverted or onError, which both come back into
            // this method.
            reverse(segment);
        } else {
            // Without a pending reversal the clip's length is read anew, as a segment edit can
            // change it.
            duration = clip.getDurationUs();
            updateClipLabel();
            updateTimeLabel();
            updatePreview();
        }
        // Runs on both paths, so the controls are disabled and the progress bar shown while a
        // reversal runs.
        refreshSegments();
    }

    /** Writes the segment controls into the segment. */
    final class SegmentControl implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
        /** Set while show() puts the segment's values into the controls. */
        private boolean showing;

        final void show(SpeedSegment segment) {
            // Setting the controls fires their listeners; showing makes them return, so the
            // segment is not written back and segmentChanged is not re-entered.
            showing = true;
            // Controls are disabled without a segment or while a reversal runs.
            boolean enabled = segment != null && reversing == null;
            check(speedGroup, segment != null ? indexOfSpeed(segment.speed) : indexOfSpeed(1.0), enabled);
            // Plays count from 1 and buttons from index 0, so plays 3 checks the third button.
            check(playsGroup, segment != null ? segment.plays - 1 : 0, enabled);
            reverseSwitch.setChecked(segment != null && segment.reverse);
            reverseSwitch.setEnabled(enabled);
            replaySwitch.setChecked(segment != null && segment.replayWithReverse);
            replaySwitch.setEnabled(enabled);
            showing = false;
        }

        private void check(RadioGroup group, int index, boolean enabled) {
            // An index outside the group, such as -1 for a speed not in SPEEDS, clears the check
            // instead.
            if (index >= 0 && index < group.getChildCount()) {
                group.check(group.getChildAt(index).getId());
            } else {
                group.clearCheck();
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setEnabled(enabled);
            }
        }

        private int indexOfSpeed(double speed) {
            for (int i = 0; i < SPEEDS.length; i++) {
                // An exact double compare; a segment's speed set through the group is taken from
                // SPEEDS itself, so it matches.
                if (SPEEDS[i] == speed) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            SpeedSegment segment = segment();
            // A cleared group names no child and gives -1, which is ignored below.
            int index = group.indexOfChild(group.findViewById(checkedId));
            if (showing || segment == null || index < 0) {
                return;
            }
            // The same listener serves both groups; any group other than speedGroup is the plays
            // group.
            if (group == speedGroup) {
                segment.speed = SPEEDS[index];
            } else {
                // Plays is the index plus 1; more than one play brings up the repeat help.
                segment.plays = index + 1;
                if (segment.plays > 1) {
                    listener.onPanelChanged(HelpScreen.REPEAT);
                }
            }
            segmentChanged();
        }

        /** The reverse switch. */
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            SpeedSegment segment = segment();
            if (showing || segment == null) {
                return;
            }
            // reverse and replayWithReverse are stored apart; segmentChanged picks by plays which
            // one needs a reversed file.
            segment.reverse = isChecked;
            if (isChecked) {
                listener.onPanelChanged(HelpScreen.REVERSE);
            }
            segmentChanged();
        }

        /**
         * Called by ReplayListener for the replay switch, with the same guards as the reverse
         * switch.
         */
        final void setReplay(boolean replay) {
            SpeedSegment segment = segment();
            if (showing || segment == null) {
                return;
            }
            segment.replayWithReverse = replay;
            if (replay) {
                listener.onPanelChanged(HelpScreen.REVERSE);
            }
            segmentChanged();
        }
    }

    /**
     * A handle of the marker: moves the segment's start or end, keeping the segment at least
     * MIN_SEGMENT_US long. A moved segment needs a new reversed file.
     */
    final class MarkerListener implements TrimView.OnValueChangeListener {
        private final boolean start;

        MarkerListener(boolean start) {
            this.start = start;
        }

        /**
         * Only the release of a handle edits the segment; values during the drag are not applied.
         */
        @Override
        public void onValueChanged(long value) {
        }

        @Override
        public void onTrackingStarted() {
        }

        @Override
        public void onTrackingStopped(long value) {
            SpeedSegment segment = segment();
            // Without a segment, while playing or while reversing, the drag is refused and
            // refreshSegments puts the marker back on the segment's bounds.
            if (segment == null || playing || reversing != null) {
                refreshSegments();
                return;
            }
            // The minimum is capped by the clip's span so a short clip still fits; a 600,000 µs
            // clip allows a 600,000 µs segment.
            long minLength = Math.min(MIN_SEGMENT_US, clip.outTimeUs - clip.inTimeUs);
            if (start) {
                // The value is an offset from the clip's in point, and the start stops at end
                // minus minLength; clip in 0, end 3,000,000 and value 2,500,000 give start
                // 2,000,000.
                segment.inTimeUs = Math.min(clip.inTimeUs + value, segment.outTimeUs - minLength);
            } else {
                // The end stops at start plus minLength.
                segment.outTimeUs = Math.max(clip.inTimeUs + value, segment.inTimeUs + minLength);
            }
            // The old reversed file covers the old bounds, so it is cleared and segmentChanged
            // reverses again when a reverse play is on.
            segment.reverseVideoPath = null;
            segmentChanged();
        }
    }

    /**
     * Adds one segment covering the whole clip. Clicks are ignored while playing, when a segment
     * already exists, or unless the marker exists and is INVISIBLE.
     */
    static final class AddClickListener implements View.OnClickListener {
        AddClickListener(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void onClick(View v) {
            if (panel.playing) {
                return;
            }

            final SpeedSegment[] segments = panel.clip.getTimeShifts();
            if (segments.length > 0) {
                return;
            }

            if (panel.marker == null || panel.marker.getVisibility() != View.INVISIBLE) {
                return;
            }

            // Add is disabled and remove enabled, because only one segment is allowed.
            panel.addButton.setEnabled(false);
            panel.removeButton.setEnabled(true);

            final SpeedSegment segment = new SpeedSegment();
            // The new segment spans the whole clip, so the marker starts at both ends of the
            // strip.
            segment.inTimeUs = panel.clip.inTimeUs;
            segment.outTimeUs = panel.clip.outTimeUs;
            panel.clip.addTimeShift(segment);

            // onSegmentAdded shows the marker and refreshes the controls before the length and
            // preview below take in the new segment.
            panel.onSegmentAdded();
            panel.duration = panel.clip.getDurationUs();
            panel.updateClipLabel();
            panel.updatePreview();
        }

        final ActionPanel panel;
    }

    /**
     * When run, refreshes the segments of the panel it holds.
     */
    static final class RefreshSegments implements Runnable {
        RefreshSegments(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void run() {
            // Posted from onViewCreated to run after the strip's first layout.
            panel.refreshSegments();
        }

        final ActionPanel panel;
    }

    /**
     * When run, refreshes the segments of the panel it holds.
     */
    static final class RefreshSegmentsLater implements Runnable {
        RefreshSegmentsLater(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void run() {
            // Posted by the layout listener whenever the strip's width changes.
            panel.refreshSegments();
        }

        final ActionPanel panel;
    }

    /**
     * Acts only while the marker is visible. It hides the marker, swaps the button states and drops
     * the first segment if one exists.
     */
    static final class RemoveClickListener implements View.OnClickListener {
        RemoveClickListener(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void onClick(View v) {
            if (panel.marker != null && panel.marker.getVisibility() == View.VISIBLE) {
                panel.addButton.setEnabled(true);
                panel.removeButton.setEnabled(false);
                panel.marker.setVisibility(View.INVISIBLE);

                // The segment is removed only when the clip still has one; onSegmentRemoved runs
                // either way.
                if (panel.clip.getTimeShifts().length > 0) {
                    panel.clip.timeShifts.remove(0);
                }
                panel.onSegmentRemoved();
            }
        }

        final ActionPanel panel;
    }

    /**
     * Passes every replay toggle straight to replayControl, on or off.
     */
    static final class ReplayListener implements CompoundButton.OnCheckedChangeListener {
        ReplayListener(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Both on and off reach setReplay, which writes the value into the segment.
            panel.replayControl.setReplay(isChecked);
        }

        final ActionPanel panel;
    }

    /**
     * When run, updates the playhead of the panel it holds.
     */
    static final class UpdatePlayhead implements Runnable {
        UpdatePlayhead(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void run() {
            // Queued through App.runOnUiThread by onPositionChanged.
            panel.updatePlayhead();
        }

        final ActionPanel panel;
    }

    /**
     * When run, updates the playhead of the panel it holds.
     */
    static final class UpdatePlayheadAgain implements Runnable {
        UpdatePlayheadAgain(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void run() {
            // Queued by onPositionSync, for starts, finished seeks and pauses.
            panel.updatePlayhead();
        }

        final ActionPanel panel;
    }

    /**
     * When run, updates the time label of the panel it holds.
     */
    static final class UpdateTimeLabel implements Runnable {
        UpdateTimeLabel(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void run() {
            // Queued by onPositionChanged next to UpdatePlayhead.
            panel.updateTimeLabel();
        }

        final ActionPanel panel;
    }

    /**
     * When run, updates the time label of the panel it holds.
     */
    static final class UpdateTimeLabelAgain implements Runnable {
        UpdateTimeLabelAgain(ActionPanel panel) {
            this.panel = panel;
        }

        @Override
        public final void run() {
            // Queued by onPositionSync next to UpdatePlayheadAgain.
            panel.updateTimeLabel();
        }

        final ActionPanel panel;
    }
}
