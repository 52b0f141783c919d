/*
 * Supplies text overlay images built by native code for a given playback time. render accepts only
 * BY_TIME mode, reuses the caller's Element or makes a new one, and has native getImage fill it
 * for the time in milliseconds. Changes to bounds and style are passed to native setImageSize and
 * setStyle. Each Element keeps a bitmap matching its image rect and has native code render into it
 * only while mChanged is nonzero. It draws the bitmap offset by the draw bounds, then shrinks
 * those bounds. release frees the native state, and finalize calls it as a fallback.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.torletro.util.NativeLibLoader;

import java.util.EnumSet;
import java.util.Set;

import jni.annotation.UsedByNative;

final class VideoOverlaySourceASS implements VideoOverlaySource.GeometryAwareSource {
    static {
        NativeLibLoader.loadLibraries("av", "clmf_jni");
        init();
    }

    @Override
    public final TextOverlay render(long timeUs, VideoOverlaySource.ReadMode mode, TextOverlay reuse) {
        // Any other mode is rejected. A null mode is rejected too, since EnumSet.contains(null) is
        // false.
        if (!EnumSet.of(VideoOverlaySource.ReadMode.BY_TIME).contains(mode)) {
            throw new IllegalArgumentException();
        }
        Element elem;
        if (reuse != null) {
            // reuse must be an Element from an earlier render call; any other TextOverlay fails
            // the cast.
            elem = (Element) reuse;
        } else {
            elem = new Element();
        }
        // Microseconds are converted to milliseconds, so 2,500,999 µs becomes 2500 ms.
        getImage(elem, timeUs / 1000);
        // This is set after getImage, so a new element is marked changed whatever the native code
        // wrote.
        if (reuse == null) {
            elem.mChanged = 3;
        }
        return elem;
    }

    @Override
    public final Set<VideoOverlaySource.ReadMode> getSupportedModes() {
        return EnumSet.of(VideoOverlaySource.ReadMode.BY_TIME);
    }

    @Override
    public final void onBoundsChanged(Rect bounds) {
        Log.d("VideoOverlaySourceASS", "onSizeChanged " + bounds.width() + "x" + bounds.height());
        setImageSize(bounds.width(), bounds.height());
    }
    
    @Override
    public final void onStyleChanged(OverlayStyle style) {
        // The text size is truncated to int before it reaches native code.
        setStyle((int) style.paint.getTextSize(), style.gravity, style.extraSpacing);
    }

    public final native void release();

    @Override
    protected final void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private static native void init();
    
    /**
     * The last argument receives drawContext.visible from draw.
     */
    private static native void renderImage(Element image, Bitmap canvas, boolean test);
    
    private native void getImage(Element image, long timeMs);
    
    private native void setImageSize(int width, int height);
    
    private native void setStyle(int fontSize, int gravity, double spacing);
    
    @UsedByNative
    private long mNativeContext;        // accessed by native methods

    @UsedByNative
    private static class Element implements TextOverlay {

        @Override
        public final boolean isVisible() {
            // This is nonzero while the image still needs rendering into the bitmap, and draw
            // resets it to 0.
            return mChanged != 0;
        }

        @Override
        public final void draw(TextOverlay.DrawContext drawContext, Rect emptyRect) {
            // Nothing is drawn until native code has set an image.
            if (mNativeImage == 0) {
                return;
            }
            final int imageWidth = mImageRect.width();
            final int imageHeight = mImageRect.height();
            if (imageWidth <= 0 || imageHeight <= 0) {
                return;
            }
            
            // When the size differs, the old bitmap is recycled and replaced. The change flag is
            // set so the new blank bitmap gets rendered into.
            if (    bitmap == null
                    || bitmap.getWidth() != imageWidth
                    || bitmap.getHeight() != imageHeight) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                assert bitmap.hasAlpha();
                mChanged = 3;
            }
            if (isVisible()) {
                renderImage(this, bitmap, drawContext.visible);
                mChanged = 0;
            }
            
            // mImageRect is relative to the bounds. For a rect of (10,400,110,430) and bounds at
            // left 0, top 50, the image lands at (10,450,110,480).
            scratchRect.set(mImageRect);
            scratchRect.offset(drawContext.bounds.left, drawContext.bounds.top);
            drawContext.canvas.drawBitmap(bitmap, null, scratchRect, null);
            
            // An image below the center of the bounds moves the bottom up to its top; otherwise
            // the top moves down to its bottom. Later overlays in the same context then avoid this
            // area, and emptyRect collects every drawn area.
            if (scratchRect.centerY() > drawContext.bounds.centerY()) {
                drawContext.bounds.bottom = scratchRect.top;
            } else {
                drawContext.bounds.top = scratchRect.bottom;
            }
            emptyRect.union(scratchRect);
        }

        @UsedByNative
        private int mChanged = 3;
        @UsedByNative
        private final Rect mImageRect = new Rect();

        private final Rect scratchRect = new Rect();
        @UsedByNative
        private long mNativeImage;      // accessed by native methods
        private Bitmap bitmap;
    }
}
