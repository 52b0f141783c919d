package com.valmedex.actionvideo.util;

import android.content.Context;
import android.os.PowerManager;

import com.valmedex.actionvideo.App;

/** Keeps the CPU awake during long work such as producing; every call accepts a null lock. */
public final class WakeLockUtil {

    private WakeLockUtil() {
    }

    /** A partial wake lock that is not reference counted, so repeated acquires need one release. */
    public static PowerManager.WakeLock newWakeLock(String tag) {
        PowerManager pm = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return null;
        }
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "actionvideo:" + tag);
        lock.setReferenceCounted(false);
        return lock;
    }

    public static void acquire(PowerManager.WakeLock lock) {
        if (lock != null && !lock.isHeld()) {
            lock.acquire();
        }
    }

    public static void release(PowerManager.WakeLock lock) {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
