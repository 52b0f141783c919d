/*
 * Tests the editor's title panel by driving a real EditorActivity under Robolectric. Setup writes
 * a small file and registers a 10-second 1280x720 AVC track for its path with
 * ShadowMediaExtractor, so the editor reads a real duration. It then opens the editor on that
 * media item and clicks the title button. Helpers touch the clip strip to set the playhead, tap
 * library cards, reach the title box's listener and dialogs, and build the movie to read the
 * resulting TitleText. Every UI step is followed by idling the main looper so posted work finishes
 * before assertions. Each test gets a fresh editor.
 */
package com.valmedex.actionvideo.page.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.torletro.cesar.timeline.TitleText;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.StartExample;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.util.FontManager;
import com.valmedex.actionvideo.widget.ResizableView;
import com.valmedex.actionvideo.widget.TitleTextEditDialog;
import com.valmedex.actionvideo.widget.TitleTextInputDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import slow.actionvideo.slowmotion.R;
import standin.StandInServer;

/** The editor's title panel: titles placed on track 1 from its library, then edited. */
@RunWith(RobolectricTestRunner.class)
public class TitlePanelTest {
    /**
     * Ten seconds in microseconds. It is used both for the extractor's duration and for the
     * time-to-pixel mapping in movePlayhead, so the two must agree.
     */
    private static final long CLIP_US = 10_000_000L;
    private EditorActivity editor;

