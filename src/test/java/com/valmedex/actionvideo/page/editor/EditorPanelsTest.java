/*
 * Opens EditorActivity on a 2 s 320x180 clip and tests its panels. The clip's H.264 and AAC
 * samples are seeded into the extractor shadow and copied through by pass-through codec shadows.
 * An AudioTrack listener sleeps for as long as each written chunk would play, so the preview runs
 * close to real time. The playback engine works on its own threads, so run and waitFor alternate
 * idling the main looper with real sleeps. Tests open panels from the main panel by clicks, drive
 * them with synthetic touches, then apply or go back. They read the result from the project's
 * clip, the movie built from it, the preview position or the saved project file. tearDown ends the
 * activity's lifecycle and removes the pacing listener that setUp added.
 */
package com.valmedex.actionvideo.page.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.torletro.cesar.timing.ClipRange;
import com.valmedex.actionvideo.TestMediaStore;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.editor.audio.MainPanel;
import com.valmedex.actionvideo.page.mediapicker.MediaPickerActivity;
import com.valmedex.actionvideo.page.produce.ProduceActivity;
import com.valmedex.actionvideo.timeline.FileClip;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.SpeedSegment;
import com.valmedex.actionvideo.timeline.Timeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import slow.actionvideo.slowmotion.R;

/**
 * The editor opened on a picked clip of 2 s, whose H.264 and AAC tracks are seeded into the media
 * shadows (the codec shadow's decoders pass the samples through), and its panels.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPanelsTest {
    /**
     * Sizes in bytes of one video sample and one audio sample. They serve both as the codec
     * shadows' buffer sizes and as the tracks' max input size.
     */
    private static final int VIDEO_SAMPLE = 64, AUDIO_SAMPLE = 4096;
    /**
     * The clip's length in microseconds, 2 s.
     */
    private static final long CLIP_US = 2_000_000L;

    /** The AudioTrack takes as long as its samples play, as a device's does. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pacing = (track, data, format) -> nap(data.length / 192);
    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;

    @Before
    public void setUp() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(VIDEO_SAMPLE, VIDEO_SAMPLE, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(AUDIO_SAMPLE, AUDIO_SAMPLE, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener(pacing);
        ConfigurationInfo gles3 = new ConfigurationInfo();
        gles3.reqGlEsVersion = 0x30000;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles3);
        File file = clip("a.mp4");
        MediaItem item = MediaItem.createVideoItem(1, file.getPath(), "a.mp4", "video/mp4", 320, 180, 0, CLIP_US, 0, 0, "Movies");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("editor.picked_media_item", item);
        // setup() runs the activity through to resumed and visible. run(300) then gives the
        // engine's threads real time to open the clip before a test starts.
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        editor = controller.get();
        run(300);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(pacing);
    }

    /**
     * An interruption is swallowed and only ends the sleep early.
     */
    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** A clip file with a 30 fps H.264 track and a 48 kHz stereo AAC track of CLIP_US. */
    private static File clip(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // The file is left empty and only has to exist; decoders read the tracks added below for
        // its path.
        new FileOutputStream(file).close();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 180);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, VIDEO_SAMPLE);
        video.setLong(MediaFormat.KEY_DURATION, CLIP_US);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_SAMPLE);
        audio.setLong(MediaFormat.KEY_DURATION, CLIP_US);
        DataSource source = DataSource.toDataSource(file.getPath());
        // 2,000,000 × 30 / 1,000,000 = 60 frames of 64 bytes, 3840 bytes of video.
        ShadowMediaExtractor.addTrack(source, video, new byte[(int) (VIDEO_SAMPLE * CLIP_US * 30 / 1000000)]);
        // Each AAC frame holds 1024 samples, so 2,000,000 × 48 / 1,024,000 = 93 frames (93.75 cut
        // by integer division). One more frame covers the remainder: 94 × 4096 = 385,024 bytes.
        ShadowMediaExtractor.addTrack(source, audio, new byte[(int) (AUDIO_SAMPLE * (CLIP_US * 48 / 1024000 + 1))]);
        return file;
    }

    /** Runs the main looper for about ms while the engine's threads work in real time. */
    private static void run(int ms) {
        // Each round moves the looper's clock 20 ms and then sleeps 20 ms, so the engine's threads
        // advance alongside posted UI work. run(300) is 15 rounds, and any ms below 20 runs none.
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            nap(20);
        }
    }

    /**
     * Checks the condition before each 20 ms run and fails with 'timed out' after 10 s of real
     * time. A condition that already holds returns at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(20);
        }
    }

    /**
     * The panel container's fragment changes as panels open and close, so it is looked up anew on
     * each call.
     */
    private Fragment panel() {
        return editor.getFragmentManager().findFragmentById(R.id.editorPanelContainer);
    }

    /**
     * The first clip of track 0 of the project, which is the picked video.
     */
    private MediaClip2 projectClip() {
        return (MediaClip2) editor.getProject().getClip(0, 0).clip;
    }

    @Test
    public void thePreviewPlaysToTheEndWithTheSeekBarFollowing() throws Exception {
        SeekBar bar = panel().getView().findViewById(R.id.mainPanelMovieSeekBar);
        ViewSwitcher playPause = editor.findViewById(R.id.editorPlayPauseSwitcher);
        playPause.getCurrentView().performClick();
        List<Integer> progress = new ArrayList<>();
        // Records the seek bar's progress on every poll until the preview reaches the clip's end
        // and stops. The check below can then look for a value strictly between 0 and the max.
        waitFor(() -> {
            progress.add(bar.getProgress());
            return editor.getCurrentPosition() >= CLIP_US && !editor.isPlaying();
        });
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < bar.getMax()));
        assertEquals(bar.getMax(), bar.getProgress());
        // Child 1 is the view that starts playback, which the apply test below clicks to play
        // again.
        assertEquals(1, playPause.getDisplayedChild());

        // After the end, the seek bar moves the preview, which stays paused there.
        tap(bar, 0.25f);
        run(300);
        // A tap at a quarter of the bar's inner width is 0.25 × 2,000,000 = 500,000 µs, within 50
        // ms.
        assertEquals(500_000L, editor.getCurrentPosition(), 50_000);
        assertFalse(editor.isPlaying());
    }

    /** Opens a panel with its button on the main panel. */
    private Fragment open(int button) {
        // Clicks the button on the current panel and runs the looper so the new fragment has
        // replaced it, then returns that fragment.
        panel().getView().findViewById(button).performClick();
        run(100);
        return panel();
    }

    /** Drags a handle of the trim panel's TrimView (1 left, 2 right) to the time at. */
    private void drag(int handle, long at) {
        // The TrimView lies over the clip area, whose inner width is the whole clip.
        View trim = panel().getView().findViewById(R.id.trimPanelTrimRange), area = panel().getView().findViewById(R.id.trimPanelClipArea);
        View h = ((ViewGroup) trim).getChildAt(handle);
        // The touch starts at the handle's horizontal centre.
        float from = (h.getLeft() + h.getRight()) / 2f;
        // Time maps linearly onto the clip area's inner width. For example, with an inner width of
        // 400 px and a left padding of 20, 1,500,000 µs lands at 20 + 400 × 0.75 = 320.
        float to = area.getPaddingLeft() + (area.getWidth() - area.getPaddingLeft() - area.getPaddingRight()) * (float) at / CLIP_US;
        trim.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        trim.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 10, 0));
        trim.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 10, 0));
        run(100);
    }

    @Test
    public void theTrimHandlesAndApplySetTheClipsRangeAndTheMoviesLength() throws Exception {
        open(R.id.mainPanelTrimButton);
        // The right handle moves first, to 1.5 s, then the left one to 0.4 s. The results allow 20
        // ms for the rounding from touch position to time.
        drag(2, 1_500_000L);
        drag(1, 400_000L);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(100);
        MediaClip2 clip = projectClip();
        assertEquals(400_000L, clip.inTimeUs, 20_000);
        assertEquals(1_500_000L, clip.outTimeUs, 20_000);
        // The movie's length must equal the applied range exactly, about 1,100,000 µs.
        assertEquals(clip.outTimeUs - clip.inTimeUs, editor.getDuration());
        assertTrue(panel() instanceof MainPanel);
        // Turning the device keeps the applied trim.
        Configuration turned = new Configuration(editor.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The project is read again through controller.get(), which returns the activity the
        // controller holds after the change.
        controller.configurationChange(turned);
        assertEquals(clip.inTimeUs, ((MediaClip2) controller.get().getProject().getClip(0, 0).clip).inTimeUs);
    }

    @Test
    public void leavingTheTrimPanelWithoutApplyReturnsToTheSameFrame() throws Exception {
        open(R.id.mainPanelTrimButton);
        drag(1, 400_000L);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(100);
        // Movie position 0.5 s, which with the 0.4 s in point is 0.9 s into the clip.
        editor.commitSeek(500_000L);
        run(300);
        long before = editor.getCurrentPosition(), in = projectClip().inTimeUs;
        // The trim panel shows the whole clip, at the same frame in the clip's own time.
        open(R.id.mainPanelTrimButton);
        // The trim panel works in clip time, so 500,000 + 400,000 = 900,000 µs, within 40 ms.
        assertEquals(before + in, editor.getCurrentPosition(), 40_000);
        // Going back without apply leaves the in point as it was and returns the position to movie
        // time.
        editor.onBackPressed();
        run(300);
        assertEquals(in, projectClip().inTimeUs);
        assertEquals(before, editor.getCurrentPosition(), 40_000);
    }

    @Test
    public void aTrimShorterThanOneSecondIsRefused() throws Exception {
        open(R.id.mainPanelTrimButton);
        // A 0.3 s range is asked for, but after apply the clip reads 0 to 1,000,000 µs.
        drag(2, 300_000L);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(100);
        assertEquals(0L, projectClip().inTimeUs);
        assertEquals(1_000_000L, projectClip().outTimeUs);
    }

    @Test
    public void speedSegmentsStayUntilATrimIsAppliedAfterTheWarning() throws Exception {
        // Plays the stretch from 0.5 s to 1 s twice; it is added straight to the project clip.
        SpeedSegment twice = new SpeedSegment();
        twice.inTimeUs = 500_000L;
        twice.outTimeUs = 1_000_000L;
        twice.plays = 2;
        projectClip().addTimeShift(twice);
        open(R.id.mainPanelTrimButton);
        // Opening the trim panel and backing out leaves the one segment in place.
        editor.onBackPressed();
        run(100);
        assertEquals(1, projectClip().timeShifts.size());

        open(R.id.mainPanelTrimButton);
        drag(2, 1_500_000L);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(100);
        // With segments present, apply shows a dialog; its negative button leaves the current
        // clip's segments in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        run(100);
        assertTrue(editor.getCurrentClip().hasTimeShifts());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(100);
        // Confirming the second apply returns to the main panel, drops the segments and keeps the
        // 1.5 s out point, which the movie's length then follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        run(100);
        assertTrue(panel() instanceof MainPanel);
        assertFalse(projectClip().hasTimeShifts());
        assertEquals(1_500_000L, projectClip().outTimeUs, 20_000);
        assertEquals(projectClip().outTimeUs, editor.getDuration());
    }

    /** The colour adjustment the movie's clip carries, or null. */
    private com.torletro.cesar.effects.Effect colorAdjustment() {
        // Looks through the cuts of the first segment of the main timeline for a video effect
        // named ColorAdj and returns the first one found. A cut with no effect list counts as
        // empty.
        Movie movie = editor.getProject().buildSequence();
        for (Cut cut : SegmentBuilder.getAllCuts(SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline)).get(0)))
            for (com.torletro.cesar.timeline.Effect effect : cut.getEffects() == null ? new ArrayList<com.torletro.cesar.timeline.Effect>() : cut.getEffects())
                if (effect.videoEffect != null && "ColorAdj".equals(effect.videoEffect.resourceName)) return effect.videoEffect;
        return null;
    }

    private static void tap(View bar, float fraction) {
        // The x position is the fraction of the view's inner width between its paddings. Down then
        // up at y 5 is a tap, used on seek bars and on switches alike.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        run(100);
    }

    @Test
    public void aColourSliderIsSeenInThePreviewAndKeptOnlyOnApply() throws Exception {
        String brightness = "IDS_Co_Param_Brightness_Name";
        // The brightness value the registry's ColorAdj effect starts with, used as the baseline.
        int neutral = ((IntParameter) EffectRegistry.getEffect("private_", "ColorAdj").getParameter(brightness)).value[0];
        tap(open(R.id.mainPanelCaButton).getView().findViewById(R.id.colorAdjustPanelBrightnessSeekBar), 0.9f);
        // Before apply, the built movie already carries the brighter value, so the preview shows
        // it.
        int brighter = ((IntParameter) colorAdjustment().getParameter(brightness)).value[0];
        assertTrue(brighter + " vs " + neutral, brighter > neutral);
        editor.onBackPressed();
        run(100);
        // Going back removes the adjustment from the movie.
        assertNull(colorAdjustment());

        tap(open(R.id.mainPanelCaButton).getView().findViewById(R.id.colorAdjustPanelBrightnessSeekBar), 0.9f);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(100);
        // After apply, the same 0.9 tap yields the same value in both the movie and the project
        // clip.
        assertEquals(brighter, ((IntParameter) colorAdjustment().getParameter(brightness)).value[0]);
        assertEquals(brighter, ((IntParameter) projectClip().colorAdjustment.effect.getParameter(brightness)).value[0]);
    }

    @Test
    public void applyWhileThePreviewPlaysStopsItAndOneTapPlaysTheChangedMovieToItsEnd() throws Exception {
        tap(open(R.id.mainPanelCaButton).getView().findViewById(R.id.colorAdjustPanelBrightnessSeekBar), 0.9f);
        ViewSwitcher playPause = editor.findViewById(R.id.editorPlayPauseSwitcher);
        playPause.getCurrentView().performClick();
        // Playback starts on the engine's threads, so waitFor runs until the editor reports it as
        // playing.
        waitFor(() -> editor.isPlaying());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(300);
        // Apply stops the preview and shows the play view again; one click then plays the adjusted
        // movie to its 2 s end.
        assertFalse(editor.isPlaying());
        assertEquals(1, playPause.getDisplayedChild());
        playPause.getCurrentView().performClick();
        waitFor(() -> editor.getCurrentPosition() >= CLIP_US && !editor.isPlaying());
    }

    @Test
    public void aPickedSongBecomesTheMoviesMusicWithItsVolumeAndFades() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMediaStore store = TestMediaStore.install();
        File music = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Music");
        Uri song = store.addClip(music, "song.m4a", TestMediaStore.AUDIO, 0, 0, 6000, 0);
        View audio = open(R.id.mainPanelAudioButton).getView();
        // Turning the music switch on starts the media picker for a result, limited to the audio
        // tab.
        tap(audio.findViewById(R.id.audioPanelBackgroundMusicSwitch), 0.5f);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.TAB_TYPE_AUDIO, pick.intent.getIntExtra(MediaPickerActivity.EXTRA_TAB_TYPES, 0));
        MediaItem item = MediaItem.createAudioItem(ContentUris.parseId(song), new File(music, "song.m4a").getPath(), "song.m4a", "audio/mp4", 600, 6_000_000L, 0, "Artist");
        // Replays the picker's answer: the song with an in point of 1 s and an out point of 5 s.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(MediaPickerActivity.EXTRA_PICKED_ITEM, item)
                .putExtra(MediaPickerActivity.EXTRA_AUDIO_IN_TIME_US, 1_000_000L)
                .putExtra(MediaPickerActivity.EXTRA_AUDIO_OUT_TIME_US, 5_000_000L));
        run(100);
        // A tap at 0.4 of the mixing bar's width gives a volume of 0.4.
        tap(audio.findViewById(R.id.audioPanelAudioMixingMusicSeekBar), 0.4f);
        tap(audio.findViewById(R.id.audioPanelFadeInSwitch), 0.5f);
        tap(audio.findViewById(R.id.audioPanelFadeOutSwitch), 0.5f);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        run(100);

        // Track 2 of the project holds the background music clip.
        FileClip bgm = (FileClip) editor.getProject().getClip(2, 0).clip;
        assertEquals("audio/mp4", bgm.mimeType);
        Movie movie = editor.getProject().buildSequence();
        List<Cut> cuts = new ArrayList<>();
        // Keeps only the overlay timeline cuts that read the song's file.
        for (Cut cut : SegmentBuilder.getAllCuts(SegmentBuilder.buildAllSegments(Arrays.asList(movie.overlayTimeline)).get(0)))
            if (bgm.filePath.equals(cut.getMedia().getPath())) cuts.add(cut);
        // The song plays from its in-point over the 2 s movie, at 40 %, fading in from its start
        // and out to its end.
        assertEquals(1, cuts.size());
        ClipRange range = cuts.get(0).getEffects().get(0).audioEffect;
        assertEquals(0.4, range.volume, 0.01);
        assertEquals(1_000_000L, range.fadeIn.start);
        // The 1,000,000 µs in point plus the 2,000,000 µs movie gives 3,000,000 µs: the fade-in
        // spans 1 s to 3 s and the fade-out ends at 3 s.
        assertEquals(3_000_000L, range.fadeIn.end);
        assertEquals(3_000_000L, range.fadeOut.end);
    }

    @Test
    public void produceWritesTheProjectAndOpensTheProducePage() throws Exception {
        shadowOf(editor).clickMenuItem(R.id.editorMenuProduce);
        // Produce starts the produce page at once.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ProduceActivity.class.getName(), next.getComponent().getClassName());
        Timeline saved = new Timeline();
        // Reloads the project file the editor wrote to its files directory; the clip's out point
        // is still the whole 2 s.
        saved.load(new File(editor.getFilesDir(), "AcDMovieProjectFile"));
        assertEquals(CLIP_US, ((MediaClip2) saved.getClip(0, 0).clip).outTimeUs);
    }

    @Test
    public void inTheTrimPanelThePreviewPlaysTheMarkedRange() throws Exception {
        open(R.id.mainPanelTrimButton);
        drag(1, 400_000L);
        drag(2, 1_500_000L);
        ViewSwitcher playPause = editor.findViewById(R.id.editorPlayPauseSwitcher);
        playPause.getCurrentView().performClick();
        // Waits for playback to start and then to stop, which happens at the marked range's end
        // rather than the clip's.
        waitFor(() -> editor.isPlaying());
        waitFor(() -> !editor.isPlaying());
        run(300);
        // The trim panel's position is in clip time, so it stops at the 1.5 s out handle, within
        // 100 ms.
        assertEquals(1_500_000L, editor.getCurrentPosition(), 100_000);
    }
}
