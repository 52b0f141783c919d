/*
 * Splits each media stream into time segments and lists, for each segment, the cut pieces,
 * transition effects and blendings active in it. Every cut start and end, and the ends of every
 * transition with an effect, become boundary points; consecutive sorted points form the segments.
 * Within a segment, groups are visited in stream order. For each group, its track cuts come first,
 * then its transitions, which collect the cut items already gathered and add still-frame virtual
 * cuts for cuts that are not playing, then its blendings. Per-cut effect copies are shared across
 * all segments of one stream through an identity map.
 */
package com.torletro.cesar.timeline;

import android.util.Log;

import com.torletro.cesar.effects.FloatParameter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SegmentBuilder {
    private static final String TAG = SegmentBuilder.class.getName();

    /**
     * All streams are cut against one common end, the latest cut end across them, so each returned
     * list, in stream order, spans from zero to that end; a null stream still gets a one-segment
     * entry.
     */
    public static List<List<Segment>> buildAllSegments(List<MediaStream> streamList) {
        long totalRangeEnd = 0;
        for (MediaStream stream : streamList) {
            long rangeEnd = getMediaStreamRangeEnd(stream);
            if (rangeEnd > totalRangeEnd) {
                totalRangeEnd = rangeEnd;
            }
        }
        // When no cut ends after zero, a fixed end of 100000 is used so the range is not empty.
        if (totalRangeEnd == 0) {
            totalRangeEnd = 100000;
        }
        List<List<Segment>> allStreamSegments = new ArrayList();
        for (MediaStream stream : streamList) {
            allStreamSegments.add(buildSegments(stream, totalRangeEnd));
        }
        return allStreamSegments;
    }

    private static List<Segment> buildSegments(MediaStream stream, long timeRangeEnd) {
        List<Segment> segmentList = new ArrayList();
        // A null stream has nothing to place, so it gets one empty segment over the whole range.
        if (stream == null) {
            segmentList.add(new Segment(0, timeRangeEnd));
            return segmentList;
        }
        // A sorted set keeps the boundaries ordered and drops duplicates. Example: with a range
        // end of 5000, a cut from 1000 to 3000 and a transition from 2500 to 3500 give points 0,
        // 1000, 2500, 3000, 3500 and 5000, which make five segments.
        SortedSet<Long> timePoints = new TreeSet();
        timePoints.add(Long.valueOf(0));
        timePoints.add(Long.valueOf(timeRangeEnd));
        for (Group group : stream.segments) {
            if (!(group == null || group.layer == null)) {
                if (group.layer.track1 != null) {
                    for (Cut cut : group.layer.track1.cutList) {
                        if (cut != null) {
                            addTimePoints(timePoints, cut);
                        }
                    }
                }
                if (group.layer.track2 != null) {
                    for (Cut cut : group.layer.track2.cutList) {
                        if (cut != null) {
                            addTimePoints(timePoints, cut);
                        }
                    }
                }
                // Transitions with no effect add no boundary here, but they can still produce a
                // segment effect with a null effect in any segment they overlap.
                if (group.layer.transitions != null) {
                    for (Transition transition : group.layer.transitions) {
                        if (transition != null && transition.effect != null) {
                            if (!timePoints.contains(Long.valueOf(transition.startTime))) {
                                timePoints.add(Long.valueOf(transition.startTime));
                            }
                            if (!timePoints.contains(Long.valueOf(transition.endTime))) {
                                timePoints.add(Long.valueOf(transition.endTime));
                            }
                        }
                    }
                }
            }
        }
        // Keyed by identity, first by layer effect and then by cut, so each layer effect gets one
        // copy per cut, and that copy is reused in every segment where both overlap.
        Map<Effect, Map<Cut, Effect>> mapInCut = new IdentityHashMap();
        long lastTime = -1;
        for (Long currentTime : timePoints) {
            // The first point only opens the first segment; each later point closes the segment
            // begun at the previous one.
            if (lastTime == -1) {
                lastTime = currentTime.longValue();
            } else {
                Segment segment = new Segment(lastTime, currentTime.longValue());
                segmentList.add(segment);
                List<SegmentItem> itemList = segment.items;
                // All groups append to one item list per segment, so a transition in a later group
                // can also match cut items placed by an earlier group.
                for (Group group : stream.segments) {
                    if (group != null) {
                        // Collects only this group's cuts and transition effects for the blending
                        // step; virtual cuts are not added here.
                        List<SegmentItem> groupSegmentItemList = new ArrayList();
                        if (group.layer != null) {
                            for (Track track : new Track[]{group.layer.track1, group.layer.track2}) {
                                if (track != null) {
                                    for (Cut cut : track.cutList) {
                                        // A cut becomes a segment cut only if it plays inside the
                                        // segment, and that segment cut carries the segment's
                                        // range, not the cut's own range.
                                        if (cut != null && isOverlapping(lastTime, currentTime.longValue(), cut.getTimelineStart(), cut.getTimelineEnd())) {
                                            List<Effect> effectList = null;
                                            // When the layer has an effect list, each cut gets its
                                            // own list, possibly empty; when it has none,
                                            // SegmentCut turns the null into an empty list.
                                            if (group.layer.effects != null) {
                                                effectList = new ArrayList();
                                                for (Effect effect : group.layer.effects) {
                                                    if (effect != null && isOverlapping(lastTime, currentTime.longValue(), effect.timelineStart, effect.timelineEnd)) {
                                                        Map<Cut, Effect> cut2effectMap = mapInCut.get(effect);
                                                        if (cut2effectMap == null) {
                                                            cut2effectMap = new IdentityHashMap();
                                                            mapInCut.put(effect, cut2effectMap);
                                                        }
                                                        Effect inCutEffect = cut2effectMap.get(cut);
                                                        if (inCutEffect == null) {
                                                            // Each cut gets a separate copy, and the audio part
                                                            // is then set to the original's own object, so all
                                                            // cuts share one audio effect.
                                                            inCutEffect = effect.copy();
                                                            cut2effectMap.put(cut, inCutEffect);
                                                            inCutEffect.audioEffect = effect.audioEffect;
                                                        }
                                                        effectList.add(inCutEffect);
                                                    }
                                                }
                                            }
                                            SegmentCut segmentCut = new SegmentCut(cut, lastTime, currentTime.longValue(), effectList);
                                            itemList.add(segmentCut);
                                            groupSegmentItemList.add(segmentCut);
                                        }
                                    }
                                }
                            }
                            if (group.layer.transitions != null) {
                                for (Transition transition : group.layer.transitions) {
                                    // Transitions are tested against the segment by their own
                                    // start and end, so one transition yields a segment effect in
                                    // every segment it overlaps.
                                    if (transition != null && isOverlapping(lastTime, currentTime.longValue(), transition.startTime, transition.endTime)) {
                                        // Collects the segment cuts this transition blends, taken
                                        // in the order of transition.cuts.
                                        List<SegmentItem> transitionItems = new ArrayList();
                                        for (Cut transitionCut : transition.cuts) {
                                            if (transitionCut != null) {
                                                // Adds every item holding this exact cut, so the
                                                // gathered items follow the order of
                                                // transition.cuts.
                                                for (SegmentItem si : itemList) {
                                                    if (si != null && (si instanceof SegmentCut) && ((SegmentCut) si).cut == transitionCut) {
                                                        transitionItems.add(si);
                                                    }
                                                }
                                                // When the cut plays nowhere in this segment, a
                                                // still frame of it stands in so the transition
                                                // keeps that input.
                                                boolean createVirtualCut = true;
                                                Iterator<SegmentItem> it = itemList.iterator();
                                                while (it.hasNext()) {
                                                    SegmentItem item = it.next();
                                                    if ((item instanceof SegmentCut) && ((SegmentCut) item).cut == transitionCut) {
                                                        createVirtualCut = false;
                                                        break;
                                                    }
                                                }
                                                if (createVirtualCut) {
                                                    // The frozen frame is the cut's media start in the
                                                    // first half of the transition and its media end in
                                                    // the second half. Example: a transition from 1000
                                                    // to 3000 has midpoint 2000, so a segment starting
                                                    // at 1000 freezes the media start, and one starting
                                                    // at 2000 or later freezes the media end.
                                                    SegmentCut virtualSegmentCut = new SegmentCut(createVirtualCut(transitionCut, lastTime < (transition.startTime + transition.endTime) / 2 ? transitionCut.getMediaStart() : transitionCut.getMediaEnd(), lastTime, currentTime.longValue()), lastTime, currentTime.longValue(), null);
                                                    transitionItems.add(virtualSegmentCut);
                                                    itemList.add(virtualSegmentCut);
                                                }
                                            }
                                        }
                                        // Only the segment that begins at the transition's start
                                        // uses the transition and its effect as given; every other
                                        // segment works on a copy, so the offset and scale it sets
                                        // below do not change those held by an earlier segment
                                        // effect.
                                        if (transition.startTime != lastTime) {
                                            Transition cloneTransition = new Transition();
                                            cloneTransition.startTime = transition.startTime;
                                            cloneTransition.endTime = transition.endTime;
                                            if (transition.effect != null) {
                                                cloneTransition.effect = transition.effect.copy();
                                            }
                                            cloneTransition.cuts = new ArrayList(transition.cuts);
                                            transition = cloneTransition;
                                        }
                                        // The percentage parameter is remapped so this segment
                                        // covers only its share of the transition. Example: a
                                        // transition from 1000 to 3000 and a segment from 2000 to
                                        // 3000 give a period of 2000, an offset of 0.5 and a scale
                                        // of 1.0 minus 0.5, which is 0.5.
                                        long period = transition.endTime - transition.startTime;
                                        float callOffset = ((float) (lastTime - transition.startTime)) / ((float) period);
                                        float callScale = (((float) (currentTime.longValue() - transition.startTime)) / ((float) period)) - callOffset;
                                        if (transition.effect != null) {
                                            // A parameter found under this name must be a
                                            // FloatParameter or the cast throws; when it is
                                            // absent, nothing is remapped.
                                            FloatParameter fp = (FloatParameter) transition.effect.getParameter("IDS_Tr_Param_Percentage_Name");
                                            if (fp != null) {
                                                fp.offset = callOffset;
                                                fp.scale = callScale;
                                            }
                                        }
                                        // A transition with no effect still yields a segment
                                        // effect whose effect is null, and an empty item list
                                        // leaves that segment effect's default empty list in
                                        // place.
                                        SegmentEffect se = new SegmentEffect(transition.effect, transitionItems);
                                        itemList.add(se);
                                        groupSegmentItemList.add(se);
                                    }
                                }
                            }
                        }
                        if (group.blendingEffects != null) {
                            for (Effect blendingEffect : group.blendingEffects) {
                                if (blendingEffect != null && isOverlapping(lastTime, currentTime.longValue(), blendingEffect.timelineStart, blendingEffect.timelineEnd)) {
                                    List<SegmentItem> blendedItems = new ArrayList();
                                    // A lone item, cut or effect, is blended as it is; with
                                    // several, only the transition effects are blended and plain
                                    // cuts are left out; a group with no items gets no blending.
                                    if (1 == groupSegmentItemList.size()) {
                                        blendedItems.add(groupSegmentItemList.get(0));
                                    } else if (groupSegmentItemList.size() > 1) {
                                        for (SegmentItem item : groupSegmentItemList) {
                                            if (item instanceof SegmentEffect) {
                                                blendedItems.add(item);
                                            }
                                        }
                                    }
                                    if (blendedItems.size() > 0) {
                                        // The blending keeps only the video part of the group
                                        // effect.
                                        SegmentBlending blending = new SegmentBlending(blendingEffect.videoEffect, blendedItems);
                                        itemList.add(blending);
                                    }
                                }
                            }
                        }
                    }
                }
                lastTime = currentTime.longValue();
            }
        }
        return segmentList;
    }

    /**
     * Gathers the cut behind each segment cut, virtual cuts included, in first-seen order,
     * skipping null cuts and cuts already listed.
     */
    public static List<Cut> getAllCuts(List<Segment> segmentList) {
        List<Cut> allCutList = new ArrayList();
        for (Segment segment : segmentList) {
            for (SegmentItem si : segment.items) {
                if (si instanceof SegmentCut) {
                    Cut cut = ((SegmentCut) si).cut;
                    if (!(cut == null || allCutList.contains(cut))) {
                        allCutList.add(cut);
                    }
                }
            }
        }
        return allCutList;
    }

    /**
     * Gathers only virtual cuts; a virtual cut that is already listed is logged as an error and is
     * not added again.
     */
    public static List<VirtualCut> getAllVirtualCuts(List<Segment> segmentList) {
        List<VirtualCut> allCutList = new ArrayList();
        for (Segment segment : segmentList) {
            for (SegmentItem si : segment.items) {
                if (si instanceof SegmentCut) {
                    Cut cut = ((SegmentCut) si).cut;
                    if (cut instanceof VirtualCut) {
                        VirtualCut vc = (VirtualCut) cut;
                        if (allCutList.contains(vc)) {
                            Log.e(TAG, "getAllCutVirtual: it exists duplicate CutVirtual.. " + vc);
                        } else {
                            allCutList.add(vc);
                        }
                    }
                }
            }
        }
        return allCutList;
    }

    private static Cut createVirtualCut(Cut cut, long frameTimeUs, long timeRangeBegin, long timeRangeEnd) {
        VirtualCut cloneCut = new VirtualCut();
        cloneCut.setMedia(cut.getMedia());
        cloneCut.setTimelineStart(timeRangeBegin);
        cloneCut.setTimelineEnd(timeRangeEnd);
        cloneCut.frameTime = frameTimeUs;
        cloneCut.setMediaStart(cut.getMediaStart());
        cloneCut.setMediaEnd(cut.getMediaEnd());
        cloneCut.setDisplayAttributes(cut.getDisplayAttributes());
        cloneCut.setAudioAttributes(cut.getAudioAttributes());
        cloneCut.setParent(cut);
        cloneCut.setColorAttributes(cut.getColorAttributes());
        cloneCut.setPlaybackAttributes(cut.getPlaybackAttributes());
        cloneCut.setRenderAttributes(cut.getRenderAttributes());
        cloneCut.options = cut.options;
        // A virtual cut frozen at the first or last media frame keeps the interpolation fixed at that end
        Cut.Interpolation interpolation = cut.getInterpolation();
        if (interpolation != null) {
            if (frameTimeUs == cut.getMediaStart()) {
                interpolation = new Cut.Interpolation(interpolation.startValue, interpolation.startValue);
            } else if (frameTimeUs == cut.getMediaEnd()) {
                interpolation = new Cut.Interpolation(interpolation.endValue, interpolation.endValue);
            }
        }
        cloneCut.setInterpolation(interpolation);
        cut.addChild(cloneCut);
        // Each cut effect is rebuilt with only its video part copied and its timeline range set to
        // the virtual cut's range; an original with no video part becomes an Effect with no video
        // part.
        if (cut.getEffects() != null) {
            List<Effect> cloneEffects = new ArrayList();
            for (Effect originalEffect : cut.getEffects()) {
                Effect effect = new Effect();
                if (originalEffect.videoEffect != null) {
                    effect.videoEffect = originalEffect.videoEffect.copy();
                }
                effect.timelineStart = timeRangeBegin;
                effect.timelineEnd = timeRangeEnd;
                cloneEffects.add(effect);
            }
            cloneCut.setEffects(cloneEffects);
        }
        return cloneCut;
    }

    /**
     * Half-open check: ranges that only touch do not overlap. Example: 0 to 1000 and 1000 to 2000
     * give 0 < 2000, but 1000 > 1000 is false.
     */
    private static boolean isOverlapping(long rangeStart1, long rangeEnd1, long rangeStart2, long rangeEnd2) {
        return rangeStart1 < rangeEnd2 && rangeEnd1 > rangeStart2;
    }

    /**
     * Adds both ends of the cut's timeline range as boundary points; the cut's media must be
     * non-null.
     */
    private static void addTimePoints(SortedSet<Long> timePointSet, Cut cut) {
        new StringBuilder("addTime: ").append(cut.getMedia().getClass().getSimpleName()).append(" ").append(cut.getTimelineStart());
        timePointSet.add(Long.valueOf(cut.getTimelineStart()));
        new StringBuilder("addTime: ").append(cut.getMedia().getClass().getSimpleName()).append(" ").append(cut.getTimelineEnd());
        timePointSet.add(Long.valueOf(cut.getTimelineEnd()));
    }

    /**
     * Returns the latest timeline end among the stream's track cuts; transitions and effects are
     * not counted, and a null or cut-free stream gives 0.
     */
    private static long getMediaStreamRangeEnd(MediaStream stream) {
        long endTimeUS = 0;
        if (stream == null) {
            return 0;
        }
        for (Group group : stream.segments) {
            if (!(group == null || group.layer == null)) {
                if (group.layer.track1 != null) {
                    for (Cut cut : group.layer.track1.cutList) {
                        if (cut != null) {
                            endTimeUS = Math.max(endTimeUS, cut.getTimelineEnd());
                        }
                    }
                }
                if (group.layer.track2 != null) {
                    for (Cut cut : group.layer.track2.cutList) {
                        if (cut != null) {
                            endTimeUS = Math.max(endTimeUS, cut.getTimelineEnd());
                        }
                    }
                }
            }
        }
        return endTimeUS;
    }
}
