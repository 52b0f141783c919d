/*
 * Opens EditorActivity on a 10 s 640x360 H.264 clip and tests its speed panel. The clip's samples
 * are seeded into the extractor shadow and passed through by a codec shadow, the converter service
 * is bound directly to its own binder, and a GLES 3 device configuration is set. setUp taps the
 * main panel's speed button, reads the panel fragment's view and adds a segment. The tests then
 * move the segment marker with touch events, pick radio options and switches, and apply through
 * the menu. They check the clip's time shifts, the movie's length, the preview position and which
 * file each cut of the built sequence plays from. TestMediaStore.waitFor runs the main looper
 * while the preview and converter work off it.
 */
package com.valmedex.actionvideo.page.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.torletro.service.VideoConverterService;
import com.torletro.service.util.MediaFileUtils;
import com.valmedex.actionvideo.TestMediaStore;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.timeline.SpeedSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import slow.actionvideo.slowmotion.R;

/**
 * The speed panel, opened from the editor's main panel on a 10 s clip (its frames seeded into the
 * extractor shadow, for the preview), with a segment added; the converter service is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionPanelTest {
    private EditorActivity editor;
    private View panel;
    private File clip;

    @Before
    public void setUp() throws Exception {
        // Robolectric binds a service only to the binder it is given: the converter's own.
        VideoConverterService service = Robolectric.buildService(VideoConverterService.class).create().get();
        // The binder comes from calling onBind on a service Robolectric created. It is registered
        // under the converter's component name, so the editor's bindService call reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoConverterService.class), service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "run.mp4");
        // One byte is enough for the file to exist; what the decoders read comes from the track
        // added for its path.
        Files.write(file.toPath(), new byte[1]);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64);
        // The duration is in microseconds: 10,000,000 is the 10 s clip. At 30 fps with 64-byte
        // samples, the 64 × 300 byte track below holds 300 samples, one per frame.
        video.setLong(MediaFormat.KEY_DURATION, 10000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[64 * 300]);
        // The decoder shadow copies each input buffer to its output unchanged, using 64-byte
        // buffers to match KEY_MAX_INPUT_SIZE.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        ConfigurationInfo gles3 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is OpenGL ES
        // 3.0.
        gles3.reqGlEsVersion = 0x30000;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles3);
        // The picked item carries the same path, size and 10,000,000 µs duration that the
        // extractor was seeded with.
        MediaItem item = MediaItem.createVideoItem(1, file.getPath(), "run.mp4", "video/mp4", 640, 360, 1, 10000000L, 0, 0, "Trip");
        editor = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra("editor.picked_media_item", item)).setup().get();
        // Each tap idles the main looper, so the fragment transaction has run before the panel's
        // view is looked up.
        tap(editor.findViewById(R.id.mainPanelAxButton));
        panel = editor.getFragmentManager().findFragmentById(R.id.editorPanelContainer).getView();
        tap(panel.findViewById(R.id.actionPanelAddButton));
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    /**
     * Moves the main looper's clock 100 ms ahead and runs what falls due in that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A touch on the segment marker from fromX to toX (a tap where both are the same). */
    private static void drag(View view, float fromX, float toX) {
        // DOWN, MOVE and UP at y 10, with event times 0, 10 and 20 ms; equal from and to values
        // make it a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
        idle();
    }

    private void choose(int group, int index) {
        tap(((RadioGroup) panel.findViewById(group)).getChildAt(index));
    }

    /** A file the converter reversed the whole clip into before: it hands that back. */
    private File reversedBefore() throws IOException {
        // Gets the converted-file path MediaFileUtils derives from the clip and the range 0 to
        // 10,000,000 µs (the whole clip), then writes a byte so a file exists there.
        File file = MediaFileUtils.getConvertedFileWithStats("ActionDirector", "converted", clip, 0, 10000000L);
        Files.write(file.toPath(), new byte[1]);
        return file;
    }

    /** Applies the panel and returns the files that the movie's clip plays from, in order. */
    private List<String> apply(File reversed) {
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        idle();
        List<String> files = new ArrayList<>();
        // The first segment built from the main timeline holds the clip's plays, one cut each,
        // labelled by whether the cut reads from the reversed file.
        Movie movie = editor.getProject().buildSequence();
        for (Cut cut : SegmentBuilder.getAllCuts(SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline)).get(0)))
            files.add(cut.getMedia().getPath().equals(reversed.getPath()) ? "reversed" : "clip");
        return files;
    }

    private SpeedSegment segment() {
        // The first time shift on the current clip is the segment added in setUp.
        return editor.getCurrentClip().timeShifts.get(0);
    }

    private String timeLabel() {
        return ((TextView) panel.findViewById(R.id.actionPanelTimeLabel)).getText().toString();
    }

    @Test
    public void aSlowMotionSegmentLengthensTheMovieAndThePreviewTimeMapsIntoTheClip() throws Exception {
        // The strip shows the clip's 10 s over 280 px from x 16: 28 px a second.
        View marker = panel.findViewById(R.id.actionPanelSegmentMarker);
        // Dragging from the strip's left end (x 15) to x 72 moves the segment start to (72 - 16) /
        // 28 = 2 s. Dragging from past its right end (x 297, beyond 16 + 280) to x 128 puts the
        // end at (128 - 16) / 28 = 4 s.
        drag(marker, 15, 16 + 56);
        drag(marker, 297, 16 + 112);
        choose(R.id.actionPanelSpeedGroup, 1);
        // 3 s into the clip is 2 s, then 1 s played at half speed, into the movie.
        drag(marker, 16 + 84, 16 + 84);
        // 0:12 is the movie length: the 2 s segment at half speed plays for 4 s, so the 10 s clip
        // becomes 12 s.
        assertEquals("0:04/0:12", timeLabel());
        // The preview seeks off the main thread, so waitFor keeps the looper running until the
        // position lands within 0.1 s of 4,000,000 µs.
        TestMediaStore.waitFor(() -> Math.abs(editor.getCurrentPosition() - 4000000) < 100000);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        idle();
        // After apply the movie stays 12,000,000 µs long (within 1 ms), and the preview holds the
        // same movie time.
        assertEquals(12000000, editor.getDuration(), 1000);
        TestMediaStore.waitFor(() -> Math.abs(editor.getCurrentPosition() - 4000000) < 100000);
        // The trim panel plays the whole clip, its playhead where the preview stood in the clip.
        tap(editor.findViewById(R.id.mainPanelTrimButton));
        // The 4 s of movie time, less the extra 1 s the slowed second added, is 3,000,000 µs of
        // clip time, within 40 ms.
        assertEquals(3000000, editor.getPlayheadUs(), 40000);
    }

    @Test
    public void aRepeatAddsItsPlaysAndAReplayWithReversePlaysTheReversedFileBetweenThem() throws Exception {
        File reversed = reversedBefore();
        // Option index 2: the label 0:30 is the 10 s clip times three plays.
        choose(R.id.actionPanelPlaysGroup, 2);
        assertEquals("0:30", ((TextView) panel.findViewById(R.id.actionPanelClipLabel)).getText().toString());
        tap(panel.findViewById(R.id.actionPanelReplaySwitch));
        // The replay switch sends the clip to the converter. waitFor runs until the answer sets
        // the segment's reversed path, which must be the file made by reversedBefore.
        TestMediaStore.waitFor(() -> segment().reverseVideoPath != null);
        assertEquals(reversed.getPath(), segment().reverseVideoPath);
        // Three forward plays with the reversed file between each pair make five cuts of 10 s
        // each, 50,000,000 µs.
        assertEquals(Arrays.asList("clip", "reversed", "clip", "reversed", "clip"), apply(reversed));
        assertEquals(50000000, editor.getDuration());
    }

    @Test
    public void theReverseLandsTheConvertedFileInTheSegmentOrIsDroppedWithTheConvertersError() throws Exception {
        // Without its clip file the converter answers with its error code: the reverse is undone.
        clip.delete();
        CompoundButton reverse = panel.findViewById(R.id.actionPanelReverseSwitch);
        tap(reverse);
        // The toast puts the converter's code 40968 into the reverse-failed message, and neither
        // the switch nor the segment's reverse flag stays set.
        assertEquals(editor.getString(R.string.panel_ax_reverse_failed, 40968), ShadowToast.getTextOfLatestToast());
        assertFalse(reverse.isChecked() || segment().reverse);

        // With the clip file back and the converted file present, the second try succeeds, and the
        // whole clip then plays only from the reversed file.
        Files.write(clip.toPath(), new byte[1]);
        File reversed = reversedBefore();
        tap(reverse);
        TestMediaStore.waitFor(() -> segment().reverseVideoPath != null);
        assertEquals(reversed.getPath(), segment().reverseVideoPath);
        assertEquals(Arrays.asList("reversed"), apply(reversed));
    }
}
