/*
 * Builds a five-second 1280x720 movie with a text overlay made from a named title effect, takes
 * the TitleText from the first segment's cuts and samples getCharLayout at points of progress to
 * check how the effect moves and fades characters. The title helper runs timeline building,
 * segment building and layout in that order. The assertions read index 1 of the returned array as
 * the vertical position and index 5 as the opacity.
 */
package com.torletro.cesar.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.loader.EffectRegistry;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A title's characters along the paths of its effect, placed by the native path library. */
@RunWith(RobolectricTestRunner.class)
public class TitleTextPathTest {
    /** The title of the movie built from a video with this title over it, laid out as the renderer does. */
    private static TitleText title(String effect) {
        Timeline timeline = new Timeline();
        MediaClip2 video = new MediaClip2("/sdcard/v.mp4");
        video.mimeType = "video/mp4";
        video.width = 1280;
        video.height = 720;
        video.outTimeUs = 5000000;
        // Track 0 holds the video and track 1 the overlay, and unit makes both run from 0 to 5 s.
        timeline.insertClip(0, -1, unit(video));
        timeline.insertClip(1, -1, unit(new TextOverlay(EffectRegistry.getEffect("Title", effect)).setText("Cast")));
        Movie movie = timeline.buildSequence();
        // Only the first segment is searched; if no cut there carries a TitleText, the helper
        // returns null.
        for (Cut cut : SegmentBuilder.getAllCuts(SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline, movie.overlayTimeline)).get(0)))
            if (cut.getMedia() instanceof TitleText) {
                TitleText title = (TitleText) cut.getMedia();
                // Layout is made at the video's frame size before any getCharLayout call, which is
                // why the assertions can compare positions with 720 and 0.
                title.updateLayout(1280, 720);
                return title;
            }
        return null;
    }

    /**
     * Sets both the slot's end and the clip's out point to 5 s, so the clip fills its slot
     * exactly.
     */
    private static TimelineClip unit(com.valmedex.actionvideo.timeline.Clip clip) {
        TimelineClip unit = new TimelineClip();
        unit.clip = clip;
        unit.endUs = 5000000;
        clip.outTimeUs = 5000000;
        return unit;
    }

    @Test
    public void theCreditsRollUpInThenOutAndTheFadeFadesInLetterByLetter() {
        TitleText credits = title("Ending_Credits_001");
        // Progress 0.5 falls in the still middle part, so its y is the resting place that the
        // other samples are compared with.
        float rest = credits.getCharLayout(0, 0, 0.5f)[1];
        float start = credits.getCharLayout(0, 0, 0f)[1];
        float half = credits.getCharLayout(0, 0, 0.2f)[1];
        // Over the first 40 % from below the frame to its place, then after the last 40 % above it.
        assertTrue(start > 720);
        // At 0.2, halfway through the first 40 %, y must lie midway between start and rest within
        // one pixel: start 800 and rest 360 would need 580.
        assertEquals((start + rest) / 2, half, 1);
        assertEquals(rest, credits.getCharLayout(0, 0, 0.6f)[1], 0);
        assertTrue(credits.getCharLayout(0, 0, 0.8f)[1] < rest);
        assertTrue(credits.getCharLayout(0, 0, 1f)[1] < 0);

        TitleText fade = title("Default_with_Fade");
        float[] first = fade.getCharLayout(0, 0, 0.1f), last = fade.getCharLayout(0, 3, 0.1f);
        // At 0.1, character 0 (the second argument) must be more opaque than character 3, which
        // has not yet faded in.
        assertTrue(first[5] > last[5]);
        assertEquals(255, fade.getCharLayout(0, 3, 0.5f)[5], 0);
    }
}
