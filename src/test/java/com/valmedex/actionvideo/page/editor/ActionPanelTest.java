package com.valmedex.actionvideo.page.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torletro.service.VideoConverterService;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.editor.audio.ActionPanel;
import com.valmedex.actionvideo.widget.ClipContainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import slow.actionvideo.slowmotion.R;

/** The speed panel, opened from the main panel of the editor on a 10 s clip. */
@RunWith(RobolectricTestRunner.class)
public class ActionPanelTest {
    private EditorActivity editor;
    private View panel;

    @Before
    public void setUp() throws Exception {
        // Robolectric binds a service only to the binder it is given: the converter's own.
        VideoConverterService service = Robolectric.buildService(VideoConverterService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoConverterService.class), service.onBind(null));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "run.mp4");
        Files.write(file.toPath(), new byte[1]);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        video.setLong(MediaFormat.KEY_DURATION, 10000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[0]);
        MediaItem item = MediaItem.createVideoItem(1, file.getPath(), "run.mp4", "video/mp4", 640, 360, 1, 10000000L, 0, 0, "Trip");
        editor = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra("editor.picked_media_item", item)).setup().get();
        tap(editor.findViewById(R.id.mainPanelAxButton));
        panel = editor.getFragmentManager().findFragmentById(R.id.editorPanelContainer).getView();
        tap(panel.findViewById(R.id.actionPanelAddButton));
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A touch on the segment marker from fromX to toX (a tap where both are the same). */
    private static void drag(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0));
        idle();
    }

    private void choose(int group, int index) {
        RadioGroup options = panel.findViewById(group);
        options.check(options.getChildAt(index).getId());
        idle();
    }

    private String timeLabel() {
        return ((TextView) panel.findViewById(R.id.actionPanelTimeLabel)).getText().toString();
    }

    @Test
    public void aSlowMotionSegmentLengthensTheMovieAndThePreviewTimeMapsIntoTheClip() {
        // The strip shows the clip's 10 s over 280 px from x 16: 28 px a second.
        View marker = panel.findViewById(R.id.actionPanelSegmentMarker);
        drag(marker, 15, 16 + 56);
        drag(marker, 297, 16 + 112);
        choose(R.id.actionPanelSpeedGroup, 1);
        // 3 s into the clip is 2 s, then 1 s played at half speed, into the movie.
        drag(marker, 16 + 84, 16 + 84);
        assertEquals("0:04/0:12", timeLabel());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        idle();
        assertEquals(12000000, editor.getDuration(), 1000);
        // The trim panel plays the whole clip, its playhead where the preview stood in the clip.
        tap(editor.findViewById(R.id.mainPanelTrimButton));
        assertEquals(3000000, editor.getPlayheadUs(), 40000);
    }
}
