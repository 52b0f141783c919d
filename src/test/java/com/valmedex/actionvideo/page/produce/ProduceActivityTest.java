/*
 * Tests the export of a saved timeline project through ProduceActivity into the primary external
 * storage folder. Robolectric fakes the media pipeline: setUp registers test AVC and AAC encoders,
 * clip seeds a media extractor with a 1280x720 video track and a stereo audio track, and the Muxer
 * shadow records each track it is given, counts video samples and notes the stop. open writes a
 * two-clip project file where the page reads it, page sets the free space reported for the output
 * folder, and export taps the export button. waitFor then alternates looper time with real sleeps
 * until the work on other threads is done. The tests check the output file and its tracks, profile
 * choice by orientation, when the rating prompt appears, cancelling and the low-storage warning.
 */
package com.valmedex.actionvideo.page.produce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.MediaShadows;
import com.valmedex.actionvideo.TestMediaStore;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.editor.EditorActivity;
import com.valmedex.actionvideo.page.StorageLocation;
import com.valmedex.actionvideo.timeline.MediaClip;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.util.ClickThrottle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import slow.actionvideo.slowmotion.R;

/** Export: the project the editor saved, produced by ProduceActivity into the output folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaShadows.Scanner.class, ProduceActivityTest.Muxer.class})
public class ProduceActivityTest {
    // One day in milliseconds, used to set stored fail and rating times a whole number of days
    // back.
    private static final long DAY = 24 * 3600 * 1000L;

    /** Robolectric's muxer writes the samples only; this one also notes each track's format and its stop. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * These fields are static because the shadow's hooks are static, so setUp has to clear
         * them before each test. tracks keeps the order in which tracks were added, for example
         * "video/avc 1280x720" and then "audio/mp4a-latm".
         */
        static final List<String> tracks = new ArrayList<>();
        /**
         * Both flags are volatile because the muxer may be driven from a worker thread while the
         * test thread polls them in waitFor.
         */
        static volatile boolean stopped;
        static volatile int videoSamples;

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            // Track 0 is counted as video because the tests expect the video track to be added
            // first.
            if (track == 0) videoSamples++;
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            stopped = true;
            ShadowMediaMuxer.nativeStop(muxer);
        }

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            List<String> names = Arrays.asList(keys);
            // The native call passes the format as parallel key and value arrays, so each value is
            // found at the index of its key. Only video tracks have their width and height added
            // to the entry.
            String mime = (String) values[names.indexOf(MediaFormat.KEY_MIME)];
            tracks.add(mime.startsWith("video/") ? mime + " " + values[names.indexOf(MediaFormat.KEY_WIDTH)]
                    + "x" + values[names.indexOf(MediaFormat.KEY_HEIGHT)] : mime);
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }
    }

    private File folder;

    @Before
    public void setUp() {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Pointing external storage at the parent of the public Movies directory decides where the
        // primary storage location's directory resolves, so this must happen before folder is read
        // on the next line.
        ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
        folder = StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory();
        TestMediaStore.install();
        // The encoders registered here are what the produce code will find, one for AVC video and
        // one for AAC audio.
        MediaShadows.encoder("OMX.test.avc.encoder", MediaFormat.createVideoFormat(TestMediaStore.VIDEO, 1920, 1088));
        MediaShadows.encoder("OMX.test.aac.encoder", MediaFormat.createAudioFormat(TestMediaStore.AUDIO, 48000, 2));
        Muxer.tracks.clear();
        Muxer.stopped = false;
        Muxer.videoSamples = 0;
        // The throttle's static last-click time would otherwise carry an earlier test's tap into
        // this test.
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastClick", -1000L); // an earlier test's tap
    }

    /** As the editor's Produce does: the picked clip on track 0, saved with toJson; then the page. */
    private ProduceActivity open(long durationUs, long freeBytes) throws Exception {
        // The same file backs both clips, so its extractor tracks are seeded only once.
        File clip = clip(durationUs);
        Timeline timeline = new Timeline();
        for (int i = 0; i < 2; i++) { // the picked clip, twice
            MediaClip2 media = new MediaClip2(clip.getPath());
            media.mimeType = "video/mp4";
            media.width = 1280;
            media.height = 720;
            media.originalDurationUs = durationUs;
            media.outTimeUs = durationUs;
            TimelineClip unit = new TimelineClip();
            unit.clip = media;
            // The clips sit end to end: with durationUs 1000000 the first runs from 0 to 1000000
            // and the second from 1000000 to 2000000 µs.
            unit.beginUs = i * durationUs;
            unit.endUs = unit.beginUs + durationUs;
            timeline.insertClip(0, -1, unit);
        }
        // The project file is written where ProduceActivity loads it; writing it before the page
        // is built is what makes the page find this timeline.
        try (FileWriter out = new FileWriter(new File(App.getInstance().getFilesDir(), "AcDMovieProjectFile"))) {
            out.write(timeline.toJson());
        }
        return page(freeBytes);
    }

    private ProduceActivity page(long freeBytes) {
        // Robolectric's StatFs shadow counts 4096-byte blocks, so 1L << 32 bytes registers 1048576
        // free blocks and 100L << 20 registers 25600; the int cast holds for both.
        ShadowStatFs.registerStats(folder, (int) (freeBytes / 4096), (int) (freeBytes / 4096), (int) (freeBytes / 4096));
        return Robolectric.buildActivity(ProduceActivity.class).setup().get();
    }

    /** A 1280x720 clip file with sound, its tracks seeded. */
    private static File clip(long durationUs) throws Exception {
        File clip = new File(App.getInstance().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Only 100 placeholder bytes: the media content comes from the extractor tracks added
            // below for this path.
            out.write(new byte[100]);
        }
        MediaFormat video = MediaFormat.createVideoFormat(TestMediaStore.VIDEO, 1280, 720);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        MediaFormat audio = MediaFormat.createAudioFormat(TestMediaStore.AUDIO, 48000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), video, new byte[20000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), audio, new byte[20000]);
        return clip;
    }

    private static void export(ProduceActivity page) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the button's double-tap guard
        page.findViewById(R.id.btn_export_to_gallery).performClick();
        // Runs what the click posted on the main looper; work on other threads still needs
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 30 s limit is in real time, because encoding runs on other threads whose progress
        // shadow time does not drive.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 50 ms of posted main-looper work, then sleeps 10 ms of real time so
            // that the worker threads can advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static String message(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
        // Returns null when the dialog has no view with this id.
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void theSavedTwoClipProjectIsProducedAt720pWithItsSoundAndTheWatermarkToTheCompleteDialog() throws Exception {
        ProduceActivity page = open(1000000, 1L << 32);
        // The 1080p option stays hidden here, since the test encoder offers 1920x1088.
        assertEquals(View.GONE, page.findViewById(R.id.produce_profile_1080p).getVisibility()); // not detected here
        export(page);
        waitFor(() -> !page.producedResults.isEmpty());

        String[] files = folder.list();
        assertEquals(1, files.length);
        // One output file whose name is four digits followed by five dash-separated pairs of
        // digits, with the .mp4 extension.
        assertTrue(files[0], files[0].matches("\\d{4}(-\\d\\d){5}\\.mp4"));
        assertTrue(new File(folder, files[0]).length() > 0);
        // The 1280x720 source comes out at 720p: one AVC track and then one AAC track, with
        // nothing else added.
        assertEquals(Arrays.asList("video/avc 1280x720", "audio/mp4a-latm"), Muxer.tracks);
        assertEquals(100, page.progressDialog.getProgress());
        assertEquals(61, Muxer.videoSamples); // two 1 s clips at 30 frames a second, from 0 to 2 s
        Timeline project = ReflectionHelpers.getField(page, "movieProject");
        // The produced project gains a watermark clip on track 4, slot 0, from a drawable.
        assertEquals("drawable://ic_water_mark_hd", ((MediaClip) project.getClip(4, 0).clip).getPath());
        Dialog complete = ShadowDialog.getLatestDialog();
        assertTrue(complete.isShowing());
        assertTrue(complete.findViewById(R.id.produce_complete_play_button).isShown());
    }

    @Test
    public void theEditorsProjectOfAClipShownUprightIsProducedPortrait() throws Exception {
        File clip = clip(1000000);
        ProduceActivity page = null;
        // Each pass opens the editor on a picked item with this orientation and uses its Produce
        // menu item, which saves the project for a new ProduceActivity.
        for (int orientation : new int[]{0, 90}) {
            MediaItem item = MediaItem.createVideoItem(1, clip.getPath(), "clip.mp4", "video/mp4", 1280, 720, 100, 1000000, orientation, 0, "Camera");
            Intent intent = new Intent(App.getAppContext(), EditorActivity.class).putExtra("editor.picked_media_item", item);
            ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
            shadowOf(editor.get()).clickMenuItem(R.id.editorMenuProduce);
            editor.pause().stop().destroy();
            page = page(1L << 32);
            // A rotation of 0 gives the landscape 720p profile and 90 gives the portrait one; page
            // is left holding the portrait page from the last pass.
            assertEquals(orientation == 0 ? LandscapeProfile._720P : PortraitProfile._720P, page.produceProfile);
        }
        ((RadioButton) page.findViewById(R.id.produce_profile_480p)).setChecked(true);
        export(page);
        // Copied into a final local so the lambda below can capture it.
        ProduceActivity portrait = page;
        waitFor(() -> !portrait.producedResults.isEmpty());
        // Choosing 480p on the portrait page gives a tall 480x848 video track.
        assertEquals(Arrays.asList("video/avc 480x848", "audio/mp4a-latm"), Muxer.tracks);
    }

    /** Exports again with the same settings: the cached result's complete dialog, then its OK. */
    private static String okAfterExport(ProduceActivity page) {
        export(page);
        // Exporting again with unchanged settings is taken to show the complete dialog at once, so
        // the latest dialog is read right after the tap.
        Dialog complete = ShadowDialog.getLatestDialog();
        complete.findViewById(R.id.produce_complete_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(complete.isShowing());
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog shown after OK, if any, is the rating prompt; null means none was shown.
        return latest != complete && latest.isShowing() ? message(latest) : null;
    }

    @Test
    public void theCompleteDialogsOkAsksForARatingAfterThreeSuccessesNoFailureIn14DaysAnd90DaysSinceTheLast() throws Exception {
        ProduceActivity page = open(500000, 1L << 32);
        export(page);
        waitFor(() -> !page.producedResults.isEmpty());
        ProducePreferences prefs = new ProducePreferences();
        // One successful export has been counted in the produce preferences.
        assertEquals(1, prefs.getInt("KEY_PRODUCED_SUCCESS_COUNT", 0));
        prefs.putLong("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
        String rateUs = page.getString(R.string.rate_us_detail);

        assertEquals(null, okAfterExport(page));
        // With fewer than three successes, OK resets the last-rating time to 0 and shows no
        // prompt.
        assertEquals(0L, prefs.getLong("KEY_LAST_RATE_APP_DATE")); // below three successes the date is cleared
        prefs.putInt("KEY_PRODUCED_SUCCESS_COUNT", 3);
        // A failure 13 days back blocks the prompt, since it falls within 14 days.
        prefs.putLong("KEY_LAST_PRODUCE_FAIL_DATE", System.currentTimeMillis() - 13 * DAY);
        assertEquals(null, okAfterExport(page));
        prefs.putLong("KEY_LAST_PRODUCE_FAIL_DATE", System.currentTimeMillis() - 15 * DAY);
        // The failure is now outside 14 days, but a rating 89 days back is still within 90, so
        // there is still no prompt.
        prefs.putLong("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis() - 89 * DAY);
        assertEquals(null, okAfterExport(page));
        prefs.putLong("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis() - 91 * DAY);
        // Three successes, no failure within 14 days and a last rating 91 days back: OK now shows
        // the rate-us text.
        assertEquals(rateUs, okAfterExport(page));
    }

    @Test
    public void cancelStopsTheProductionAndLeavesNoFile() throws Exception {
        // A 60 s clip keeps production running long enough to cancel it part way.
        ProduceActivity page = open(60000000, 1L << 32);
        export(page);
        waitFor(() -> page.progressDialog != null && page.progressDialog.getProgress() > 0);
        // While work is under way the output folder already holds one file, the temporary one.
        assertEquals(1, folder.list().length); // the temp file
        page.progressDialog.findViewById(R.id.produce_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.progressDialog.isShowing());
        // Cancelling stops the muxer and removes the temporary file, so the folder ends up empty
        // and no result is recorded.
        waitFor(() -> Muxer.stopped && folder.list().length == 0);
        assertTrue(page.producedResults.isEmpty());
    }

    @Test
    public void tooLittleFreeSpaceShowsTheStorageWarningAndProducesNothing() throws Exception {
        // The 2 s project and its 100 MiB of free space are enough for export to show the storage
        // warning instead.
        ProduceActivity page = open(2000000, 100L << 20);
        export(page);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        TextView text = (TextView) warning.findViewById(android.R.id.message);
        assertTrue(text.getText().toString().startsWith(page.getString(R.string.storage_remind_desc)));
        // Half a second of real time gives any background work a chance to start before checking
        // that nothing was written and no track was added.
        Thread.sleep(500);
        assertArrayEquals(new String[0], folder.list());
        assertTrue(Muxer.tracks.isEmpty());
    }
}
