/*
 * Checks the my-videos page, which lists the .mp4 files in the primary output folder. The tests
 * cover sort order, the info panel, play and share through a content uri, and delete after a
 * confirm dialog. They also cover files removed while the page is in the background. Each test
 * writes its files into the folder set up in @Before, sets their modified times to control order,
 * and reads rows through the RecyclerView's view holders.
 */
package com.valmedex.actionvideo.page.videolister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valmedex.actionvideo.StartExample;
import com.valmedex.actionvideo.page.StorageLocation;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import slow.actionvideo.slowmotion.R;

/** My videos: the exported .mp4 files of the output folder, with info, play, share and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoListerActivityTest.ScannerWithoutMediaStore.class)
public class VideoListerActivityTest {
    /** The framework's scanner answers a null uri when no media store takes the file, as here. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerWithoutMediaStore extends ShadowMediaScannerConnection {
        /**
         * Keeps the saved-path record of the default shadow by passing it no callback, then
         * reports the scan itself with a null uri, as a device does when no media store takes the
         * file.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, types, null);
            // Only the first path is reported; the page scans one file at a time.
            if (callback != null) callback.onScanCompleted(paths[0], null);
        }
    }

    /**
     * The primary external storage directory that the page lists.
     */
    private File folder;

    @Before
    public void outputFolder() {
        // One storage root, as on a device (Robolectric puts public folders and the root apart).
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Without a shared root, the page's output directory and the public Movies folder would
        // sit under different roots.
        ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
        folder = StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory();
    }

    /**
     * Writes the name as the content, so each file exists and is not empty. It then sets the
     * modified time that decides the list order.
     */
    private File video(String name, long modified) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Returns null for a position the RecyclerView has not laid out.
     */
    private static VideoListerAdapter.VideoViewHolder row(VideoListerActivity page, int position) {
        return (VideoListerAdapter.VideoViewHolder) ((RecyclerView)
                page.findViewById(R.id.videoListerRecyclerView))
                .findViewHolderForAdapterPosition(position);
    }

    private static String text(VideoListerActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so the confirm dialog is shown, taps its positive button, then idles again so
     * the delete and the list update run.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHomePagesVideosButtonListsTheVideosNewestFirstAndATapShowsItsInfo() throws Exception {
        File older = video("older.mp4", 1_000_000_000_000L);
        File newer = video("newer.mp4", 1_100_000_000_000L);
        // A non-.mp4 file and a dot-prefixed .mp4 are both newest, yet neither is listed; the
        // assertions at 462-464 expect only the two visible videos.
        video("notes.txt", 1_200_000_000_000L);
        video(".hidden.mp4", 1_200_000_000_000L);
        // This metadata value for the newer file is shown as 1:05 in the info panel (65000 read as
        // 65 s).
        ShadowMediaMetadataRetriever.addMetadata(newer.getPath(), 9, "65000");

        // Granted before the home page is built, so the videos button goes straight to the list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // past any earlier test's tap on the throttled button
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        home.findViewById(R.id.launcherVideosButton).performClick();
        VideoListerActivity page = (VideoListerActivity) StartExample.nextPage(home, 5000);

        // Two rows: notes.txt and .hidden.mp4 are filtered out.
        assertEquals(2, page.adapter.getItemCount());
        // Newest first: newer.mp4 (1.1e12) comes before older.mp4 (1.0e12).
        assertEquals(newer, row(page, 0).item.file);
        assertEquals(older, row(page, 1).item.file);

        row(page, 0).itemView.performClick();
        // The tapped row shows its selection mask, and the info panel shows that file.
        assertEquals(View.VISIBLE, row(page, 0).mask.getVisibility());
        assertEquals("newer.mp4", text(page, R.id.videoListerInfoFilename));
        assertEquals("Duration: 1:05", text(page, R.id.videoListerInfoDuration));
    }

    @Test
    public void playAndShareHandTheFileOutThroughTheFileProvider() throws Exception {
        File file = video("clip.mp4", 1_000_000_000_000L);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 12, "video/mp4");
        // Built directly, without the home page, so no permission grant or clock advance is
        // needed.
        VideoListerActivity page = Robolectric.buildActivity(VideoListerActivity.class).setup().get();

        row(page, 0).itemView.findViewById(R.id.videoListPlay).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The viewer is granted read access to the content uri, not given a file path.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the uri through the page's content resolver returns the file's real size, which
        // shows the provider maps the uri to this file.
        try (Cursor c = page.getContentResolver().query(play.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        row(page, 0).itemView.findViewById(R.id.videoListShare).performClick();
        // Share goes through a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        // Share and play hand out the same content uri for the file.
        assertEquals(play.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsRow() throws Exception {
        File keep = video("keep.mp4", 1_100_000_000_000L);
        File gone = video("gone.mp4", 1_000_000_000_000L);
        VideoListerActivity page = Robolectric.buildActivity(VideoListerActivity.class).setup().get();

        // Row 1 is gone.mp4, the older file.
        row(page, 1).itemView.findViewById(R.id.videoListDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap alone deletes nothing; only the confirm dialog does.
        assertTrue(gone.exists());
        confirm();

        assertFalse(gone.exists());
        assertEquals(1, page.adapter.getItemCount());
        assertEquals(keep, page.adapter.files.get(0));
        // The deleted path was sent to the media scanner, so the media index can drop it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gone.getAbsolutePath()));
    }

    @Test
    public void aVideoRemovedBehindThePagesBackLeavesTheList() throws Exception {
        File first = video("first.mp4", 1_100_000_000_000L);
        File second = video("second.mp4", 1_000_000_000_000L);
        VideoListerActivity page = Robolectric.buildActivity(VideoListerActivity.class).setup().get();
        View empty = page.findViewById(R.id.videoListerEmptyMessage);

        // Delete of a file already gone: its row goes, without a failure message.
        first.delete();
        row(page, 0).itemView.findViewById(R.id.videoListDelete).performClick();
        confirm();
        assertEquals(1, page.adapter.getItemCount());
        // No toast: a file that is already gone is treated as deleted.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Play of a file already gone: a message, and the list is read again.
        second.delete();
        // Lets the earlier delete's list update settle before the play tap.
        shadowOf(Looper.getMainLooper()).idle();
        row(page, 0).itemView.findViewById(R.id.videoListPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started for a missing file.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(second.getPath()));
        // The toast names the missing path, and the list is read again from disk; no videos
        // remain, so the empty message is shown.
        assertEquals(0, page.adapter.getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
