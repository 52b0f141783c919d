package com.valmedex.actionvideo.page.editor;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.TextureView;
import android.widget.ViewSwitcher;

import com.torletro.cesar.player.Player;
import com.torletro.util.IoUtils;
import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.libraries.MediaSource;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.page.editor.audio.AudioPanelFragment;
import com.valmedex.actionvideo.page.editor.audio.ColorAdjustPanel;
import com.valmedex.actionvideo.page.editor.audio.MainPanel;
import com.valmedex.actionvideo.page.editor.audio.TitlePanel;
import com.valmedex.actionvideo.page.editor.audio.TrimPanelFragment;
import com.valmedex.actionvideo.page.editor.controls.PlaybackControls;
import com.valmedex.actionvideo.page.editor.controls.SwitcherControl;
import com.valmedex.actionvideo.page.editor.controls.TogglePlayControl;
import com.valmedex.actionvideo.page.produce.ProduceActivity;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.widget.MovieView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import slow.actionvideo.slowmotion.R;

/**
 * The editor, opened with the picked MediaItem under the extra "editor.picked_media_item". The
 * clip goes on track 0 of a new Timeline, whose movie plays in the MovieView. The panels are
 * framework fragments in the panel container: MainPanel at the root, each other panel pushed on
 * top of it. A panel edits a copy of the clip (getCurrentClip), shown live in the preview; its
 * Apply commits the copy, leaving it any other way puts the committed clip back.
 */
