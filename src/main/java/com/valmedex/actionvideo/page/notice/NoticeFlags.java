package com.valmedex.actionvideo.page.notice;

import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.util.BadgeStore;

/**
 * Reads the flags kept by the badge store.
 */

public final class NoticeFlags {

    /**
     * Every flag key is expected to have an entry; a missing one makes the unboxing throw.
     */
    public static boolean isFlagSet(BadgeStore.FlagKey flagType) {
        NetworkManager net = NetworkManager.getInstance();
        return net.badgeStore.flags.get(flagType).booleanValue();
    }
}
