package com.valmedex.actionvideo.util;

/** Something that gives memory back when the system asks (ComponentCallbacks2 levels). */
public interface LowMemoryAwareComponent {
    void onTrimMemory(int level);
}
