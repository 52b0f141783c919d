package com.valmedex.actionvideo.libraries;

import com.torletro.cesar.effects.Effect;

/**
 * One entry of the title library: a title effect with the label the panel shows for it.
 */
public final class LibraryItem extends MediaSource {

    public LibraryItem(Effect effect, String label) {
        super(effect, label);
    }
}
