package com.valmedex.actionvideo.page.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.editor.audio.TitlePanel;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import slow.actionvideo.slowmotion.R;

/** The editor's title panel: titles placed on track 1 from its library, then edited. */
@RunWith(RobolectricTestRunner.class)
public class TitlePanelTest {
    private static final long CLIP_US = 10_000_000L;
    private EditorActivity editor;
    private TitlePanel panel;

    @Before
    public void openTitlePanel() throws Exception {
        org.robolectric.RuntimeEnvironment.setQualifiers("w1000dp-h700dp");
        File clip = new File(App.getInstance().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[100]);
        }
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        video.setLong(MediaFormat.KEY_DURATION, CLIP_US);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), video, new byte[0]);
        MediaItem item = MediaItem.createVideoItem(1, clip.getPath(), "clip.mp4", "video/mp4", 1280, 720, 100, CLIP_US, 0, 0, "Camera");
        Intent intent = new Intent(App.getAppContext(), EditorActivity.class).putExtra("editor.picked_media_item", item);
        editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        idle();
        panel = (TitlePanel) editor.getFragmentManager().findFragmentById(R.id.editorPanelContainer);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the panel's playhead to the time, as a finger on the clip strip does. */
    private void movePlayhead(long us) {
        View strip = editor.findViewById(R.id.panelClipArea);
        float x = strip.getPaddingStart() + (float) us / CLIP_US * (App.getScreenWidth() - strip.getPaddingStart() - strip.getPaddingEnd());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
            strip.dispatchTouchEvent(event);
        }
        idle();
    }

    /** Taps the library card: 0 intro, 1 normal, 2 outro, 3 credits. */
    private void pick(int card) {
        RecyclerView library = editor.findViewById(R.id.titleLibraryRecyclerView);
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
        assertEquals(4_000_000L, unit.beginUs, 50_000);
        assertEquals(5_000_000L, unit.endUs - unit.beginUs);
        assertEquals("Default_with_Fade", ((TextOverlay) unit.clip).effect.resourceName);
    }
}
