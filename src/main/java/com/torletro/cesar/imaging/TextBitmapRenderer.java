/*
 * Renders text into ARGB bitmaps the size of the given bounds, at least 1x1, and builds drop
 * shadows from such bitmaps. renderText fills glyphs with a solid color, a two-color linear
 * gradient or a four-corner gradient; renderOutlinedText strokes a border with the same fill
 * options and composites a text bitmap from renderText over it; applyShadow tints, optionally
 * smears and blurs a source bitmap and reports where it sits. Glyphs are drawn with their origin
 * moved by -bounds.left and -bounds.top, so the top-left of bounds lands on pixel (0, 0) and
 * bitmaps built from the same bounds line up.
 */
package com.torletro.cesar.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.torletro.cesar.timeline.TitleText.ColorFill;

public class TextBitmapRenderer {

    private static final String TAG = TextBitmapRenderer.class.getSimpleName();

    /**
     * textBitMap is drawn at (0, 0) unscaled, so it should come from renderText with the same
     * bounds. The border layer exists only when borderFill.alpha and borderWidth are both
     * positive; otherwise the result is the text alone at colorFill.alpha.
     */
    public static Bitmap renderOutlinedText(String text, Typeface typeface, int textSize, int borderWidth, int fontStyle, Paint.Align textAlign, Rect bounds, int baseline, ColorFill colorFill, ColorFill borderFill, Bitmap textBitMap) {
        Bitmap outlinedTextBitmap = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas outlineTextCanvas = new Canvas(outlinedTextBitmap);
        Paint mainPaint = new Paint();
        Bitmap borderBitmap = null;
        if (borderFill.alpha > 0 && borderWidth > 0) {
            // Turn text starting coordinate from (rect.left, rect.top) to (0, 0)
            TextPaint paint = TextMeasure.createPaint(typeface, textSize, borderWidth, fontStyle);
            paint.setTextAlign(textAlign);
            borderBitmap = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(borderBitmap);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND); // set the join to round you want
            paint.setStrokeMiter(borderWidth); // set miter want
            paint.setStrokeWidth(borderWidth); // set stroke width
            // colorNum 1 sets a solid color, 2 a linear gradient spanning the bitmap, and 4 draws
            // white glyphs that are recolored after drawing; any other value keeps the color
            // createPaint set.
            if (borderFill.colorNum == 1) {
                paint.setColor(borderFill.startColor);
            } else if (borderFill.colorNum == 2) {
                paint.setShader(createGradient(-bounds.left, -bounds.top, -bounds.left + bounds.width(), -bounds.top + bounds.height(),
                                               borderFill.startColor, borderFill.endColor, borderFill.gradType));
            } else if (borderFill.colorNum == 4) {
                paint.setColor(Color.WHITE);
            }
            canvas.drawText(text, -bounds.left, -bounds.top + baseline, paint);
            paint.setShader(null);
            if (borderFill.colorNum == 4) {
                // SRC_IN keeps the stroke's coverage from the destination and takes color from the
                // four-corner gradient bitmap, whose corners are startColor, endColor, spanX and
                // spanY in that order.
                int[] crossColor = {borderFill.startColor, borderFill.endColor, borderFill.spanX, borderFill.spanY};
                Bitmap gradient = createColorGradientBitmap(bounds.width(), bounds.height(), crossColor);
                Paint temp = new Paint();
                PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                temp.setXfermode(xfermode);
                canvas.drawBitmap(gradient, 0, 0, temp);
            }
        }
        // Draw border if border size is valid
        if (borderBitmap != null) {
            // The same mainPaint is reused for every layer, so its alpha is set before each draw.
            mainPaint.setAlpha(borderFill.alpha);
            outlineTextCanvas.drawBitmap(borderBitmap, 0, 0, mainPaint);
            // check alpha of graphicColor for erasing redundant border
            if (255 != colorFill.alpha) {
                // DST_OUT removes border pixels in proportion to the text bitmap's alpha, so the
                // inner half of the stroke does not show through a translucent fill; an opaque
                // fill covers it anyway, which is why this step is skipped at 255.
                mainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                outlineTextCanvas.drawBitmap(textBitMap, 0, 0, mainPaint);
                mainPaint.setXfermode(null);
            }
        }
        // Draw text
        if (colorFill.alpha > 0) {
            mainPaint.setAlpha(colorFill.alpha);
            outlineTextCanvas.drawBitmap(textBitMap, 0, 0, mainPaint);
        }
        return outlinedTextBitmap;
    }

    /**
     * Uses the same colorNum rules as the border in renderOutlinedText, but with FILL style and 1
     * as createPaint's width argument, and returns a bitmap the size of bounds.
     */
    public static Bitmap renderText(String text, Typeface typeface, int textSize, int fontStyle, Paint.Align textAlign, Rect bounds, int baseline, ColorFill colorFill) {
        // Turn text starting coordinate from (rect.left, rect.top) to (0, 0)
        TextPaint paint = TextMeasure.createPaint(typeface, textSize, 1, fontStyle);
        paint.setTextAlign(textAlign);
        Bitmap textBitmap = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        paint.setStyle(Paint.Style.FILL);
        if (colorFill.colorNum == 1) {
            paint.setColor(colorFill.startColor);
        } else if (colorFill.colorNum == 2) {
            paint.setShader(createGradient(-bounds.left, -bounds.top, -bounds.left + bounds.width(), -bounds.top + bounds.height(),
                                           colorFill.startColor, colorFill.endColor, colorFill.gradType));
        } else if (colorFill.colorNum == 4) {
            paint.setColor(Color.WHITE);
        }
        canvas.drawText(text, -bounds.left, -bounds.top + baseline, paint);
        //Fill the gradient with the color bitmap
        if (colorFill.colorNum == 4) {
            int[] crossColor = {colorFill.startColor, colorFill.endColor, colorFill.spanX, colorFill.spanY};
            Bitmap gradient = createColorGradientBitmap(bounds.width(), bounds.height(), crossColor);
            Paint temp = new Paint();
            PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            temp.setXfermode(xfermode);
            canvas.drawBitmap(gradient, 0, 0, temp);
        }

        return textBitmap;
    }

    /**
     * Draws shadowSource into a bitmap large enough for the offset and blur, replaces its color
     * with shadowColor at shadowAlpha, blurs it when blurRadius is positive, and returns the
     * bitmap with where its origin sits relative to base.
     */
    public static ShadowResult applyShadow(Bitmap shadowSource, Bitmap base, int shadowColor, int shadowDistance, int shadowAngle,
                                           int blurRadius, boolean isMotionAlpha, int shadowAlpha) {
        int[] dXdY = directionOffsets(shadowDistance, shadowAngle);
        int dx = dXdY[0];
        int dy = dXdY[1];
        // Adjust size of shadow Bitmap
        int width = base.getWidth() + Math.abs(dx) + blurRadius;
        int height = base.getHeight() + Math.abs(dy) + blurRadius;
        // Prevent negative offsets of adjusted bitmap
        int xOffset = -Math.min(dx, 0);
        int yOffset = -Math.min(dy, 0);
        Bitmap shadow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas shadowCanvas = new Canvas(shadow);
        Paint paint = new Paint();
        if (isMotionAlpha) {
            // The smear repeats the source at each step from the full offset toward zero, moving
            // each nonzero axis one pixel per copy. With dx 4 and dy -4 it draws at (4, -4), (3,
            // -3), (2, -2) and (1, -1) before the offsets are added, never at the base position
            // itself.
            int iteration = Math.max(Math.abs(dx), Math.abs(dy));
            int dirX = Integer.signum(dx) * -1;
            int dirY = Integer.signum(dy) * -1;
            for (int i = 0; i < iteration; ++i) {
                shadowCanvas.drawBitmap(shadowSource, dx + xOffset, dy + yOffset, paint);
                dx = dx + dirX;
                dy = dy + dirY;
            }
        } else {
            shadowCanvas.drawBitmap(shadowSource, dx + xOffset, dy + yOffset, paint);
        }
        // Keeps the RGB of shadowColor and replaces its alpha byte, so 0xFF336699 with shadowAlpha
        // 128 becomes 0x80336699.
        shadowColor = (0xFFFFFF & shadowColor) | (shadowAlpha << 24);
        // SRC_IN paints shadowColor only where something was drawn, scaled by that pixel's
        // coverage, so the shape stays and its colors are discarded.
        shadowCanvas.drawColor(shadowColor, PorterDuff.Mode.SRC_IN);
        if (blurRadius > 0) {
            // Blur the bitmap after generating entire shadow
            stackBlur(shadow, blurRadius);
        }

        // The offsets are zero or negative: with dx -10 the shadow bitmap's origin is 10 pixels
        // left of the base's origin.
        return new ShadowResult(-xOffset, -yOffset, shadow);
    }

    /**
     * Offsets for the shadow.
     *
     * @param distance the shadow offset in pixels
     * @param direction the shadow's direction: 0 up, 1 down, 2 left, 3 right,
     * 4 up-left, 5 up-right, 6 down-left, 7 down-right
     * @return array with x, y offsets
     */
    public static int[] directionOffsets(int distance, int direction) {
        if (direction == 0) { // name="up"
            return new int[] { 0, -distance };
        } else if (direction == 1) { // name="down"
            return new int[] { 0, distance };
        } else if (direction == 2) { // name="left"
            return new int[] { -distance, 0 };
        } else if (direction == 3) { // name="right"
            return new int[] { distance, 0 };
        } else if (direction == 4) { // name="up_left"
            return new int[] { -distance, -distance };
        } else if (direction == 5) { // name="up_right"
            return new int[] { distance, -distance };
        } else if (direction == 6) { // name="down_left"
            return new int[] { -distance, distance };
        } else if (direction == 7) { // name="down_right"
            return new int[] { distance, distance };
        } else {
            // Any direction outside 0 to 7 yields no offset. Diagonals move the full distance on
            // both axes.
            return new int[] { 0, 0 };
        }
    }

    /**
     * Maps gradType 0 to 7 onto a line whose start color sits at the bottom, top, right, left,
     * bottom-right, bottom-left, top-right or top-left respectively and ends at the opposite edge
     * or corner; CLAMP holds the end colors past the line, and any other gradType returns null,
     * leaving the paint without a shader.
     */
    private static Shader createGradient(float left, float top, float right, float bottom, int startColor, int endColor, int gradType) {
        Shader shader = null;
        if (gradType == 0) { shader = new LinearGradient(left, bottom, left, top, startColor, endColor, Shader.TileMode.CLAMP); } else if (gradType == 1) { shader = new LinearGradient(left, top, left, bottom, startColor, endColor, Shader.TileMode.CLAMP); } else if (gradType == 2) { shader = new LinearGradient(right, top, left, top, startColor, endColor, Shader.TileMode.CLAMP); } else if (gradType == 3) { shader = new LinearGradient(left, top, right, top, startColor, endColor, Shader.TileMode.CLAMP); } else if (gradType == 4) { shader = new LinearGradient(right, bottom, left, top, startColor, endColor, Shader.TileMode.CLAMP); } else if (gradType == 5) { shader = new LinearGradient(left, bottom, right, top, startColor, endColor, Shader.TileMode.CLAMP); } else if (gradType == 6) { shader = new LinearGradient(right, top, left, bottom, startColor, endColor, Shader.TileMode.CLAMP); } else if (gradType == 7) { shader = new LinearGradient(left, top, right, bottom, startColor, endColor, Shader.TileMode.CLAMP); }
        return shader;
    }

    /**
     * Colors every pixel by bilinear interpolation of four corner colors, in order top-left,
     * top-right, bottom-left, bottom-right, per RGB channel with alpha fixed at 255.
     */
    private static Bitmap createColorGradientBitmap(int width, int height, int[] color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // u and v run from 0 up to (size-1)/size and never reach 1, so the right and
                // bottom corner colors are approached but not fully reached; for width 4, column 2
                // gives u = 0.5 and on row 0 mixes the first two colors equally.
                double x = (double) i / width;
                double y = (double) j / height;
                // Bilinear interpolation in unit space, value = c0(1-u)(1-v) + c1 u (1-v) + c2 (1-u) v + c3 uv, where uv is within 0~1
                int red = bilerp(Color.red(color[0]),   Color.red(color[1]),   Color.red(color[2]),   Color.red(color[3]),   x, y);
                int grn = bilerp(Color.green(color[0]), Color.green(color[1]), Color.green(color[2]), Color.green(color[3]), x, y);
                int blu = bilerp(Color.blue(color[0]),  Color.blue(color[1]),  Color.blue(color[2]),  Color.blue(color[3]),  x, y);
                bitmap.setPixel(i, j, Color.argb(255, red, grn, blu));
            }
        }
        return bitmap;
    }

    private static int bilerp(int c0, int c1, int c2, int c3, double u, double v) {
        return (int) (c0 * (1 - u) * (1 - v) + c1 * u * (1 - v) + c2 * (1 - u) * v + c3 * u * v);
    }

    public final static class ShadowResult {
        public final int offsetX;
        public final int offsetY;
        public final Bitmap bitmap;

        ShadowResult(int x, int y, Bitmap bmp) {
            this.offsetX = x;
            this.offsetY = y;
            this.bitmap = bmp;
        }
    }


    /**
     * Blurs the bitmap in place with a stack blur: a horizontal pass then a vertical pass, each a
     * moving weighted sum over 2*radius+1 pixels whose weights rise linearly to the center.
     * Channels are premultiplied by alpha when read and divided back when written, edges repeat
     * the nearest pixel, and a non-positive radius returns null without touching the bitmap.
     */
    private static Bitmap stackBlur(Bitmap sentBitmap, int radius) {
        if (radius <= 0)
            return null;

        Bitmap bitmap = sentBitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        int div = radius + radius + 1;

        int r[] = new int[wh];
        int g[] = new int[wh];
        int b[] = new int[wh];
        int a[] = new int[wh];
        int rsum, gsum, bsum, asum, x, y, i, p, yp, yi, yw;
        int vmin[] = new int[Math.max(w, h)];

        // divsum is the total weight of one window; with radius 2 the weights are 1, 2, 3, 2, 1,
        // div is 5, and divsum is 3 * 3 = 9.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        // dv turns a weighted sum into an average by lookup; a sum never exceeds 255 * divsum,
        // which is below the table's length.
        int dv[] = new int[256 * divsum];
        for (i = 0; i < 256 * divsum; i++) {
            dv[i] = (i / divsum);
        }

        yw = yi = 0;

        int[][] stack = new int[div][4];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int r1 = radius + 1;
        int routsum, goutsum, boutsum, aoutsum;
        int rinsum, ginsum, binsum, ainsum;

        for (y = 0; y < h; y++) {
            rinsum = ginsum = binsum = ainsum = routsum = goutsum = boutsum = aoutsum = rsum = gsum = bsum = asum = 0;
            // Primes the window for each row centered on column 0; indices are clamped to 0..wm,
            // so pixels left of the row repeat the first one.
            for (i = -radius; i <= radius; i++) {
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                sir[3] = (p & 0xff000000) >>> 24;
                sir[0] = sir[0] * sir[3] / 255;
                sir[1] = sir[1] * sir[3] / 255;
                sir[2] = sir[2] * sir[3] / 255;

                rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                asum += sir[3] * rbs;
                // insum holds the entries right of center and outsum the center and those left of
                // it; each step moves the new center from one to the other and shifts sum by the
                // difference.
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    ainsum += sir[3];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    aoutsum += sir[3];
                }
            }
            stackpointer = radius;

            for (x = 0; x < w; x++) {

                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                a[yi] = dv[asum];

                // Sliding one pixel right: the left half's weight drops, the oldest entry leaves,
                // the next pixel to the right takes the slot it freed, and its value is added to
                // the right half.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                asum -= aoutsum;

                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                aoutsum -= sir[3];

                // vmin is computed on the first row and reused for all rows, clamping the incoming
                // column to the last one.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                p = pix[yw + vmin[x]];

                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                sir[3] = (p & 0xff000000) >>> 24;
                sir[0] = sir[0] * sir[3] / 255;
                sir[1] = sir[1] * sir[3] / 255;
                sir[2] = sir[2] * sir[3] / 255;

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                ainsum += sir[3];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                asum += ainsum;

                stackpointer = (stackpointer + 1) % div;
                sir = stack[(stackpointer) % div];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                aoutsum += sir[3];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                ainsum -= sir[3];

                yi++;
            }
            yw += w;
        }
        for (x = 0; x < w; x++) {
            rinsum = ginsum = binsum = ainsum = routsum = goutsum = boutsum = aoutsum = rsum = gsum = bsum = asum = 0;
            // yp starts radius rows above the top, and Math.max(0, yp) maps those rows to row 0.
            yp = -radius * w;
            for (i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;

                sir = stack[i + radius];

                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                sir[3] = a[yi];

                rbs = r1 - Math.abs(i);

                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;
                asum += a[yi] * rbs;

                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    ainsum += sir[3];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    aoutsum += sir[3];
                }
                // Stops advancing once i reaches hm, so for short bitmaps the window reuses the
                // last row instead of reading past the bottom.
                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;
            for (y = 0; y < h; y++) {
                // Divides the premultiplied channels back by alpha to rebuild a straight ARGB
                // pixel; a zero averaged alpha gives a fully transparent pixel.
                if (dv[asum] > 0) {
                    pix[yi] = (dv[asum] << 24) | (dv[rsum] * 0xff / dv[asum] << 16) | (dv[gsum] * 0xff / dv[asum] << 8) | (dv[bsum] * 0xff / dv[asum]);
                } else {
                    pix[yi] = 0;
                }

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                asum -= aoutsum;

                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                aoutsum -= sir[3];

                if (x == 0) {
                    // vmin is reused here as the row offset of the incoming pixel, computed for
                    // the first column and clamped to the last row.
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];

                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                sir[3] = a[p];

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                ainsum += sir[3];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                asum += ainsum;

                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                aoutsum += sir[3];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                ainsum -= sir[3];

                yi += w;
            }
        }
        // The pixels go back into the same bitmap, and applyShadow relies on that rather than on
        // the return value.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return (bitmap);
    }

}