public class EditorActivity extends BaseActivity implements MainPanel.MainPanelHost,
        TrimPanelFragment.Callback, ColorAdjustPanel.ColorAdjustHost,
        AudioPanelFragment.AudioPanelHost, TitlePanel.TitleHost, PlaybackControls, TogglePlayControl.PlaybackHost {

    private static final String PROJECT_FILE = "AcDMovieProjectFile";
    /** Length of the music's fade in and fade out when they are switched on. */
    private static final long MUSIC_FADE_US = 2_000_000L;
    private static final long PROGRESS_INTERVAL_MS = 40L;

    MediaItem pickedItem;

    private Timeline timeline;
    /** The unit holding the clip on track 0. */
    private TimelineClip mainUnit;
    /** The clip as the project holds it; mainUnit.clip differs while a panel previews a copy. */
    private MediaClip2 committedClip;
    /** The open panel's copy of the clip, made on its first getCurrentClip. */
    private MediaClip2 editClip;
    private AudioPanelFragment.AudioSettings audioSettings =
            new AudioPanelFragment.AudioSettings(null, false, true, 1f, 1f, false, false);

    private Player player;
    private boolean playing;
    private long lastPosition;
    private TogglePlayControl playControl;
    private SwitcherControl boundControl;
    private EditorState overlayState;
    private PanelState panelState;

    /** The range the trim panel keeps playback in, in the untrimmed clip's time. */
    private boolean rangeActive;
    private long rangeStart;
    private long rangeEnd;
    private long trimPlayheadUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickedItem = getIntent().getParcelableExtra("editor.picked_media_item");
        setContentView(R.layout.activity_editor);
        setupToolbar(TITLE_BAR_BACK, R.string.panel_main_toolbar_title);

        committedClip = new MediaClip2(pickedItem.path);
        committedClip.mimeType = pickedItem.mimeType;
        committedClip.width = pickedItem.width;
        committedClip.height = pickedItem.height;
        committedClip.orientation = pickedItem.orientation;
        committedClip.originalDurationUs = pickedItem.duration;
        committedClip.inTimeUs = 0L;
        committedClip.outTimeUs = pickedItem.duration;
        mainUnit = new TimelineClip();
        mainUnit.clip = committedClip;
        timeline = new Timeline();
        timeline.insertClip(0, -1, mainUnit);
        fitMainUnit();
        // The movie takes the clip's shape as it is shown, its rotation counted: mode 2 is
        // portrait (isWideAspectRatio), mode 0 landscape.
        boolean turned = pickedItem.orientation % 180 != 0;
        int shownWidth = turned ? pickedItem.height : pickedItem.width;
        int shownHeight = turned ? pickedItem.width : pickedItem.height;
        timeline.setAspectRatio(shownHeight > shownWidth ? 2 : 0);

        player = new Player(true);
        player.setListener(playerListener);
        MovieView movieView = (MovieView) findViewById(R.id.editorMovieView);
        movieView.getTextureView().setSurfaceTextureListener(surfaceListener);
        playControl = new TogglePlayControl((ViewSwitcher) findViewById(R.id.editorPlayPauseSwitcher), this);
        playControl.refresh();

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                onPanelShown();
            }
        });
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.editorPanelContainer, new MainPanel()).commit();
        }
        preparePreview(0L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playing) player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressTask);
        player.stop();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Leaving a panel without Apply keeps the project as it was.
            showClip(committedClip, committedPosition());
            closePanel();
        } else {
            super.onBackPressed();
        }
    }

    private void onPanelShown() {
        BaseEditorFragment panel = (BaseEditorFragment) getFragmentManager().findFragmentById(R.id.editorPanelContainer);
        if (panel == null) return;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(panel.getLabelResId());
            actionBar.setDisplayHomeAsUpEnabled(panel.isCloseable());
        }
        // A pop resumes the panel below before it pauses the one leaving, whose null binding
        // would then win: bind the shown panel again.
        if (panel.isResumed()) {
            bindControl(panel.getOverlayState());
            setPanelState(panel.getPanelState());
        }
    }

    private void closePanel() {
        editClip = null;
        getFragmentManager().popBackStack();
    }

    /** The position for the committed clip's movie: the trim panel previews the whole clip, in its own time. */
    private long committedPosition() {
        if (!(getFragmentManager().findFragmentById(R.id.editorPanelContainer) instanceof TrimPanelFragment)) return -1L;
        return committedClip.toClipTime(getCurrentPosition() - committedClip.inTimeUs);
    }

    /** Sets the unit's timeline span to the clip's length, speed segments included, from its begin (an intro's end). */
    private void fitMainUnit() {
        mainUnit.endUs = mainUnit.beginUs + mainUnit.clip.getDurationUs();
    }

    /** Puts clip on track 0 and prepares the new movie at positionUs, or where it is when < 0. */
    private void showClip(MediaClip2 clip, long positionUs) {
        long position = positionUs < 0 ? getCurrentPosition() : positionUs;
        mainUnit.clip = clip;
        fitMainUnit();
        preparePreview(position);
    }

    private void preparePreview(long positionUs) {
        lastPosition = Math.max(0L, Math.min(positionUs, getDuration()));
        player.prepare(timeline.buildSequence(), lastPosition);
        // The new movie stands still, and the old one's stop event is dropped as stale.
        if (playing) stopped(lastPosition);
    }

    // ---- player and preview ----

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onReady() {
            if (overlayState != null) overlayState.onPlaybackSeek(getCurrentPosition(), getDuration());
            refreshControls();
        }

        @Override
        public void onPause() {
            stopped(getCurrentPosition());
        }

        @Override
        public void onResume() {
            playing = true;
            if (overlayState != null) overlayState.onPlaybackStart(getCurrentPosition(), getDuration());
            if (panelState instanceof PlaybackListener) ((PlaybackListener) panelState).onPlaybackStarted();
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
            refreshControls();
        }

        @Override
        public void onSeekDone() {
            if (overlayState != null) overlayState.onPlaybackSeek(getCurrentPosition(), getDuration());
        }

        @Override
        public void onEnd() {
            // The engine would resume playing on the next seek after its end.
            player.pause();
            stopped(getDuration());
        }
    };

    private void stopped(long positionUs) {
        playing = false;
        lastPosition = positionUs;
        handler.removeCallbacks(progressTask);
        if (overlayState != null) overlayState.onPlaybackPaused(positionUs, getDuration());
        if (panelState instanceof PlaybackListener) ((PlaybackListener) panelState).onPlaybackStopped();
        refreshControls();
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            long position = getCurrentPosition();
            if (overlayState != null) overlayState.onPlaybackProgress(position, getDuration());
            if (rangeActive && position >= rangeEnd) {
                player.pause();
                return;
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            player.setSurface(surfaceTexture, new Surface(surfaceTexture));
            player.setSurfaceSize(width, height);
            player.refresh();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            player.setSurfaceSize(width, height);
            player.refresh();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            player.setSurface(null, null);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private void refreshControls() {
        playControl.refresh();
        if (boundControl != null) boundControl.refresh();
    }

    @Override
    public void startPlayback() {
        long position = getCurrentPosition();
        if (rangeActive && (position < rangeStart || position >= rangeEnd)) {
            player.seekTo(rangeStart, true);
        } else if (position >= getDuration()) {
            player.seekTo(0L, true);
        }
        player.resume();
    }

    @Override
    public void pausePlayback() {
        player.pause();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public EditorState getEditor() {
        return overlayState;
    }

    @Override
    public PlaybackControls getControls() {
        return this;
    }

    @Override
    public void bindControl(SwitcherControl control) {
        boundControl = control;
        if (control != null) control.refresh();
    }

    @Override
    public void bindControl(EditorState state) {
        overlayState = state;
        // A panel bound after the last event starts from the current position.
        if (state != null) state.onPlaybackSeek(lastPosition, getDuration());
    }

    @Override
    public void setPanelState(PanelState state) {
        panelState = state;
    }

    @Override
    public long getDuration() {
        return timeline.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        long position = player.getPosition();
        if (position >= 0) lastPosition = Math.min(position, getDuration());
        return lastPosition;
    }

    @Override
    public void onSeekStart() {
        if (playing) player.pause();
    }

    @Override
    public void seekTo(long time) {
        player.seekTo(time);
    }

    @Override
    public void beginDrag() {
        onSeekStart();
    }

    @Override
    public void dragTo(long time) {
        seekTo(time);
    }

    @Override
    public void setPosition(long time) {
        player.seekTo(time, true);
    }

    @Override
    public void commitSeek(long time) {
        player.seekTo(time, true);
    }

    @Override
    public long getStartTime() {
        return rangeActive ? rangeStart : getCurrentPosition();
    }

    @Override
    public long getEndTime() {
        return rangeActive ? rangeEnd : getDuration();
    }

    @Override
    public void onSeek() {
        onSeekStart();
    }

    @Override
    public void onReset() {
        onFinished();
    }

    // ---- panels ----

    @Override
    public void onPanelAttached(BaseEditorFragment fragment) {
        if (playing) player.pause();
        editClip = null;
        if (fragment instanceof TrimPanelFragment) {
            // The trim panel works on the whole clip: the preview plays it untrimmed, without
            // speed segments, and the playhead is in the clip's own time.
            trimPlayheadUs = committedClip.inTimeUs + committedClip.toTimelineTime(getCurrentPosition());
            MediaClip2 whole = committedClip.copy();
            if (whole.hasTimeShifts()) whole.timeShifts.clear();
            whole.inTimeUs = 0L;
            whole.outTimeUs = whole.originalDurationUs;
            showClip(whole, trimPlayheadUs);
        }
        getFragmentManager().beginTransaction().replace(R.id.editorPanelContainer, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onPanelChanged(HelpScreen screen) {
        if (!screen.new HelpPreferences().getBoolean(screen.prefKey, false)) {
            screen.new HelpDialog(this, screen).show();
        }
    }

    @Override
    public MediaClip2 getCurrentClip() {
        if (editClip == null) editClip = committedClip.copy();
        return editClip;
    }

    @Override
    public Timeline getProject() {
        return timeline;
    }

    @Override
    public void onSizeChanged(VideoSize size) {
        // The layout gives the movie the room the panel leaves; the surface reports its own size.
    }

    @Override
    public void apply(MediaClip2 clip) {
        showClip(clip, -1L);
    }

    @Override
    public void onClipPositionChanged(MediaClip2 clip, long position) {
        showClip(clip, position);
    }

    @Override
    public void onClipSelected(MediaClip2 clip) {
        committedClip = clip;
        showClip(clip, rangeActive ? 0L : -1L);
        closePanel();
    }

    @Override
    public void onPreviewReady() {
        showClip(committedClip, -1L);
        closePanel();
    }

    @Override
    public void onRefresh() {
        showClip(committedClip, committedPosition());
        closePanel();
    }

    @Override
    public void onPlaybackStopped() {
        showClip((MediaClip2) mainUnit.clip, -1L);
    }

    @Override
    public long getPlayheadUs() {
        return trimPlayheadUs;
    }

    @Override
    public void onRangeChanged(long startUsec, long endUsec) {
        rangeActive = true;
        rangeStart = startUsec;
        rangeEnd = endUsec;
    }

    @Override
    public void onFinished() {
        rangeActive = false;
    }

    @Override
    public AudioPanelFragment.AudioSettings getSavedSettings() {
        return audioSettings;
    }

    @Override
    public void onPanelAttached(AudioPanelFragment.AudioSettings settings) {
        audioSettings = settings;
        mainUnit.mute = settings.videoMuted;
        mainUnit.setVolume(settings.videoVolume);
        // Track 2 holds the music; Timeline.buildSequence loops it over the movie.
        timeline.clearTrack(2);
        if (settings.clip != null) {
            TimelineClip music = new TimelineClip();
            music.clip = settings.clip;
            music.beginUs = 0L;
            music.endUs = settings.clip.getDurationUs();
            music.mute = settings.bgmMuted;
            music.setVolume(settings.musicVolume);
            music.fadeInDurationUs = settings.fadeIn ? MUSIC_FADE_US : 0L;
            music.fadeOutDurationUs = settings.fadeOut ? MUSIC_FADE_US : 0L;
            timeline.insertClip(2, -1, music);
        }
        showClip(committedClip, -1L);
        closePanel();
    }

    @Override
    public int getTopBarHeight() {
        int[] location = new int[2];
        findViewById(android.R.id.content).getLocationOnScreen(location);
        return location[1];
    }

    // ---- titles ----

    @Override
    public void addGestureDetector(final GestureDetector gestureDetector) {
        // A closing panel hands null: the preview takes no more taps for it.
        findViewById(R.id.editorMovieView).setOnTouchListener(gestureDetector == null ? null : new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /** The start of the first unit after unit, or the movie's end: where unit may end at most. */
    @Override
    public long getMaxEndUs(TimelineClip unit, List<TimelineClip> clips) {
        long max = getDuration();
        for (TimelineClip other : clips) {
            if (other != unit && other.beginUs >= unit.beginUs && other.beginUs < max) max = other.beginUs;
        }
        return max;
    }

    /** A title template was picked for a look: the preview plays the movie as it stands. */
    @Override
    public void onPanelAttached(MediaSource item) {
        notifyChanged();
    }

    /** The titles on track 1 changed: the preview's movie is built again. */
    @Override
    public void notifyChanged() {
        showClip((MediaClip2) mainUnit.clip, -1L);
    }

    @Override
    public void produceVideo() {
        if (playing) player.pause();
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(getFilesDir(), PROJECT_FILE));
            writer.write(timeline.toJson());
            writer.close();
        } catch (IOException e) {
            App.showToast(e.toString());
            return;
        } finally {
            IoUtils.closeQuietly(writer);
        }
        startActivity(new Intent(this, ProduceActivity.class));
    }
}
