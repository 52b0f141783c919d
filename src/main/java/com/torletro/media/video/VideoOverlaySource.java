package com.torletro.media.video;

import android.graphics.Rect;

import java.util.Set;

/**
 * Supplies text overlays on demand. The renderer falls back to UNSPECIFIED when a source lacks the
 * current read mode.
 */
interface VideoOverlaySource {
    enum ReadMode {
        BY_TIME,
        BY_FRAME,
        /**
         * Used when the source does not depend on the read mode.
         */
        UNSPECIFIED,
    }

    /**
     * The renderer calls these while holding its lock, also when bounds or style change later.
     */
    interface GeometryAwareSource extends VideoOverlaySource {
        /**
         * Called when a new style is set to the overlay source.
         */
        void onStyleChanged(OverlayStyle style);
        /**
         * Called when the output image bounds is changed.
         */
        void onBoundsChanged(Rect bounds);
    }

    /**
     * Reads the overlay at the specified time.
     * @param timeUs the time to read at
     * @param mode how the time is read
     * @param reuse the overlay returned by the previous call
     * @return the overlay at the specified time, or null if unavailable
     */
    TextOverlay render(long timeUs, ReadMode mode, TextOverlay reuse);

    /**
     * @return the supported read modes, used to decide how {@link #render} is called.
     */
    Set<ReadMode> getSupportedModes();
}