    @Before
    public void openTitlePanel() throws Exception {
        // The file only has to exist at this path. Its format and duration come from the extractor
        // track registered below, not from its 100 zero bytes.
        File clip = new File(App.getInstance().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[100]);
        }
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        video.setLong(MediaFormat.KEY_DURATION, CLIP_US);
        // The track is keyed by the file's path, so any MediaExtractor the editor opens on that
        // path reports this format. The empty byte array gives it no sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), video, new byte[0]);
        MediaItem item = MediaItem.createVideoItem(1, clip.getPath(), "clip.mp4", "video/mp4", 1280, 720, 100, CLIP_US, 0, 0, "Camera");
        Intent intent = new Intent(App.getAppContext(), EditorActivity.class).putExtra("editor.picked_media_item", item);
        // setup() drives create, start and resume. The editor takes its clip from the
        // "editor.picked_media_item" extra.
        editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Without it, clicks and touches whose effects
        // the editor posts would not yet show when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the panel's playhead to the time, as a finger on the clip strip does. */
    private void movePlayhead(long us) {
        View strip = editor.findViewById(R.id.panelClipArea);
        // Maps time linearly onto the strip's width between its paddings, taking the screen width
        // as the strip's width. For example, with no padding and a 1080-pixel screen, 4 s gives x
        // = 4/10 × 1080 = 432.
        float x = strip.getPaddingStart() + (float) us / CLIP_US * (App.getScreenWidth() - strip.getPaddingStart() - strip.getPaddingEnd());
        // A down and an up at the same point make a tap. The y of 10 only needs to fall inside the
        // strip.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
            strip.dispatchTouchEvent(event);
        }
        idle();
    }

    /** Taps the library card: 0 intro, 1 normal, 2 outro, 3 credits. */
    private void pick(int card) {
        RecyclerView library = editor.findViewById(R.id.titleLibraryRecyclerView);
        // Robolectric does no layout pass of its own here. Measuring and laying the list out by
        // hand is what creates the view holders, without which findViewHolderForAdapterPosition
        // returns null.
        library.measure(0, 0);
        library.layout(0, 0, 2000, 200);
        library.findViewHolderForAdapterPosition(card).itemView.performClick();
        idle();
    }

    @Test
    public void aNormalTitleGoesOnTrackOneAtThePlayheadForItsTemplatesDuration() {
        movePlayhead(4_000_000L);
        pick(1);
        Timeline project = editor.getProject();
        assertEquals(1, project.getClipCount(1));
        TimelineClip unit = project.getClip(1, 0);
        // The 50 ms tolerance absorbs rounding from converting the playhead time to a pixel and
        // back.
        assertEquals(4_000_000L, unit.beginUs, 50_000);
        // The 5-second length comes from the normal template, not from the playhead or the clip.
        assertEquals(5_000_000L, unit.endUs - unit.beginUs);
        assertEquals("Default_with_Fade", ((TextOverlay) unit.clip).effect.resourceName);
    }

    @Test
    public void aTitleIsRefusedWithoutHalfASecondFreeAtThePlayheadOrAsASecondIntro() {
        movePlayhead(4_000_000L);
        pick(1);
        // After the first title covers 4–9 s, 6 s lands inside it and 9.7 s leaves only 0.3 s
        // before the video ends. Both fall short of the half second a title needs.
        for (long playhead : new long[]{6_000_000L, 9_700_000L}) { // inside that title; 0.3 s before the end
            movePlayhead(playhead);
            pick(1);
            assertEquals(App.formatResString(R.string.panel_ti_title_effect_unavailable_position, "Default"), ShadowToast.getTextOfLatestToast());
        }
        // Both refusals left track 1 with its single title.
        assertEquals(1, editor.getProject().getClipCount(1));

        // An intro goes first and moves the video and the other titles behind it; a second one is refused.
        pick(0);
        // The intro takes the first 5 s. The video on track 0 now begins at 5 s, and the earlier
        // title moves from 4 s to 9 s and becomes index 1 behind the intro.
        assertEquals(5_000_000L, editor.getProject().getClip(0, 0).beginUs);
        assertEquals(9_000_000L, editor.getProject().getClip(1, 1).beginUs, 50_000);
        pick(0);
        // The refusal comes as a toast, and the title count stays at two.
        assertEquals("The movie already has a Intro title.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, editor.getProject().getClipCount(1));
    }

    /**
     * The title's box takes a tap on its content. (Robolectric's legacy text measure makes the box
     * smaller than its corner handles, which would take a real tap.)
     */
    private ResizableView.ActionListener titleBox() {
        // Reads the private field named "listener" by reflection, so renaming that field breaks
        // this lookup only at run time.
        return ReflectionHelpers.getField(editor.findViewById(R.id.resizeable_title_view), "listener");
    }

    private View dialogView(Class<?> type) {
        // Finds a dialog by a tag equal to its class name. The cast and getView fail if no dialog
        // with that tag is showing.
        return ((DialogFragment) editor.getFragmentManager().findFragmentByTag(type.getName())).getView();
    }

    private TitleText builtTitle() {
        // Builds the sequence, splits the main and overlay timelines into segments, and returns
        // the first TitleText among the first segment's cuts. It returns null if that segment
        // holds none.
        Movie movie = editor.getProject().buildSequence();
        for (Cut cut : SegmentBuilder.getAllCuts(SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline, movie.overlayTimeline)).get(0)))
            if (cut.getMedia() instanceof TitleText) return (TitleText) cut.getMedia();
        return null;
    }

    @Test
    public void leavingThePanelHidesTheTitlesBoxWhichTapsOnThePreviewThenLeaveHidden() {
        pick(1);
        View box = editor.findViewById(R.id.resizeable_title_view);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Backing out leaves the title panel, which hides the box.
        editor.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, box.getVisibility());
        // Taps down the middle of the preview, where the title stands.
        View movie = editor.findViewById(R.id.editorMovieView);
        // Taps every 10 pixels down the preview's centre column and checks after each one, so no
        // single tap may bring the box back.
        for (int y = 0; y < movie.getHeight(); y += 10) {
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                movie.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, movie.getWidth() / 2f, y, 0));
            }
            idle();
            assertEquals(View.INVISIBLE, box.getVisibility());
        }
    }

    @Test
    public void editingTheTextDurationAndStyleChangesTheTitleOfTheBuiltMovie() {
        movePlayhead(4_000_000L);
        pick(1);
        titleBox().onContentTapped();
        idle();
        View input = dialogView(TitleTextInputDialog.class);
        ((EditText) input.findViewById(R.id.titleControllerInputText)).setText("Hello");
        SeekBar duration = input.findViewById(R.id.titleControllerDurationSeekBar);
        // Starting at 4 s, the slider's maximum would run past the 10-second video. The assertions
        // below show it is capped at the video's end.
        duration.setProgress(duration.getMax());
        input.findViewById(R.id.titleControllerTextStyle).performClick();
        idle();
        View style = dialogView(TitleTextEditDialog.class);
        // Bold is toggled in the style dialog opened from the input dialog. Dismissing that dialog
        // and then applying commits both dialogs' edits before the project is read.
        style.findViewById(R.id.checkbox_bold).performClick();
        ((DialogFragment) editor.getFragmentManager().findFragmentByTag(TitleTextEditDialog.class.getName())).dismiss();
        idle();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        idle();

        TimelineClip unit = editor.getProject().getClip(1, 0);
        // The longest the slider gives reaches the end of the video, not past it.
        assertEquals(CLIP_US, unit.endUs, 100_000);
        assertTrue(unit.endUs <= CLIP_US);
        TitleText title = builtTitle();
        assertEquals("Hello", title.getTitle());
        // Bit 0 of fontStyle is the bold flag, matching Typeface.BOLD, which is 1.
        assertEquals(1, ((TextOverlay) unit.clip).fontStyle & 1);
    }

    @Test
    public void aFontDownloadedFromTheServerLandsInTheFontsFolderAndDressesTheTitle() throws Exception {
        File served = new File(App.getInstance().getCacheDir(), "served");
        served.mkdirs();
        // A host font is served under the name the server's font list offers. REPLACE_EXISTING
        // lets the copy overwrite a file already in the cache folder.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(served, "AerojonesNF.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        StandInServer server = new StandInServer(0, served);
        // Points both network domains at this server. The finally block points them back at the
        // shared server so later tests are unaffected.
        NetworkManager.setUriDomain(server.url(), server.url());
        try {
            // Lets pending network work finish, so the font list is loaded before the dialog fills
            // its spinner.
            StartExample.drainNetwork(NetworkManager.getAltInstance());
            pick(1);
            // A tap on the rotate handle opens the style dialog directly.
            titleBox().onRotateHandleTapped();
            idle();
            Spinner fonts = dialogView(TitleTextEditDialog.class).findViewById(R.id.text_edit_dialog_typeface_pick);
            int position = 0;
            while (!"AerojonesNF".equals(((FontManager.FontEntry) fonts.getItemAtPosition(position)).key)) position++;
            // Builds that entry's row straight from the adapter, so the test can touch it without
            // opening the dropdown.
            View row = fonts.getAdapter().getView(position, null, fonts);
            TextView name = row.findViewById(R.id.material_text_item_text);
            // Before the download, the row's name is hidden.
            assertEquals(View.INVISIBLE, name.getVisibility());
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
            }
            File font = new File(Environment.getExternalStorageDirectory(), "ActionDirector/fonts/AerojonesNF.ttf");
            // The download runs off the main thread. waitFor polls for up to 10 s until the name
            // shows, which marks the file as written.
            assertTrue(StartExample.waitFor(() -> name.getVisibility() == View.VISIBLE, 10000));
            // Equal lengths show the whole served file reached the fonts folder.
            assertEquals(new File(served, "AerojonesNF.ttf").length(), font.length());
            assertEquals("AerojonesNF", name.getText().toString());

            fonts.setSelection(position);
            idle();
            ((DialogFragment) editor.getFragmentManager().findFragmentByTag(TitleTextEditDialog.class.getName())).dismiss();
            idle();
            shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
            idle();
            assertEquals(font.getPath(), ((TextOverlay) editor.getProject().getClip(1, 0).clip).fontPath);
            // assertSame checks that the built title uses the very Typeface object the entry
            // holds, not merely an equal one.
            assertSame(((FontManager.FontEntry) fonts.getItemAtPosition(position)).typeface, builtTitle().getTypeface());
        } finally {
            NetworkManager.setUriDomain(StartExample.server().url(), StartExample.server().url());
            server.stop();
        }
    }
}
