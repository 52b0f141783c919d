/*
 * Checks the project timeline. It builds a Movie that the engine's SegmentBuilder splits into
 * video and audio segments, with transitions, frozen frames and looped music. It checks how
 * slow-motion parts with easing split a clip. It also saves a project to JSON and loads it back
 * through the effect adapters, and covers an empty file and a music clip of zero length. The clip
 * helper sets each clip's out time from its span on the track, so source length and timeline
 * length agree.
 */
package com.valmedex.actionvideo.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.Movie;
import com.torletro.cesar.timeline.MovieValidator;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentBuilder;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.cesar.timeline.SegmentEffect;
import com.torletro.cesar.timeline.TitleText;
import com.torletro.cesar.timeline.VirtualCut;
import com.valmedex.actionvideo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

/** The project's timeline: the Movie it builds for the engine, and its save and load. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * The label that the transition's progress parameter is registered and read under.
     */
    private static final String PERCENT = "IDS_Tr_Param_Percentage_Name";

    /**
     * Places a clip from beginUs to endUs and sets its out time to the span, e.g. 4000000-8000000
     * gives an outTimeUs of 4000000.
     */
    private static TimelineClip clip(Clip clip, long beginUs, long endUs) {
        TimelineClip unit = new TimelineClip();
        unit.clip = clip;
        unit.beginUs = beginUs;
        unit.endUs = endUs;
        clip.outTimeUs = endUs - beginUs;
        return unit;
    }

    /**
     * A 1280x720 mp4 clip with only its path, type and size set.
     */
    private static MediaClip2 video(String path) {
        MediaClip2 video = new MediaClip2(path);
        video.mimeType = "video/mp4";
        video.width = 1280;
        video.height = 720;
        return video;
    }

    /**
     * Track 0: a from 0 to 4 s, with brightness 30 and a 2 s out transition, then b from 4 to 8 s.
     * Track 1: a title from 0 to 3 s. Track 2: music from 0 to 3 s.
     */
    private static Timeline project(com.torletro.cesar.effects.Effect transition) {
        Timeline timeline = new Timeline();
        MediaClip2 a = video("/sdcard/a.mp4");
        a.colorAdjustment = new Effect(EffectRegistry.getEffect("private_", "ColorAdj"));
        ((IntParameter) a.colorAdjustment.effect.getParameter("IDS_Co_Param_Brightness_Name")).value[0] = 30;
        a.outTransition = new Transition(transition);
        a.outTransition.durationUs = 2000000;
        timeline.insertClip(0, -1, clip(a, 0, 4000000));
        timeline.insertClip(0, -1, clip(video("/sdcard/b.mp4"), 4000000, 8000000));
        TextOverlay title = new TextOverlay(EffectRegistry.getEffect("Title", "Default_with_Fade"));
        title.setText("Hello").setFontPath("__DEFAULT__");
        timeline.insertClip(1, -1, clip(title, 0, 3000000));
        FileClip music = new FileClip();
        music.filePath = "/sdcard/m.mp3";
        music.mimeType = "audio/mpeg";
        timeline.insertClip(2, -1, clip(music, 0, 3000000));
        return timeline;
    }

    @Test
    public void theTimelineBuildsTheMovieThatTheEngineSplitsIntoSegments() {
        com.torletro.cesar.effects.Effect fade = EffectRegistry.getEffect("private_", "Default");
        // A float parameter added under PERCENT, so the segment builder can split the transition's
        // progress between segments.
        FloatParameter percent = new FloatParameter(1, 0, 0);
        percent.setLabel(PERCENT);
        fade.addParameter(percent);
        Timeline timeline = project(fade);
        Movie movie = timeline.buildSequence();
        // The validator must accept the main timeline before it is split.
        assertTrue(MovieValidator.validate(movie.mainTimeline));

        List<List<Segment>> streams = SegmentBuilder.buildAllSegments(Arrays.asList(movie.mainTimeline, movie.overlayTimeline));
        List<Segment> video = streams.get(0);
        // The video splits at 3 s, where the title ends, and at 4 ± 1 s, where the 2 s transition
        // is centred on the cut between a and b.
        long[] bounds = {0, 3000000, 4000000, 5000000, 8000000};
        for (int i = 0; i < video.size(); i++)
            assertEquals(bounds[i] + "-" + bounds[i + 1], video.get(i).startTime + "-" + video.get(i).endTime);
        // Checked after the loop, so a list shorter than the bounds also fails.
        assertEquals(4, video.size());

        // 0-3 s: clip a with its colour adjustment, and the title on track 1.
        Cut a = ((SegmentCut) video.get(0).items.get(0)).cut;
        assertEquals("/sdcard/a.mp4", a.getMedia().getPath());
        assertEquals("ColorAdj", a.getEffects().get(0).videoEffect.resourceName);
        assertEquals(30, ((IntParameter) a.getEffects().get(0).videoEffect.getParameter("IDS_Co_Param_Brightness_Name")).value[0]);
        assertEquals("Hello", ((TitleText) ((SegmentCut) video.get(0).items.get(1)).cut.getMedia()).getTitle());

        // 3-5 s: the transition blends a and b; the clip that isn't playing yet (or any more) is a
        // frozen frame, and each half gets its own share of the transition's progress.
        SegmentEffect first = (SegmentEffect) video.get(1).items.get(2);
        VirtualCut frozenB = (VirtualCut) ((SegmentCut) first.items.get(1)).cut;
        assertEquals("/sdcard/b.mp4", frozenB.getMedia().getPath());
        // During 3-4 s, b has not started, so it is shown frozen at its frame 0.
        assertEquals(0, frozenB.frameTime);
        SegmentEffect second = (SegmentEffect) video.get(2).items.get(2);
        VirtualCut frozenA = (VirtualCut) ((SegmentCut) second.items.get(0)).cut;
        // During 4-5 s, a has ended; its frozen frame is tied to the same-media cut a, at 4000000
        // µs, its last time.
        assertSame(a, frozenA.getParentOfSameMedia());
        assertEquals(4000000, frozenA.frameTime);
        // Each segment gets its own copy of the effect, so each can carry its own progress range.
        assertNotSame(first.effect, second.effect);
        FloatParameter p1 = (FloatParameter) first.effect.getParameter(PERCENT);
        FloatParameter p2 = (FloatParameter) second.effect.getParameter(PERCENT);
        // An offset of 0 with a scale of 0.5 covers progress 0 to 0.5 in the first second, and 0.5
        // with 0.5 covers 0.5 to 1 in the second.
        assertEquals("0.0+0.5 0.5+0.5", p1.offset + "+" + p1.scale + " " + p2.offset + "+" + p2.scale);

        // The sound: both clips' audio, and the music looped over the whole movie at track 2.
        int music = 0;
        long end = 0;
        for (Cut cut : SegmentBuilder.getAllCuts(streams.get(1)))
            if ("/sdcard/m.mp3".equals(cut.getMedia().getPath())) {
                music++;
                end = Math.max(end, cut.getTimelineEnd());
            }
        // 3 s of music over 8 s of movie loops into three cuts, 0-3, 3-6 and 6-8 s, and the last
        // ends at 8000000.
        assertEquals(3, music);
        assertEquals(8000000, end);
        // The loops exist only in the built movie; track 2 still holds its one clip.
        assertEquals(1, timeline.getClipCount(2));
    }

    @Test
    public void aSlowMotionPartSplitsTheClipAndItsEaseStillEndsAtTheSourceEnd() {
        MediaClip2 video = video("/sdcard/v.mp4");
        // A slow part from 1 to 3 s of source at half speed, easing in.
        SpeedSegment slow = new SpeedSegment();
        slow.inTimeUs = 1000000;
        slow.outTimeUs = 3000000;
        slow.speed = 0.5;
        slow.easeIn = true;
        video.addTimeShift(slow);
        Timeline timeline = new Timeline();
        // The helper sets outTimeUs to 0 for a 0-0 span, so the 4 s source length is set on the
        // next line and the end on the timeline comes from getDurationUs.
        TimelineClip unit = clip(video, 0, 0);
        video.outTimeUs = 4000000;
        unit.endUs = video.getDurationUs();
        timeline.insertClip(0, -1, unit);

        List<Cut> cuts = SegmentBuilder.getAllCuts(SegmentBuilder.buildAllSegments(Arrays.asList(timeline.buildSequence().mainTimeline)).get(0));
        // Three cuts: 0-1 s normal, the eased slow part, then source 3-4 s at normal speed.
        assertEquals(3, cuts.size());
        // 1 s of normal speed easing to half speed over 1 s, then 2.5 s at half speed.
        Cut eased = cuts.get(1);
        // The slow part holds 2 s of source over 3.5 s of timeline. Easing from speed 1 to 0.5
        // over 1 s covers 0.75 s of source, and the other 1.25 s at half speed takes 2.5 s.
        assertEquals("1000000-4500000 1000000-3000000", eased.getTimelineStart() + "-" + eased.getTimelineEnd() + " " + eased.getMediaStart() + "-" + eased.getMediaEnd());
        assertEquals(0.5, eased.computeTiming().baseSpeed, 1e-9);
        // One second into the cut: source 1 s plus the 0.75 s eased in is 1750000.
        assertEquals(1750000, eased.computeTiming().positionAt(1000000));
        // At 3.5 s into the cut: 1 + 0.75 + 2.5 × 0.5 = 3 s of source, the end of the slow part.
        assertEquals(3000000, eased.computeTiming().positionAt(3500000));
        // The last cut starts at 4.5 s and plays 1 s of source at normal speed, ending at 5.5 s.
        assertEquals(5500000, cuts.get(2).getTimelineEnd());
    }

    @Test
    public void theProjectSavesAndLoadsThroughTheEffectAdapters() throws Exception {
        // b gets an out transition and a 0-length clip follows it, so the check at 846 shows that
        // loading drops the empty clip and the transition into it.
        Timeline saved = project(EffectRegistry.getEffect("private_", "Default"));
        // A clip of no length is dropped on load; the clip before it then ends with no transition.
        TimelineClip empty = clip(video("/sdcard/empty.mp4"), 8000000, 8000000);
        ((MediaClip2) saved.getClip(0, 1).clip).outTransition = new Transition(EffectRegistry.getEffect("private_", "Default"));
        saved.insertClip(0, -1, empty);
        File file = new File(App.getInstance().getCacheDir(), "project.json");
        try (FileWriter out = new FileWriter(file)) {
            out.write(saved.toJson());
        }

        Timeline loaded = new Timeline();
        loaded.load(file);
        // Only a and b remain; the 8000000-8000000 clip was dropped.
        assertEquals(2, loaded.getClipCount(0));
        MediaClip2 a = (MediaClip2) loaded.getClip(0, 0).clip;
        assertEquals("/sdcard/a.mp4", a.filePath);
        assertEquals(30, ((IntParameter) a.colorAdjustment.effect.getParameter("IDS_Co_Param_Brightness_Name")).value[0]);
        assertEquals("Default", a.outTransition.effect.resourceName);
        // The transition's effect and its 2 s duration are loaded back.
        assertEquals(2000000, a.outTransition.durationUs);
        assertNull(((MediaClip2) loaded.getClip(0, 1).clip).outTransition);
        TextOverlay title = (TextOverlay) loaded.getClip(1, 0).clip;
        assertEquals("Hello", title.text);
        // The title's text and effect are restored through the effect adapters.
        assertEquals("Default_with_Fade", title.effect.resourceName);
        assertEquals("/sdcard/m.mp3", ((FileClip) loaded.getClip(2, 0).clip).filePath);
    }

    @Test
    public void anEmptyProjectFileLeavesTheTimelineUsable() throws Exception {
        // createTempFile leaves a 0-byte file, so load reads nothing.
        File file = File.createTempFile("project", ".json", App.getInstance().getCacheDir());
        Timeline loaded = new Timeline();
        loaded.load(file);
        // Loading an empty file leaves the timeline with no clips rather than failing.
        assertEquals(0, loaded.getClipCount(0));
    }

    /**
     * The timeout makes this test fail rather than hang if buildSequence doesn't return.
     */
    @Test(timeout = 10000)
    public void aMusicClipOfNoLengthIsNotLoopedAndStaysTheOnlyClipOfItsTrack() {
        Timeline timeline = new Timeline();
        timeline.insertClip(0, -1, clip(video("/sdcard/a.mp4"), 0, 4000000));
        FileClip music = new FileClip();
        music.filePath = "/sdcard/m.mp3";
        music.mimeType = "audio/mpeg";
        // Music of 0 length on track 2, under a 4 s video.
        timeline.insertClip(2, -1, clip(music, 0, 0));
        timeline.buildSequence();
        // Building the sequence adds no clips to the music track.
        assertEquals(1, timeline.getClipCount(2));
    }
}
