/*
 * Title track editor. It shows the project's title units (track 1 of the timeline) as views on a
 * scaled strip over the video thumbnails, and it lets the user add intro, normal, outro and
 * credits titles from a library, select one to edit it in the preview, and trim its edges. The
 * units list mirrors track 1 in order, and each track view carries its unit as the timeline_unit
 * tag. Times are in microseconds, and scaler.scale is used as microseconds per pixel. Selecting a
 * title pauses playback once, tracked by seekState, and clearing the selection resets the session
 * through onSeekFinished.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.util.DebugUtil;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.LibraryItem;
import com.valmedex.actionvideo.libraries.MediaSource;
import com.valmedex.actionvideo.page.editor.BaseEditorFragment;
import com.valmedex.actionvideo.page.editor.HelpScreen;
import com.valmedex.actionvideo.page.editor.PlaybackObserver;
import com.valmedex.actionvideo.page.editor.PositionListener;
import com.valmedex.actionvideo.page.editor.ResetSessionRunnable;
import com.valmedex.actionvideo.page.editor.SessionStarter;
import com.valmedex.actionvideo.page.editor.TitlePanelController;
import com.valmedex.actionvideo.page.editor.controls.SwitcherControl;
import com.valmedex.actionvideo.page.preview.TitleLibraryAdapter;
import com.valmedex.actionvideo.timeline.Clip;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.util.AnalyticsEvent;
import com.valmedex.actionvideo.util.AnalyticsParam;
import com.valmedex.actionvideo.util.DialogAnalytics;
import com.valmedex.actionvideo.util.FontManager;
import com.valmedex.actionvideo.widget.ClipContainerView;
import com.valmedex.actionvideo.widget.ClipThumbnailHostView;
import com.valmedex.actionvideo.widget.DisplayScale;
import com.valmedex.actionvideo.widget.TrackClipView;
import com.valmedex.actionvideo.widget.TrimView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import slow.actionvideo.slowmotion.R;

public class TitlePanel extends BaseEditorFragment {
  private static final String TAG = TitlePanel.class.getSimpleName();
  public TitleHost host;
  ClipContainerView clipArea;
  ViewSwitcher playPauseSwitcher;
  public RelativeLayout trackContainer;
  public TrimView trimView;
  public View selectedView = null;
  /**
   * Mirrors track 1 of the timeline in the same order: loadUnits copies it, and createTitleClip
   * inserts at the same index in both.
   */
  public List<TimelineClip> units = new ArrayList<>();
  /**
   * Is -1 while no selection holds playback paused and 1 after a selected title has paused it;
   * callers synchronize on it so the pause and the reset each happen once.
   */
  final AtomicInteger seekState = new AtomicInteger(-1);
  /**
   * These flags are only ever set to true, either on add or in layoutClips; they block adding a
   * second intro, outro or credits title.
   */
  public boolean hasIntro = false;
  public boolean hasOutro = false;
  public boolean hasCredits = false;
  public TimelineClip introClip;
  private GestureDetector gestureDetector;
  TitlePanelController titleController;
  private MediaClip2 videoClip;
  private ClipThumbnailHostView thumbnailHost;
  private DisplayScale scaler;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private SwitcherControl playPauseController;
  private View swipePane;
  /**
   * True while a trim handle or the playhead is being dragged; playback position reports are
   * ignored then so they don't fight the drag.
   */
  private boolean scrubbing = false;
  /**
   * Left trim handle: each move seeks the preview and moves the selected unit's start, and
   * releasing commits the seek at that position.
   */
  private final TrimView.OnValueChangeListener leftTrimListener =
      new TrimView.OnValueChangeListener() {
        @Override public final void onValueChanged(long position) {
          edited = true;
          scrubbing = true;
          clipArea
              .setPlayheadPosition((float) position / host.getDuration());
          currentTimeText.setText(formatTime(position));
          host.seekTo(position);
          applyTrimChange(position, true);
        }

        @Override public final void onTrackingStarted() {
          host.onSeekStart();
        }

        @Override public final void onTrackingStopped(final long position) {
          scrubbing = false;
          clipArea
              .setPlayheadPosition((float) position / host.getDuration());
          currentTimeText.setText(formatTime(position));
          host.commitSeek(position);
          applyTrimChange(position, true);
        }
      };
  /**
   * Right trim handle: same flow as the left one, but it changes the selected unit's end.
   */
  private final TrimView.OnValueChangeListener rightTrimListener =
      new TrimView.OnValueChangeListener() {
        @Override public final void onValueChanged(long position) {
          edited = true;
          scrubbing = true;
          clipArea
              .setPlayheadPosition((float) position / host.getDuration());
          currentTimeText.setText(formatTime(position));
          host.seekTo(position);
          applyTrimChange(position, false);
        }

        @Override public final void onTrackingStarted() {
          host.onSeekStart();
        }

        @Override public final void onTrackingStopped(final long position) {
          scrubbing = false;
          clipArea
              .setPlayheadPosition((float) position / host.getDuration());
          currentTimeText.setText(formatTime(position));
          host.commitSeek(position);
          applyTrimChange(position, false);
        }
      };
  private TitleLibraryAdapter.ItemListener clipListener = new TitleLibraryAdapter.ItemListener() {
    @Override
    public final void onItemClick(final LibraryItem item, final int itemType) {
      // Intro, outro and credits may each appear once; a type 1 (normal) item is never refused at
      // this point.
      if ((itemType == 0 && hasIntro) || (itemType == 2 && hasOutro) || (itemType == 3
          && hasCredits)) {
        switch (itemType) {
          case 0:
            App.showToast(String.format(getString(R.string.panel_ti_title_effect_duplicated),
              getString(R.string.panel_ti_title_effect_intro)));
            break;
          case 3:
            App.showToast(String.format(getString(R.string.panel_ti_title_effect_duplicated),
              getString(R.string.panel_ti_title_effect_credits)));
            break;
          case 2:
            App.showToast(String.format(getString(R.string.panel_ti_title_effect_duplicated),
              getString(R.string.panel_ti_title_effect_outro)));
            break;
        }
      } else {
        edited = true;
        // Dropping the old selection first ends its session and hides the trim view before the new
        // unit is made.
        clearSelection(null);
        TimelineClip unit = null;
        switch (itemType) {
          case 0:
            unit = createTitleClip(item, 0);
            hasIntro = true;
            break;
          case 2:
            unit = createTitleClip(item, 2);
            hasOutro = true;
            break;
          case 3:
            unit = createTitleClip(item, 3);
            hasCredits = true;
            break;
          case 1:
            unit = createTitleClip(item, 1);
            break;
        }
        // A null unit means there was no room; a toast explains it only for a normal title, whose
        // playhead sits inside another unit or whose gap is under 0.5 s.
        if (unit == null) {
          if (itemType == 1){
            App.showToast(String.format(getString(R.string.panel_ti_title_effect_unavailable_position), getString(R.string.defaultString)));
          }
        } else {
          // Rescales first because adding an intro, outro or credits can change the total
          // duration, then clicks the new view to select it and re-lays every view.
          rescale();
          createClipView(unit).callOnClick();
          layoutClips();
        }
      }
    }

    @Override
    public final void onItemPreview(final LibraryItem item) {
      // Simulates a tap on the play/pause switcher's second view, then hands the item to the host
      // for preview.
      playPauseController.getSecondView().callOnClick();
      host.onPanelAttached(item);
    }
  };
  private final View.OnClickListener clipClickListener = new View.OnClickListener() {
    @Override
    public final void onClick(View v) {
      boolean isSelected = false;
      // True unless v is already the selected view and still in the selected state, so a second
      // tap on the selected title deselects it.
      if (v == selectedView && !v.isSelected() || v != selectedView) {
        isSelected = true;
      }
      if (isSelected) {
        if (selectedView != null && selectedView != v) {
          clearSelection(null);
        }
        // While a title is selected the playhead is hidden and can't be dragged; clearSelection
        // restores both.
        clipArea.getPlayheadView().setVisibility(View.GONE);
        clipArea.getPlayheadView().setOnTouchListener(null);
        selectedView = v;
        v.setSelected(true);
        TimelineClip unit = (TimelineClip) v.getTag(R.id.timeline_unit);
        if (unit != null) {
          TextOverlay clip = (TextOverlay) unit.clip;
          if (clip != null) {
            // Moves playback to the title's start so its text shows in the preview.
            host.setPosition(unit.beginUs);
            clipArea.setPlayheadPosition((float) unit.beginUs / host.getDuration());
            currentTimeText.setText(formatTime(unit.beginUs));
            View target = selectedView;
            // pause playback once, then show the effect of the selected title
            synchronized (seekState) {
              // Pauses only on the first selection since the last reset, so switching between
              // titles doesn't pause again; onSeekFinished puts the state back to -1.
              if (seekState.get() != 1) {
                seekState.set(1);
                host.pausePlayback();
              }
              // The title session for the selected view is started on the UI thread, posted inside
              // the lock so it follows the pause.
              App.runOnUiThread(new SessionStarter(titleController, target, clip));
            }
            // Only normal titles get trim handles; intro, outro and credits keep their fixed
            // slots.
            if (clip.isNormal()) {
              updateTrimView();
            }
            playPauseController.getSecondView().callOnClick();
          }
        }
      } else {
        v.setSelected(false);
        if (selectedView != null && selectedView == v) {
          clearSelection(null);
        }
      }
    }
  };
  View.OnTouchListener playheadTouchListener = new View.OnTouchListener() {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
      clearSelection(null);
      // Converts the raw x to microseconds: with a scale of 50,000 µs/px, localX 120 px gives
      // 6,000,000 µs, which is then clamped to 0..project duration.
      float localX = event.getRawX() - clipArea.getPaddingStart();
      long us = (long) (localX * scaler.scale);
      if (us > 0L) {
        if (us >= host.getProject().getDuration()) us = host.getProject().getDuration();
      } else {
        us = 0L;
      }
      // Down starts a scrub, Move seeks live, Up commits the seek, and Cancel just ends the scrub.
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          scrubbing = true;
          host.onSeekStart();
          break;
        case MotionEvent.ACTION_MOVE:
          clipArea.setPlayheadPosition(localX / clipArea.getInnerWidth());
          host.seekTo(us);
          currentTimeText.setText(formatTime(us));
          break;
        case MotionEvent.ACTION_UP:
          scrubbing = false;
          clipArea.setPlayheadPosition(localX / clipArea.getInnerWidth());
          host.commitSeek(us);
          currentTimeText.setText(formatTime(us));
          break;
        case MotionEvent.ACTION_CANCEL:
          scrubbing = false;
          break;
      }
      // Consumes every event so the playhead keeps receiving the whole drag.
      return true;
    }
  };
  private PositionListener playheadListener = new PositionListener() {
    @Override public final void onPositionChanged(final long pos, final long dur) {
      // Skipped while scrubbing so playback reports don't pull the playhead away from the finger.
      if (!scrubbing) {
        updatePlayhead(pos);
      }
    }

    @Override public final void onPositionSync(final long pos, final long dur) {
      if (!scrubbing) {
        updatePlayhead(pos);
      }
    }

    private void updatePlayhead(final long pos) {
      clipArea.setPlayheadPosition((float) pos / host.getDuration());
      currentTimeText.setText(formatTime(pos));
    }
  };

  /**
   * Builds a text overlay with the default font for the library item and fits it into track 1 by
   * type, returning its unit, or null when there is no room. Type 0 is an intro at the start, 2 an
   * outro and 3 credits at the end, and anything else a normal title at the current start time.
   * When a title of the same kind already exists, its unit is reused and only its clip is
   * replaced, so its times stay.
   */
  private TimelineClip createTitleClip(LibraryItem item, int type) {
    Timeline timeline = host.getProject();
    TextOverlay tc = new TextOverlay(item.getEffect());
    tc.originalDurationUs = -1;
    FontManager.FontEntry entry = FontManager.defaultFont();
    tc.setFontName(entry.name);
    tc.setFontPath(entry.path);
    tc.setTypeface(entry.typeface);
    // set default time
    tc.inTimeUs = 0;
    tc.outTimeUs = item.duration;
    tc.effect = item.getEffect();
    // Wide projects enlarge the font by 1.5, or by 1.2 for credits.
    float scale = 1.5f;

    switch (type) {
      case 0:
        tc.setIntro();
        break;
      case 2:
        tc.setOutro();
        break;
      case 3:
        tc.setCredits();
        scale = 1.2f;
        break;
    }
    if (timeline.isWideAspectRatio()) {
      tc.setNormFontSize(scale * tc.normFontSize);
    }

    // max starts as the effect's own length, and next as the end of the first media clip, the
    // latest a normal title can reach.
    long max = tc.getDurationUs();
    long next = timeline.getClip(0, 0).endUs;
    boolean hasIntro = false;
    boolean hasOutro = false;
    boolean hasCredits = false;
    int effectIndex = 0;
    // Scans existing units for the insert index (intros plus normal titles ending at or before the
    // start time), for which special titles exist, and for the nearest later normal title.
    for (int i = 0; i < units.size(); i++) {
      TextOverlay panelTc = (TextOverlay) units.get(i).clip;
      // A normal title can't start inside another unit, so it is refused.
      if (host.getStartTime() >= units.get(i).beginUs
          && host.getStartTime() <= units.get(i).endUs && tc.isNormal()) {
        return null;
      }
      if (panelTc.intro) {
        effectIndex++;
        hasIntro = true;
      } else if (panelTc.outro) {
        hasOutro = true;
      } else if (panelTc.credits) {
        hasCredits = true;
      } else {
        if (host.getStartTime() >= units.get(i).endUs) {
          effectIndex++;
        }
        if (host.getStartTime() < units.get(i).beginUs) {
          next = Math.min(next, units.get(i).beginUs);
        }
      }
    }
    TimelineClip unit = null;
    // An intro reuses the first unit if one exists; otherwise it goes in at index 0.
    if (type == 0) {
      unit = timeline.getClip(1, 0);
      if (!hasIntro) {
        unit = null;
        effectIndex = 0;
      }
    } else if (type == 3) {
      // Credits reuse the last unit; otherwise they are appended.
      unit = timeline.getClip(1, timeline.getClipCount(1) - 1);
      if (!hasCredits) {
        unit = null;
        effectIndex = timeline.getClipCount(1);
      }
    } else if (type == 2) {
      // An outro reuses its unit, which sits before the credits when both exist; otherwise it is
      // inserted before the credits, or appended when there are none.
      if (hasCredits && hasOutro) {
        unit = timeline.getClip(1, timeline.getClipCount(1) - 2);
      } else if (hasOutro) {
        unit = timeline.getClip(1, timeline.getClipCount(1) - 1);
      } else if (hasCredits) {
        effectIndex = timeline.getClipCount(1) - 1;
        unit = null;
      } else {
        effectIndex = timeline.getClipCount(1);
        unit = null;
      }
    } else if (next - host.getStartTime() <= max) {
      max = next - host.getStartTime();
    }
    // Anything under 0.5 s (500,000 µs) is too short, so no unit is returned.
    if (max < 500000) {
      unit = null;
    } else {
      // duplicated marks a reused unit, whose times stay while only the new overlay is set.
      boolean duplicated = true;
      if (unit == null) {
        duplicated = false;
        unit = new TimelineClip();
      }
      unit.clip = tc;
      if (!duplicated) {
        switch (type) {
          case 0:
            unit.beginUs = 0;
            unit.endUs = max;
            break;
          case 2:
            // With credits, the outro starts where the credits start, that is the duration minus
            // the last unit's length; without credits it falls through to the credits case.
            if (hasCredits) {
              unit.beginUs =
                  timeline.getDuration() - timeline.getClip(1, timeline.getClipCount(1) - 1)
                      .getDurationUs();
              unit.endUs = max + timeline.getDuration() - timeline.getClip(1,
                  timeline.getClipCount(1) - 1).getDurationUs();
              break;
            }
          case 3:
            // Credits, and an outro without credits, start at the timeline's current end and
            // extend it by max.
            unit.beginUs = timeline.getDuration();
            unit.endUs = max + timeline.getDuration();
            break;
          default:
            unit.beginUs = host.getStartTime();
            unit.endUs = max + host.getStartTime();
            break;
        }
        // Using the same index in units and in track 1 keeps both lists aligned.
        units.add(effectIndex, unit);
        timeline.insertClip(1, effectIndex, unit);
        // An outro inserted before the credits restarts the credits at the host's reported
        // duration, keeping their length.
        if (type == 2 && hasCredits) {
          TimelineClip credits = timeline.getClip(1, effectIndex + 1);
          long creditsUs = credits.getDurationUs();
          credits.beginUs = host.getDuration();
          credits.endUs = host.getDuration() + creditsUs;
        }
        // A new intro at index 0 pushes the media and every later title right by its length.
        if (effectIndex == 0 && type == 0) shiftUnits(unit);
      }
      host.onPlaybackStopped();
    }
    return unit;
  }

  /**
   * Applies a trim handle to the selected unit: the left handle sets the start and moves the view,
   * while the right handle sets the end. Both resize the view and refresh the handle bounds.
   */
  private void applyTrimChange(long position, boolean isLeft) {
    if (selectedView != null) {
      TimelineClip unit = (TimelineClip) selectedView.getTag(R.id.timeline_unit);
      if (isLeft) {
        unit.beginUs = position;
        sizeClipView((TrackClipView) selectedView, unit.getDurationUs());
        // The pixel x is the start divided by the µs-per-pixel scale, so 4,000,000 µs at 40,000
        // µs/px gives 100 px.
        selectedView.setX((long) ((1.0 / scaler.scale) * unit.beginUs));
      } else {
        unit.endUs = position;
        sizeClipView((TrackClipView) selectedView, unit.getDurationUs());
      }
      updateTrimView();
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The cast relies on listener being a TitleHost, the type getListenerClass names.
    host = (TitleHost) listener;
    titleController = new TitlePanelController(this);
    gestureDetector = new GestureDetector(getContext(), new TitleGestureListener());
    host.addGestureDetector(gestureDetector);
    videoClip = host.getCurrentClip();
    currentTimeText = (TextView) view.findViewById(R.id.titlePanelCurrentTime);
    totalTimeText = (TextView) view.findViewById(R.id.titlePanelTotalTime);
    trackContainer = (RelativeLayout) view.findViewById(R.id.contentTrackView);
    totalTimeText.setText(formatTime(host.getDuration()));
    playPauseSwitcher = (ViewSwitcher) view.findViewById(R.id.titlePlayPauseSwitcher);
    playPauseController = new TitleSwitcherControl(this, playPauseSwitcher, host.getControls());
    clipArea = (ClipContainerView) view.findViewById(R.id.panelClipArea);
    clipArea.setOnTouchListener(playheadTouchListener);
    clipArea.getPlayheadView().setOnTouchListener(playheadTouchListener);
    thumbnailHost = (ClipThumbnailHostView) view.findViewById(R.id.thumbnailHostView);
    thumbnailHost.setVideoClip(videoClip);
    swipePane = view.findViewById(R.id.titlePanelSwipePane);
    swipePane.setVisibility(View.GONE);
    swipePane.setOnTouchListener(null);
    // Needs clipArea's padding and the host duration, and must run before the trim view and clip
    // views use the scaler.
    initScaler();
    RecyclerView libraryView =
        (RecyclerView) view.findViewById(R.id.titleLibraryRecyclerView);
    // Both effects must load; without them the panel shows a message and throws, since the library
    // can't be built.
    Effect title = EffectRegistry.getEffect("Title", "Default_with_Fade");
    Effect subtitle =
        EffectRegistry.getEffect("Title", "Ending_Credits_001");
    if (title != null && subtitle != null) {
      // Positions 0 to 3 hold the intro, default, outro and credits items, by their labels.
      ArrayList<LibraryItem> clipEffects = new ArrayList<>(4);
      clipEffects.add(0, new LibraryItem(title.copy(), getString(R.string.panel_ti_title_effect_intro)));
      clipEffects.add(1, new LibraryItem(title.copy(), getString(R.string.defaultString)));
      clipEffects.add(2, new LibraryItem(title.copy(), getString(R.string.panel_ti_title_effect_outro)));
      clipEffects.add(3, new LibraryItem(subtitle.copy(), getString(R.string.panel_ti_title_effect_credits)));
      libraryView.setAdapter(new TitleLibraryAdapter(clipEffects, clipListener));
      LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
      layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
      libraryView.setLayoutManager(layoutManager);
    } else {
      App.showMessage(TitlePanel.this.getString(R.string.panel_ti_load_effect_failed));
      String msg = "Title effect is unavailable: " + title + ", " + subtitle;
      throw new IllegalArgumentException(msg);
    }

    trimView = (TrimView) view.findViewById(R.id.btn_trim_indicator);
    // The trim view is optional in the layout; when present it drives the left and right trim
    // listeners and shares the scaler and the playhead touch listener.
    if (trimView != null) {
      trimView.setContentDescription("[AID]EditTitle_Track");
      trimView.setLeftOnValueChangeListener(leftTrimListener);
      trimView.setRightOnValueChangeListener(rightTrimListener);
      trimView.setTrimBoundaryViewBackground(
        ResourcesCompat.getDrawable(getResources(), R.drawable.border_trim_title,null));
      trimView.setScaler(scaler);
      trimView.attachClipArea(clipArea, playheadTouchListener);
    }
    // Views for existing titles are built only after the scaler exists; then the playhead is
    // synced to the host's start time.
    loadUnits();
    host.bindControl(playPauseController);
    playheadListener.onPositionSync(host.getStartTime(), host.getDuration());
    host.onPanelChanged(HelpScreen.TITLE);
  }

  /** Leaving the panel by Apply or back hides the title's edit box and stops the preview's taps. */
  @Override public void onDestroyView() {
    clearSelection(null);
    host.addGestureDetector(null);
    super.onDestroyView();
  }

  /**
   * The scale is microseconds per pixel across the usable width, so 60,000,000 µs over 1,000 px
   * gives 60,000 µs/px.
   */
  private void initScaler() {
    int maxWidth =
        (App.getScreenWidth() - (clipArea.getPaddingStart() + clipArea.getPaddingEnd()));
    double projectResolution = (double) host.getDuration() / maxWidth;
    scaler = new DisplayScale(getContext(), projectResolution);
  }

  /**
   * Copies every track 1 unit into units, builds a view for each, then positions them.
   */
  private void loadUnits() {
    List<TimelineClip> clips = new ArrayList<>();
    for (int i = 0; i < host.getProject().getClipCount(1); i++) {
      clips.add(host.getProject().getClip(1, i));
    }
    units.addAll(clips);
    for (TimelineClip timelineUnit : units) {
      createClipView(timelineUnit);
    }
    layoutClips();
  }

  /**
   * Recomputes the scale and the total time after the duration changes, and seeks again to the
   * start time so the preview reflects it.
   */
  public final void rescale() {
    initScaler();
    trimView.setScaler(scaler);
    host.setPosition(host.getStartTime());
    totalTimeText.setText(formatTime(host.getDuration()));
  }

  /**
   * Inflates a track view tagged with its unit, sized and placed by the scale; layoutClips and
   * taps read the unit from the tag, so the order of the views doesn't matter.
   */
  private TrackClipView createClipView(TimelineClip unit) {
    TrackClipView clipView = (TrackClipView) App.getInflater().inflate(R.layout.material_item_view,
        trackContainer, false);
    clipView.setTag(R.id.timeline_unit, unit);
    sizeClipView(clipView, unit.getDurationUs());
    double ratio = 1.0f / scaler.scale;
    clipView.setX((long) ((ratio) * unit.beginUs));
    trackContainer.addView(clipView);
    setClipClickListener(clipView);
    return clipView;
  }

  private void setClipClickListener(TrackClipView clipView) {
    clipView.setOnClickListener(clipClickListener);
  }

  /**
   * Re-sizes and re-positions every track view from its unit, and sets the flags and introClip
   * from them. The thumbnail strip is as wide as the video duration and starts after the intro's
   * width, or at 0 without an intro; an open trim view is refreshed.
   */
  public final void layoutClips() {
    {
      LinearLayout.LayoutParams params = null;
      for (int i = 0; i < trackContainer.getChildCount(); i++) {
        TrackClipView child = (TrackClipView) trackContainer.getChildAt(i);
        TimelineClip unit = (TimelineClip) child.getTag(R.id.timeline_unit);
        TextOverlay clip = (TextOverlay) unit.clip;
        if (clip.intro) {
          hasIntro = true;
          introClip = unit;
          int tWidth = (int) Math.round((1.0f / scaler.scale) * unit.getDurationUs());
          thumbnailHost.setX(tWidth);
        } else if (clip.outro) {
          hasOutro = true;
        } else if (clip.credits) {
          hasCredits = true;
        }
        sizeClipView(child, unit.getDurationUs());
        child.setX((long) ((1.0f / scaler.scale) * unit.beginUs));
      }
      int w = (int) Math.round((1.0f / scaler.scale) * videoClip.getDurationUs());
      params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
      thumbnailHost.setLayoutParams(params);
      if (!hasIntro) thumbnailHost.setX(0);
      if (selectedView != null && selectedView.isSelected() && trimView.getVisibility() == View
          .VISIBLE) {
        updateTrimView();
      }
    }
  }

  /**
   * Sets the trim bounds for the selected unit between its neighbours, within the video span. With
   * a 2 s intro and a 10 s video, a title ending at 4 s and one starting at 9 s around a unit at
   * 5–7 s give min 4 s and max 9 s. Requires a selectedView, and hides the trim view if its unit
   * or clip is missing.
   */
  private void updateTrimView() {

    TimelineClip unit = (TimelineClip) selectedView.getTag(R.id.timeline_unit);
    TrimView.Referrer ref = null;
    if (unit != null && unit.clip != null) {
      long min = hasIntro ? introClip.getDurationUs() : 0;
      long max = hasIntro ? introClip.getDurationUs() + videoClip.getDurationUs()
          : videoClip.getDurationUs();
      for (TimelineClip timelineUnit : units) {
        if (unit.beginUs >= timelineUnit.endUs) {
          min = Math.max(timelineUnit.endUs, min);
        }
        if (timelineUnit.beginUs >= unit.endUs) {
          max = Math.min(timelineUnit.beginUs, max);
        }
      }
      ref = new TrimView.Referrer(unit.beginUs, unit.endUs, min, max, 0, 0, true);
    }
    if (ref != null) {
      trimView.setReferrer(ref);
      trimView.setVisibility(View.VISIBLE);
    } else {
      trimView.setVisibility(View.GONE);
    }
  }

  /**
   * The width is the duration over the µs-per-pixel scale, rounded; this also re-attaches the
   * click listener, background and title text.
   */
  private void sizeClipView(TrackClipView clipView, long durationUs) {
    int width = (int) Math.round((1.0f / scaler.scale) * durationUs);
    clipView.setLayoutParams(
        new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    setClipClickListener(clipView);
    clipView.setBackgroundResource(R.drawable.bg_material_item);
    updateClipTitle(clipView);
  }

  public static void updateClipTitle(View v) {
    TextView clipTitle = (TextView) v.findViewById(R.id.item_view_title);
    TextOverlay clip = getClip(v);
    // instanceof also filters out a null clip, for views without a unit tag.
    if (clip instanceof TextOverlay) {
      clipTitle.setText(clip.text);
      ViewGroup.LayoutParams params2 = clipTitle.getLayoutParams();
      params2.height = ViewGroup.LayoutParams.MATCH_PARENT;
      clipTitle.setLayoutParams(params2);
    }
  }

  public static TextOverlay getClip(View v) {
    TimelineClip unit = getUnit(v);
    return unit == null ? null : (TextOverlay) unit.clip;
  }

  public static TimelineClip getUnit(View v) {
    // A null view or a missing tag gives null.
    return v != null ? (TimelineClip) v.getTag(R.id.timeline_unit) : null;
  }

  @Override protected final PlaybackObserver getOverlayState() {
    return playheadListener;
  }

  @Override protected final Class<? extends ActivityCallbacks> getListenerClass() {
    return TitleHost.class;
  }

  @Override protected final int getLayoutResId() {
    return R.layout.fragment_editor_title_panel;
  }

  @Override protected final int getLabelResId() {
    return R.string.panel_ti_toolbar_title;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.editorMenuApply:
        // edited is set by any edit. Analytics are sent only then, while onPreviewReady always
        // runs.
        if (edited) {
          // Whether any normal title exists is reported alongside the intro, outro and credits
          // flags.
          boolean isAnyNormal = false;
          for (TimelineClip timelineUnit : units) {
            if (((TextOverlay) timelineUnit.clip).isNormal()) {
              isAnyNormal = true;
              break;
            }
          }
          Map<DialogAnalytics.ParamKey, String> map = new HashMap<>();
          map.put(AnalyticsParam.INTRO, String.valueOf(hasIntro));
          map.put(AnalyticsParam.DEFAULT, String.valueOf(isAnyNormal));
          map.put(AnalyticsParam.OUTRO, String.valueOf(hasOutro));
          map.put(AnalyticsParam.CREDITS, String.valueOf(hasCredits));
          DialogAnalytics.sendEvent(AnalyticsEvent.APPLY_TITLE_PANEL, map);
        }
        host.onPreviewReady();
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  /**
   * getMaxEndUs gives the latest end a normal title unit may take among clips (the start of the
   * next one, or the end of the video); notifyChanged tells that track 1 changed, so the host
   * rebuilds the preview movie.
   */
  public interface TitleHost extends ActivityCallbacks {
    void addGestureDetector(GestureDetector gestureDetector);

    long getDuration();

    long getMaxEndUs(TimelineClip unit, List<TimelineClip> clips);

    void pausePlayback();

    void onPanelAttached(MediaSource item);

    void notifyChanged();
  }

  /**
   * Ends a selection's pause. Only when seekState isn't -1 is the title session reset on the UI
   * thread with event, so event does not run when nothing was paused. It is called through
   * clearSelection after clipClickListener has paused.
   */
  public final void onSeekFinished(Runnable event) {
    synchronized (seekState) {
      if (seekState.get() != -1) {
        App.runOnUiThread(new ResetSessionRunnable(titleController, event));
        seekState.set(-1);
      }
    }
  }

  /**
   * Moves the first media clip to start at target's length, and shifts every unit after index 0
   * (the intro) by the same amount. For example, media at 0 with a 3 s intro moves to 3 s, and a
   * title at 5–7 s moves to 8–10 s.
   */
  public final void shiftUnits(final TimelineClip target) {
    TimelineClip firstUnit = host.getProject().getClip(0, 0);
    long diff = target.getDurationUs() - firstUnit.beginUs;
    firstUnit.endUs = target.getDurationUs() + firstUnit.clip.getDurationUs();
    firstUnit.beginUs = (target.getDurationUs());
    for (int i = 1; i < units.size(); i++) {
      TimelineClip overlay = units.get(i);
      overlay.endUs = overlay.endUs + diff;
      overlay.beginUs = overlay.beginUs + diff;
    }
  }

  /**
   * Restores the playhead drag, then deselects the view, stops playback and ends the session,
   * passing task to run after the reset; the trim view is hidden and reset in every case.
   */
  void clearSelection(final Runnable task) {
    clipArea.getPlayheadView().setOnTouchListener(playheadTouchListener);
    clipArea.getPlayheadView().setVisibility(View.VISIBLE);
    if (selectedView != null) {
      selectedView.setSelected(false);
      host.onPlaybackStopped();
      onSeekFinished(task);
      updateClipTitle(selectedView);
    }
    trimView.setVisibility(View.GONE);
    trimView.resetIndicator();
    selectedView = null;
  }

  private static String formatTime(final long time) {
    // Times here are microseconds, while formatDuration receives milliseconds.
    return DebugUtil.formatDuration(time / 1000);
  }

  /**
   * Hit-tests taps on the preview against the title shown at the current start time.
   */
  private final class TitleGestureListener extends GestureDetector.SimpleOnGestureListener {
    private TitleGestureListener() {
      super();
    }

    @Override public final boolean onDown(final MotionEvent event) {
      // With no titles there is nothing to hit.
      if (units.size() == 0) {
        return true;
      }
      int index = -1;
      // Takes the first unit whose span contains the start time; if there is none, the tap is
      // ignored.
      for (int i = 0; i < units.size(); i++) {
        if (units.get(i).beginUs <= host.getStartTime() && units.get(i).endUs >= host.getStartTime
            ()) {
          index = i;
          break;
        }
      }
      if (index == -1) {
        return true;
      }
      TimelineClip unit = units.get(index);
      List<TimelineClip> pickedUnits = new ArrayList<>();
      pickedUnits.add(unit);
      for (int i = pickedUnits.size() - 1; i >= 0; i--) {
        TimelineClip picked = pickedUnits.get(i);
        if (picked != null) {
          Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
          Clip overlay = picked.clip;
          boolean selected = false;
          if (overlay instanceof TextOverlay) {
            TextOverlay tc = (TextOverlay) overlay;
            Rect r =
                titleController.new TitleSession(
                    tc).computeBounds(tc);
            // The tap is rotated back by the title's angle around the centre of its bounds, so a
            // rotated box can be tested as an axis-aligned rect.
            int rotationDegree = 0;
            if (tc.coordinates != null) rotationDegree = tc.coordinates.rotateAngle;
            Matrix rotate = new Matrix();
            rotate.postRotate(-rotationDegree, r.centerX(), r.centerY());
            float[] match = new float[] { point.x, point.y };
            rotate.mapPoints(match);
            selected = r.contains(Math.round(match[0]), Math.round(match[1]));
          }
          // A hit selects the track view holding that unit, as a tap would; a miss clears the
          // selection.
          if (selected) {
            for (int j = 0; j < trackContainer.getChildCount(); j++) {
              TrackClipView view = (TrackClipView) trackContainer.getChildAt(j);
              TimelineClip vUnit = (TimelineClip) view.getTag(R.id.timeline_unit);
              if (vUnit == picked) {
                clipClickListener.onClick(view);
              }
            }
            return true;
          }
        }
      }
      clearSelection(null);
      // Returns true so the detector keeps receiving the rest of the gesture.
      return true;
    }
  }
}
