/*
 * Checks that every cut named by a layer's transitions is held by one of that layer's two tracks,
 * logging the first cut that is not and returning false.
 */
package com.torletro.cesar.timeline;

import android.util.Log;

public final class MovieValidator {
    /**
     * A null stream only logs a warning and counts as valid, as does a stream whose layers have no
     * transitions; groups without a layer are skipped.
     */
    public static boolean validate(MediaStream mediaStream) {
        if (mediaStream == null) {
            Log.w("MovieValidator", "validate: stream == null");
            return true;
        }
        for (Group group : mediaStream.segments) {
            Layer layer = group.layer;
            if (layer != null) {
                Track[] trackArr = new Track[]{layer.track1, layer.track2};
                if (layer.transitions != null) {
                    for (Transition transition : layer.transitions) {
                        for (Cut cut : transition.cuts) {
                            // Every cut of a transition must belong to one of the layer's tracks
                            if (!isCutInTrack(cut, layer.track1) && !isCutInTrack(cut, layer.track2)) {
                                Log.e("MovieValidator", "[" + cut.getMedia().getPath() + "] ERROR: cut is not in track1 or track2");
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Matches by reference, not by equality, so an equal but separate cut object counts as missing
     * from the track.
     */
    private static boolean isCutInTrack(Cut cut, Track track) {
        for (Cut same : track.cutList) {
            if (cut == same) {
                return true;
            }
        }
        return false;
    }
}
