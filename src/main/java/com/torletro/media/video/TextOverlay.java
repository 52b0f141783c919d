package com.torletro.media.video;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;

/**
 * <code>TextOverlay</code> is interface to draw text on bitmap.
 */
interface TextOverlay {
    /**
     * <code>DrawContext</code> contains the properties related to each drawing.
     */
    public final static class DrawContext {
        /**
         * The canvas of underlying bitmap.
         */
        Canvas canvas;
        /**
         * The paint for text drawing.
         */
        TextPaint textPaint;
        /**
         * The measurement of the sub-image area.
         */
        Rect bounds;
        /**
         * Indicate that current frame should draw text or not.
         */
        boolean visible = true;
        /**
         * The overlay layout.
         */
        OverlayStyle layout;
    }

    /**
     * Indicate that there is text to draw on certain frames.
     * @return true return if there is any text to draw
     */
    boolean isVisible();

    /**
     * Draw the text overlay at given position on canvas. The sub-image bounds is given by
     * {@link DrawContext#bounds}, but the underlying bitmap contains the original image size
     * according to video source. If so, the transformed position of text is required by bounds.left
     * and bounds.top.
     * @param ctx the draw context
     * @param position the desired layout position for drawing
     */
    void draw(DrawContext ctx, Rect position);
}
