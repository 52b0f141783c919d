package com.torletro.cesar.renderengine.audio;

import android.util.Log;

import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.FlaggedMeta;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.cesar.timeline.SegmentItem;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds per-cut volume factors for one segment.
 */
final class AudioCutVolumes {
    /**
     * Collect the volume of {@link Cut} objects within specified {@link Segment}
     *
     * @param segment the {@link Segment} to scan
     * @return Return the mapping of {@link Cut} and its audio volume, or null if the segment or its items are missing
     */
    static Map<Cut, Double> collectVolumes(Segment segment) {
        Map<Cut, Double> volumeMap = null;
        // A null return, not an empty map, signals a missing segment or item list.
        if (segment == null) {
            Log.e("AudioComposer", "getAudioRendererObjList: null segment");
        } else {
            List<SegmentItem> segmentItemList = segment.items;
            if (segmentItemList == null) {
                Log.e("AudioComposer", "getAudioRendererObjList: null segmentItemList");
            } else {
                // Keyed by reference, so two equal Cut objects still get separate entries.
                volumeMap = new IdentityHashMap<>();
                for (SegmentItem segItem : segmentItemList) {
                    if (segItem instanceof SegmentCut) {
                        SegmentCut segCut = (SegmentCut) segItem;
                        Cut cut = segCut.cut;
                        if (cut.getMedia() instanceof FlaggedMeta) {
                            // Volume stays at 1 when the segment cut carries no effects.
                            double volume = 1;
                            if (segCut.effects.size() > 0) { // audio effect parameter
                                volume = segCut.effects.get(0).audioEffect.volume;
                                // The cut's own first effect multiplies in only when the segment
                                // cut also has an effect. For example, 0.5 * 0.8 gives 0.4.
                                if (cut.getEffects() != null && cut.getEffects().size() > 0) {
                                    volume *= cut.getEffects().get(0).audioEffect.volume;
                                }
                            }
                            volumeMap.put(cut, volume);
                        } else {
                            // Cuts whose media is not FlaggedMeta get no entry in the map.
                            Log.e("AudioComposer", "getAudioRendererObjList: cut.media is not MediaAudio... " + cut);
                        }
                    }
                }
            }
        }
        return volumeMap;
    }
}
