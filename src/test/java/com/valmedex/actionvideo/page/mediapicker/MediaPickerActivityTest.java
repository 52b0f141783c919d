/*
 * Drives MediaPickerActivity under Robolectric over a TestMediaStore that is installed fresh
 * before each test. Each test adds clips to a "Trip" folder or a sibling "Music" folder, then
 * opens the picker on a video or an audio tab. The helpers build on one another: open builds the
 * activity, and openFolder waits for the folder list in the first RecyclerView, taps the first
 * folder and polls until the rows are media rows whose loading has ended. tap and idle advance the
 * main looper so that work posted by a click runs before the next assertion. The tests then check
 * row texts, toasts, the started editor intent, the preview fragment's state or the picker's
 * result.
 */
package com.valmedex.actionvideo.page.mediapicker;

import static com.valmedex.actionvideo.TestMediaStore.AUDIO;
import static com.valmedex.actionvideo.TestMediaStore.VIDEO;
import static com.valmedex.actionvideo.TestMediaStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valmedex.actionvideo.TestMediaStore;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.preview.PreviewFragment;
import com.valmedex.actionvideo.util.ClickThrottle;
import com.valmedex.actionvideo.widget.TrimView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import slow.actionvideo.slowmotion.R;

/** The media picker over a media store holding a few clips in one folder. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {
    /**
     * Replaced in setUp, so no clip from an earlier test shows up in a later one.
     */
    private TestMediaStore store;
    private final File trip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Trip");

    @Before
    public void setUp() {
        store = TestMediaStore.install();
        // The throttle's last-click time is static and so outlives a test; pushing it into the
        // past keeps a tap from an earlier test from making this test's first tap look like a
        // repeat.
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastClick", -500L);
    }

    /**
     * tabTypes picks which media the picker lists, for example TAB_TYPE_VIDEO or TAB_TYPE_AUDIO;
     * setup() runs the activity through to resumed before it is returned.
     */
    private static MediaPickerActivity open(int tabTypes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class)
                .putExtra(MediaPickerActivity.EXTRA_TAB_TYPES, tabTypes);
        return Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
    }

    /** Waits for the folder list, taps the first folder and waits until its rows are probed. */
    private static RecyclerView openFolder(MediaPickerActivity picker, int items) throws Exception {
        RecyclerView list = picker.recyclerViews.get(0);
        waitFor(() -> list.getChildCount() > 0);
        tap(list.getChildAt(0));
        waitForRows(list, items);
        return list;
    }

    /**
     * Polls until the list shows exactly items rows bound by MediaPickerAdapter and no row still
     * has a load task in flight. Texts such as the duration are read only after this, so they are
     * not read while a row is half bound.
     */
    private static void waitForRows(RecyclerView list, int items) throws Exception {
        waitFor(() -> {
            // While the folder list is still on screen the adapter is a different type, so a child
            // count that happens to match is not yet enough.
            if (list.getChildCount() != items || !(list.getAdapter() instanceof MediaPickerAdapter)) {
                return false;
            }
            for (int i = 0; i < items; i++) {
                AsyncTask task = ((MediaPickerAdapter.MediaViewHolder) list.getChildViewHolder(list.getChildAt(i))).loadTask;
                // A null task means the row had nothing to load; any other status than FINISHED
                // keeps the wait going.
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    return false;
                }
            }
            return true;
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        view.performClick();
        // performClick only posts some of the click's effects; running 100 ms of looper time lets
        // them happen before the caller looks.
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aVideoPickedFromAFolderOpensTheEditor() throws Exception {
        // The clip's 20000 shows as "0:20.0" and reaches the editor as 20000000 µs. The last
        // argument orders the rows: by default the clip with 2000 comes before the one with 1000.
        store.addClip(trip, "beach.mp4", VIDEO, 640, 360, 20000, 2000);
        store.addClip(trip, "dinner.mp4", VIDEO, 640, 360, 5000, 1000);
        MediaPickerActivity picker = open(MediaPickerActivity.TAB_TYPE_VIDEO);
        RecyclerView list = picker.recyclerViews.get(0);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("Trip", text(list.getChildAt(0), R.id.mediaItemTitle));
        // The folder row shows its clip count in brackets, here two clips.
        assertEquals("(2)", text(list.getChildAt(0), R.id.mediaItemCount));

        openFolder(picker, 2);
        View row = list.getChildAt(0); // newest first
        assertEquals("beach.mp4", text(row, R.id.mediaItemTitle));
        assertEquals("0:20.0", text(row, R.id.mediaItemDuration));
        // The first tap on a row only marks it and must start nothing, which the null on the next
        // line checks; the second tap on the same row hands it to the editor.
        tap(row); // selects
        assertNull(shadowOf(picker).getNextStartedActivity());
        tap(row); // adds
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals("com.valmedex.actionvideo.page.editor.EditorActivity", editor.getComponent().getClassName());
        MediaItem item = editor.getParcelableExtra("editor.picked_media_item");
        assertEquals(new File(trip, "beach.mp4").getPath(), item.path);
        // The duration given to the store in milliseconds arrives in the MediaItem in
        // microseconds: 20000 × 1000.
        assertEquals(20000000L, item.duration);
    }

    @Test
    public void anotherSortOrderReordersTheListAndIsKept() throws Exception {
        store.addClip(trip, "beach.mp4", VIDEO, 640, 360, 20000, 2000);
        store.addClip(trip, "dinner.mp4", VIDEO, 640, 360, 5000, 1000);
        MediaPickerActivity picker = open(MediaPickerActivity.TAB_TYPE_VIDEO);
        RecyclerView list = openFolder(picker, 2);
        // The sort menu item opens a popup window instead of a dialog, so the latest popup is
        // fetched from the application's shadow.
        shadowOf(picker).clickMenuItem(R.id.mediaPickerMenuSort);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(popup.getContentView().findViewById(R.id.order_asc));
        // Re-sorting rebinds the rows, so the rows are waited for again before the first one is
        // read.
        waitForRows(list, 2);
        assertEquals("dinner.mp4", text(list.getChildAt(0), R.id.mediaItemTitle));

        // A new picker opens the folder in the kept order, and its sort popup shows it.
        picker = open(MediaPickerActivity.TAB_TYPE_VIDEO);
        list = openFolder(picker, 2);
        shadowOf(picker).clickMenuItem(R.id.mediaPickerMenuSort);
        View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(R.id.by_date, ((RadioGroup) options.findViewById(R.id.group_sort_option)).getCheckedRadioButtonId());
        assertEquals(R.id.order_asc, ((RadioGroup) options.findViewById(R.id.group_sort_order)).getCheckedRadioButtonId());
        waitForRows(list, 2);
        assertEquals("dinner.mp4", text(list.getChildAt(0), R.id.mediaItemTitle));
    }

    @Test
    public void aClipTheAppCannotUseIsRefusedWithItsReason() throws Exception {
        // The last arguments 3, 2, 1 put the rows in this order, so row i lines up with
        // reasons[i]. Each clip fails one check: an unsupported MIME type, a 500 duration and a
        // 3840x2160 size.
        store.addClip(trip, "mpeg2.mpg", "video/mpeg2", 640, 360, 20000, 3);
        store.addClip(trip, "blink.mp4", VIDEO, 640, 360, 500, 2);
        store.addClip(trip, "uhd.mp4", VIDEO, 3840, 2160, 20000, 1);
        MediaPickerActivity picker = open(MediaPickerActivity.TAB_TYPE_VIDEO);
        RecyclerView list = openFolder(picker, 3);
        int[] reasons = {R.string.media_format_not_support, R.string.media_duration_too_short, R.string.media_resolution_too_high};
        for (int i = 0; i < 3; i++) {
            tap(list.getChildAt(i));
            // Each refused tap must show its own reason as a toast; reset clears the latest toast
            // so that the next row cannot pass on a stale one.
            assertEquals(picker.getString(reasons[i]), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // A refused clip is neither added nor sent to the editor.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void theSelectedVideosPlayButtonPreviewsItInTheCornerThatATapExpands() throws Exception {
        store.addClip(trip, "beach.mp4", VIDEO, 640, 360, 20000, 2000);
        MediaPickerActivity picker = open(MediaPickerActivity.TAB_TYPE_VIDEO);
        View row = openFolder(picker, 1).getChildAt(0);
        // The play button is tapped only after the row is selected.
        tap(row);
        tap(row.findViewById(R.id.mediaItemPlay));
        // 1500 ms of looper time lets the preview fragment finish showing before its state is
        // read.
        idle(1500);
        PreviewFragment preview = (PreviewFragment) picker.getFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame);
        assertEquals(PreviewFragment.PreviewState.CORNER, preview.state);
        // The preview plays the picked file's path through the fragment's player view.
        assertEquals(new File(trip, "beach.mp4").getPath(), shadowOf(preview.playerView).getVideoPath());

        // A tap on the corner window expands it to full screen, which hides the action bar.
        Rect corner = PreviewFragment.getViewRect(preview.previewView);
        // The touch goes to the decor view at the centre of the corner window's screen rectangle,
        // so it is routed as a real tap would be rather than by calling a click handler.
        View decor = picker.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corner.centerX(), corner.centerY(), 0));
        // The up event comes 50 ms after the down event at the same point, so the pair reads as a
        // tap, not a drag.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, corner.centerX(), corner.centerY(), 0));
        idle(1000);
        assertEquals(PreviewFragment.PreviewState.FULL_SCREEN, preview.state);
        assertFalse(picker.getSupportActionBar().isShowing());

        // Back leaves full screen first: the preview goes back to the corner and the action bar
        // shows again, while the picker stays open.
        picker.onBackPressed();
        idle(1000);
        assertEquals(PreviewFragment.PreviewState.CORNER, preview.state);
        assertTrue(picker.getSupportActionBar().isShowing());
    }

    @Test
    public void inAudioModeTheTrimmedRangeIsReturned() throws Exception {
        // No extension: only the media store's MIME type tells it is music.
        store.addClip(new File(trip.getParentFile(), "Music"), "song", AUDIO, 0, 0, 20000, 0);
        MediaPickerActivity picker = open(MediaPickerActivity.TAB_TYPE_AUDIO);
        View row = openFolder(picker, 1).getChildAt(0);
        // The row shows an artist line; here it is built from the clip's name.
        assertEquals("Artist of song", text(row, R.id.mediaItemArtist));
        // Tapping the row's main area opens its trim controls; one second of looper time lets them
        // lay out before their sizes are read.
        tap(row.findViewById(R.id.mediaItemMain));
        idle(1000);
        TrimView trim = (TrimView) row.findViewById(R.id.mediaPickerAudioTrimView);
        View clipArea = row.findViewById(R.id.mediaPickerAudioTrimClipArea);
        // The usable track runs from the left padding to the width minus both paddings, so the
        // fractions below map to times over the 20 s song. This relies on equal left and right
        // padding.
        float start = clipArea.getPaddingLeft(), width = clipArea.getWidth() - 2 * start;

        // Kept below 3 s, the range is refused.
        drag(trim, start, start + width * 0.9f);
        tap(row.findViewById(R.id.mediaPickerAudioAddButton));
        assertEquals(picker.getString(R.string.media_duration_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // Dragging the same handle back to the middle gives 10 s to 20 s, so the in time is about
        // 10000000 µs (within 100000) and the out time stays at the full 20000000 µs.
        drag(trim, start + width * 0.9f, start + width / 2);
        tap(row.findViewById(R.id.mediaPickerAudioAddButton));
        // A range that is accepted finishes the picker with RESULT_OK, and the intent carries the
        // item and both trim times.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("song", ((MediaItem) result.getParcelableExtra(MediaPickerActivity.EXTRA_PICKED_ITEM)).name);
        assertEquals(10000000L, result.getLongExtra(MediaPickerActivity.EXTRA_AUDIO_IN_TIME_US, 0), 100000);
        assertEquals(20000000L, result.getLongExtra(MediaPickerActivity.EXTRA_AUDIO_OUT_TIME_US, 0));
    }

    @Test
    public void aSongThePlayerCannotOpenIsNotPlayedAndSaysSo() throws Exception {
        // The media player shadow is told nothing of the file, so it cannot be opened.
        store.addClip(new File(trip.getParentFile(), "Music"), "song", AUDIO, 0, 0, 20000, 0);
        MediaPickerActivity picker = open(MediaPickerActivity.TAB_TYPE_AUDIO);
        View row = openFolder(picker, 1).getChildAt(0);
        tap(row.findViewById(R.id.mediaItemMain));
        idle(1000);
        // Child 0 of the switcher is the play control; it stays displayed because playback never
        // starts.
        ViewSwitcher playPause = (ViewSwitcher) row.findViewById(R.id.mediaPickerPlayPauseSwitcher);
        tap(playPause.getChildAt(0));
        assertEquals(0, playPause.getDisplayedChild());
        assertEquals(picker.getString(R.string.media_format_not_support), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a down, a move and an up event at a fixed height of 10, 10 ms apart, straight to the
     * view; a move from fromX to toX is one jump with no steps in between.
     */
    private static void drag(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
        idle(100);
    }
}
