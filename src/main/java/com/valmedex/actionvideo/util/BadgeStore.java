package com.valmedex.actionvideo.util;

import android.content.Context;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.network.NetworkManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * Badge state for new notices, kept in memory and in the default preferences. Every key of every
 * map has an entry from construction on, loaded from the preferences (false or 0 when never
 * stored), so callers may unbox without a null check.
 */
public final class BadgeStore {
    public static final String TAG = BadgeStore.class.getSimpleName();

    public enum FlagKey {NoticeItem}

    public enum CounterType {Notice}

    public enum NoticeViewType {NoticeView}

    /** Badge flags, e.g. the launcher's new-notice icon. */
    public final Map<FlagKey, Boolean> flags = new EnumMap<FlagKey, Boolean>(FlagKey.class);
    /** How many notice changes arrived since the counter was last reset. */
    public final Map<CounterType, Long> counters = new EnumMap<CounterType, Long>(CounterType.class);
    /** The latest marker the server reported. */
    public final Map<CounterType, Long> latestValues = new EnumMap<CounterType, Long>(CounterType.class);
    /** The value remembered when the user left the notice page. */
    public final Map<NoticeViewType, Long> viewedCounters = new EnumMap<NoticeViewType, Long>(NoticeViewType.class);
    /** Notices with an id above this one show the new icon. */
    public final Map<NoticeViewType, Long> ids = new EnumMap<NoticeViewType, Long>(NoticeViewType.class);

    private final NetworkManager networkManager;

    public BadgeStore(NetworkManager networkManager) {
        this.networkManager = networkManager;
        Context context = App.getAppContext();
        for (FlagKey key : FlagKey.values()) {
            flags.put(key, PreferenceStore.getBoolean(flagPrefKey(key), context));
        }
        for (CounterType type : CounterType.values()) {
            counters.put(type, PreferenceStore.getLong(counterPrefKey(type), context));
            latestValues.put(type, PreferenceStore.getLong(eventPrefKey(type), context));
        }
        for (NoticeViewType type : NoticeViewType.values()) {
            viewedCounters.put(type, PreferenceStore.getLong(viewPrefKey(type), context));
            ids.put(type, 0L);
        }
    }

    public static String flagPrefKey(FlagKey key) {
        return "BADGE_FLAG_" + key.name();
    }

    private static String counterPrefKey(CounterType type) {
        return "BADGE_COUNTER_" + type.name();
    }

    /** Key of the latest server marker. */
    public static String eventPrefKey(CounterType type) {
        return "BADGE_LATEST_" + type.name();
    }

    public static String viewPrefKey(NoticeViewType type) {
        return "BADGE_VIEWED_" + type.name();
    }

    public static CounterType counterTypeOf(NoticeViewType type) {
        return CounterType.Notice;
    }

    /**
     * Sets and stores the counter, then tells the NetworkManager listeners.
     */
    public void updateCounter(CounterType type, long count) {
        counters.put(type, count);
        PreferenceStore.put(counterPrefKey(type), Long.valueOf(count), App.getAppContext());
        networkManager.notifyListeners();
    }
}
