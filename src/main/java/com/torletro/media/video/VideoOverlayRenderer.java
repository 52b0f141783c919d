/*
 * Keeps a list of overlay entries, asks each enabled source for a TextOverlay at the current time,
 * and draws the results into an ARGB bitmap the size of the image. Two flags drive the work: dirty
 * means the sources must be asked again (updateOverlays), and frameDirty means the bitmap must be
 * redrawn (getBitmap). getBitmap alternates between two bitmaps, so the bitmap it last returned is
 * not drawn over by the next redraw. State is guarded by lock, and the listener set by its own
 * monitor. setImageSize must be called before getBitmap.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class VideoOverlayRenderer {
    static interface RendererListener {
        void onChanged(VideoOverlayRenderer renderer);
    }


    /**
     * Same object as the overlays list, assigned in the constructor, so package code can
     * synchronize with the renderer.
     */
    final Object lock;

    private final List<OverlayEntry> overlays = new ArrayList<>();
    /**
     * When this is zero, updateOverlays asks no sources and marks the renderer idle.
     */
    private int activeLayers;
    private int imageWidth;
    private int imageHeight;
    private VideoOverlaySource.ReadMode readMode;
    private long timeUs;
    private OverlayStyle style;
    private TextPaint textPaint;

    private volatile boolean dirty;
    private volatile boolean frameDirty = true;

    /**
     * True when no enabled source produced a TextOverlay; drawTo then only clears the canvas.
     */
    private boolean idle = true;
    private final Rect bounds = new Rect();

    private final Bitmap[] bitmaps = new Bitmap[2];
    private final Canvas[] canvases = new Canvas[2];
    /**
     * Only 0 or 1, toggled with XOR after each redraw.
     */
    private byte bufferIndex;

    private Bitmap cachedBitmap;

    final Set<RendererListener> listeners;

    {
        // The identity map makes listeners compare by reference, not by equals.
        listeners = Collections.newSetFromMap(new IdentityHashMap<VideoOverlayRenderer.RendererListener, Boolean>());
    }

    VideoOverlayRenderer() {
        // Must be assigned before setStyle, which synchronizes on lock.
        lock = overlays;
        setStyle(OverlayStyle.DEFAULT);
    }

    final void updateOverlays() {
        if (readMode == null || !dirty) {
            return;
        }

        // The check above has just seen dirty as true, so re-rendering the sources normally also
        // marks the frame for redraw and notifies listeners.
        boolean overlayUpdated = dirty;
        synchronized (lock) {
            boolean noOverlay = true;
            if (activeLayers > 0) {
                noOverlay = true;
                for (final OverlayEntry entry: overlays) {
                    if (!entry.enabled) {
                        continue;
                    }
                    // adapt how to read the frame/overlay
                    VideoOverlaySource.ReadMode finalReadMode = readMode;
                    final VideoOverlaySource source = entry.source;
                    // Fallback for the read mode. If readMode is BY_FRAME and the source supports
                    // BY_TIME and UNSPECIFIED, it is rendered with UNSPECIFIED. If it supports
                    // only BY_TIME, the method throws with dirty still true.
                    if (!source.getSupportedModes().contains(finalReadMode)) {
                        if (source.getSupportedModes().contains(VideoOverlaySource.ReadMode.UNSPECIFIED)) {
                            finalReadMode = VideoOverlaySource.ReadMode.UNSPECIFIED;
                        } else {
                            throw new UnsupportedOperationException("this VideoOverlaySource is incompatible with currently reading mode " + finalReadMode);
                        }
                    }
                    // update this overlay
                    entry.renderState = entry.source.render(timeUs, finalReadMode, entry.renderState);
                    // A null result leaves the entry out of drawTo. The previous state is passed
                    // back in for reuse.
                    if (entry.renderState != null) {
                        noOverlay = false;
                    }
                    // check whether frame should be updated
                    overlayUpdated = overlayUpdated || (entry.renderState != null && entry.renderState.isVisible());
                }
            }

            // True when activeLayers is zero or every enabled source returned null.
            idle = noOverlay;
            dirty = false;
            if (overlayUpdated) {
                frameDirty = true;
            }
        }
        // Listeners are copied under the set's own monitor and called from the copy, so onChanged
        // may call removeListener without breaking the loop.
        if (overlayUpdated && !listeners.isEmpty()) {
            final List<RendererListener> rendererListeners = new ArrayList<>(listeners.size());
            synchronized (listeners) {
                rendererListeners.addAll(listeners);
            }
            for (final RendererListener l: rendererListeners) {
                l.onChanged(this);
            }
        }
    }

    private void updateBounds() {
        // Skipped until a size is set, so a style set earlier takes effect on the first
        // setImageSize().
        if (imageWidth > 0 && imageHeight > 0) {
            // Bounds are the image minus the truncated padding. For 1280x720 with 28 px top and
            // bottom padding, they are (0, 28, 1280, 692).
            bounds.set((int) style.paddingLeft, (int) style.paddingTop, imageWidth - (int) style.paddingRight, imageHeight - (int) style.paddingBottom);
            for (final OverlayEntry entry: overlays) {
                if (entry.source instanceof VideoOverlaySource.GeometryAwareSource) {
                    ((VideoOverlaySource.GeometryAwareSource) entry.source).onBoundsChanged(bounds);
                }
            }
        }
    }

    /**
     * A repeated same size does nothing. A new size drops both bitmaps and the cache, so the next
     * getBitmap allocates at that size, and sets dirty so the sources are asked again.
     */
    final void setImageSize(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("setImageSize(" + width + ", " + height + ") is invalid");
        }
        synchronized (lock) {
            if (imageWidth != width || imageHeight != height) {
                Log.d("VideoOverlayRenderer", "setImageSize " + width + "x" + height);
                imageWidth = width;
                imageHeight = height;
                updateBounds();
                cachedBitmap = null;
                frameDirty = true;
                Arrays.fill(bitmaps, null);
                Arrays.fill(canvases, null);
                dirty = true;
            }
        }
    }

    final Bitmap getBitmap() {
        final Bitmap ret;
        synchronized (lock) {
            if (imageWidth <= 0 || imageHeight <= 0) {
                throw new IllegalStateException("setImageSize() has not been called yet!");
            }
            // Runs under lock and may throw UnsupportedOperationException from a read-mode
            // mismatch.
            updateOverlays();
            if (!frameDirty) {
                // the cached bitmap is still up to date
            } else {
                // Bitmaps are allocated lazily for each slot. After a resize, both slots are
                // allocated again over the next two redraws.
                if (bitmaps[bufferIndex] == null) {
                    assert imageWidth > 0 && imageHeight > 0;
                    assert bitmaps[bufferIndex] == null;
                    bitmaps[bufferIndex] = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Log.d("VideoOverlayRenderer", "allocateBitmap " + bitmaps[bufferIndex].getWidth() + "x" + bitmaps[bufferIndex].getHeight());
                    canvases[bufferIndex] = new Canvas(bitmaps[bufferIndex]);
                }
                drawTo(canvases[bufferIndex], true);
                frameDirty = false;
                cachedBitmap = bitmaps[bufferIndex];
                // After drawing into slot 0 and returning it, the next redraw goes to slot 1.
                bufferIndex ^= 1;
            }
            ret = cachedBitmap;
        }
        return ret;
    }

    /**
     * Clears the whole canvas to transparent, then draws each visible entry clipped to a copy of
     * the bounds. Save and restore keep one overlay's canvas changes from leaking into the next,
     * and clipBounds is shared scratch space for all entries.
     */
    final void drawTo(final Canvas canvas, final boolean visible) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (!idle) {
            final Rect clipBounds = new Rect();
            final TextOverlay.DrawContext context = new TextOverlay.DrawContext();
            context.canvas = canvas;
            context.textPaint = textPaint;
            context.layout = style;
            context.bounds = new Rect(bounds);
            context.visible = visible;
            for (final OverlayEntry entry: overlays) {
                if (!entry.enabled || entry.renderState == null) {
                    continue;
                }
                canvas.save();
                try {
                    canvas.clipRect(context.bounds, Region.Op.REPLACE);
                    entry.renderState.draw(context, clipBounds);
                } finally {
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Copies the style's paint into a new TextPaint and tells geometry-aware sources of the
     * change. It sets only frameDirty, so the existing overlays are redrawn rather than rendered
     * again. When called from the constructor, no size is set yet, so updateBounds does nothing.
     */
    final void setStyle(final OverlayStyle style) {
        synchronized (lock) {
            this.style = style;
            textPaint = new TextPaint(style.paint);
            updateBounds();
            for (final OverlayEntry entry: overlays) {
                if (entry.source instanceof VideoOverlaySource.GeometryAwareSource) {
                    ((VideoOverlaySource.GeometryAwareSource) entry.source).onStyleChanged(this.style);
                }
            }
            frameDirty = true;
        }
    }

    public final void removeListener(final RendererListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * renderState holds the last TextOverlay from the source; it is passed back to render() and
     * drawn by drawTo.
     */
    private static final class OverlayEntry {
        VideoOverlaySource source;
        boolean enabled;
        TextOverlay renderState;
    }
}
