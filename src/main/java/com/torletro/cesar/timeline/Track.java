/*
 * Holds one track's cut list, which stays null until it is assigned.
 */
package com.torletro.cesar.timeline;

import java.util.List;

public final class Track {
    public List<Cut> cutList;

    @Override
    public final String toString() {
        return "Track [mCutList=" + this.cutList + "]";
    }
}
