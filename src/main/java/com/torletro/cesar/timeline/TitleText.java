/*
 * Holds the settings of a text title (text, font, face and border colours, shadow, placement and
 * rotation) and turns them into bitmaps and per-character animation data. Setters and
 * setProperties only store values, and many of them also drop the glyph cache. updateLayout then
 * fits the font, lays out the text, places it by its alignment, renders one face-and-outline
 * bitmap (plus a shadow) per distinct character, and passes per-character rectangles to two native
 * paths, one for entry and one for exit. render composes a still image of all characters, while
 * getCharLayout asks the native paths where one character sits at a given clip progress.
 * updateLayout must run before render, getCharLayout or getCharCount, and all public methods share
 * one lock on the instance.
 */
package com.torletro.cesar.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.SelectionParameter;
import com.torletro.cesar.imaging.TextBitmapRenderer;
import com.torletro.cesar.imaging.TextMeasure;
import com.torletro.cesar.title.AffineMatrix;
import com.torletro.cesar.title.CharPathInfo;
import com.torletro.cesar.title.TitleManager;
import com.torletro.cesar.title.TitlePath;

import java.util.HashMap;
import java.util.Map;

public class TitleText extends MetaData
{
    /**
     * Glyph layout from the last updateLayout; getCharCount reads it without a null check, so
     * updateLayout must have run before any glyph query.
     */
    private TextMeasure.TextLayoutResult layout;
    /**
     * Two native paths built by updateLayout: index 0 serves the entry phase and the hold, index 1
     * the exit phase; releasePaths frees them.
     */
    private TitlePath[] paths;
    /**
     * One rectangle per laid-out glyph, in layout order and in design-canvas pixels; render and
     * the native paths both read it.
     */
    private AffineMatrix[] charRects;
    /**
     * Face-plus-outline bitmaps keyed by a glyph's character string, so repeated characters share
     * one bitmap; null after clearCache until buildGlyphCache runs.
     */
    private Map<String, Bitmap> glyphBitmaps;
    /**
     * Shadow bitmaps under the same keys as glyphBitmaps; entries exist only when a shadow was set
     * at build time.
     */
    private Map<String, TextBitmapRenderer.ShadowResult> shadowBitmaps;
    /**
     * True once buildGlyphCache has run since the last clearCache, even when the layout had no
     * glyphs to render.
     */
    private boolean built = false;
    /**
     * Splits clip progress into entry, hold and exit: startPercent and endPercent are fractions of
     * the clip, and setPathRange rejects a pair whose sum exceeds 1.
     */
    public static final class PathRange {
        public final String startPath;
        public final float startPercent;
        public final String endPath;
        public final float endPercent;
        private PathRange(final String startPath, final float startPercent, final String endPath, final float endPercent) {
            this.startPath = startPath;
            this.startPercent = startPercent;
            this.endPath = endPath;
            this.endPercent = endPercent;
        }
    }
    private PathRange pathRange;
    /**
     * Native path numbers for paths[0] and paths[1]; getCharLayout caps the caller's pathIndex to
     * these.
     */
    private int[] pathNumbers;
    /**
     * Result of render, returned again until clearCache drops it.
     */
    private Bitmap cachedBitmap = null;
    /**
     * Placement point as fractions of the design size; it marks the left, right or centre of the
     * text according to alignH, and likewise top, bottom or centre by alignV.
     */
    private float posX;
    private float posY;
    /**
     * 0 for left, 1 for right and 2 for centre in updateLayout; alignV uses 0 for top, 1 for
     * bottom and 2 for centre.
     */
    private int alignH = 0;
    private int alignV = 0;

    /**
     * Fill passed to TextBitmapRenderer: two colours, a colour count, a gradient type and an alpha
     * from 0 to 255; the five-argument constructor sets spanX and spanY to -1.
     */
    public static final class ColorFill {
        public final int startColor;
        public final int endColor;
        public final int spanX;
        public final int spanY;
        public final int colorNum;
        public final int gradType;
        public final int alpha;

        private ColorFill(final int startColor, final int endColor, final int spanX, final int spanY, final int colorNum, final int gradType, final int alpha) {
            this.startColor = startColor;
            this.endColor = endColor;
            this.spanX = spanX;
            this.spanY = spanY;
            this.colorNum = colorNum;
            this.gradType = gradType;
            this.alpha = alpha;
        }
        private ColorFill(final int startColor, final int endColor, final int colorNum, final int gradType, final int alpha) {
            this(startColor, endColor, -1, -1, colorNum, gradType, alpha);
        }
    }

    /**
     * What TextBitmapRenderer.applyShadow takes: the colour, the distance, the direction (see
     * TextBitmapRenderer.directionOffsets), the blur radius, and whether the shadow is filled (the
     * glyph smeared along the offset).
     */
    public static final class Shadow {
        public final int color;
        public final int distance;
        public final int direction;
        public final int blurRadius;
        public final boolean filled;

        private Shadow(final int color, final int distance, final int direction, final int blurRadius, final boolean filled) {
            this.color = color;
            this.distance = distance;
            this.direction = direction;
            this.blurRadius = blurRadius;
            this.filled = filled;
        }
        /**
         * Uses direction 7 (down-right) and no blur.
         */
        private Shadow(final int color, final int distance, final boolean filled) {
            this(color, distance, 7, 0, filled);
        }
    }
    /**
     * Set by setFaceStyle and setProperties; updateLayout resolves it from fontName only while it
     * is still null.
     */
    public Typeface typeface;

    private String title = "";
    private int textAlign = 0;
    private String fontName = "";
    /**
     * Target font size as a fraction of the design width: 1/160 on a 1920-wide design gives 12 px.
     */
    private float fontScale = 1.0f / 160.0f;
    private int fontPx;
    /**
     * Outline width as a fraction of fontPx; updateLayout rounds it to borderPx.
     */
    private float borderRatio = 0.0f;
    private Effect titleEffect;
    private int borderPx;
    private int rotation = 0;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Defaults that setProperties restores; updateLayout overwrites both with the real canvas
     * size.
     */
    private int designWidth = 1920;
    private int designHeight = 1080;
    private ColorFill faceColor;
    private ColorFill borderColor;
    private int styleFlags = 0;
    private Shadow shadow;
    private int fontStyle;
    /**
     * Alphas from 0 to 255; buildGlyphCache reads the face and border alphas again on each build,
     * but the alpha setters do not clear the cache, so a change appears only after the next
     * rebuild.
     */
    private int faceAlpha = 0xFF;
    private int borderAlpha = 0xFF;
    private int shadowAlpha = 0xFF;
    private boolean faceVisible = true;
    private boolean borderVisible = true;
    private boolean shadowVisible = false;
    private boolean kerningEnabled = false;
    /**
     * The typeface actually used for measuring and drawing, copied from typeface in updateLayout.
     */
    private Typeface activeTypeface;
    /**
     * Fitting box as fractions of the design size; when both values are positive, updateLayout
     * picks a font size that fits the box, otherwise it uses fontScale.
     */
    private float boxWidth;
    private float boxHeight;
    /**
     * Centre of the laid-out text as a fraction of the canvas, set in updateLayout; render rotates
     * every character about this point.
     */
    private float normX;
    private float normY;

    /**
     * fontScale is capped at 1, a font as tall as the design is wide; the values take effect at
     * the next updateLayout, which also clears the cache.
     */
    public synchronized void setFontParams(final String fontName, final float fontScale, final int designWidth, final int designHeight) {
        this.fontName = fontName;
        this.fontScale = Math.min(fontScale, 1.0f);
        this.designWidth = designWidth;
        this.designHeight = designHeight;
    }

    /**
     * In updateLayout 0 is left, 1 right and 2 centre; any other value lays out as left.
     */
    public synchronized void setTextAlign(final int textAlign) {
        clearCache();
        this.textAlign = textAlign;
    }

    /**
     * The face fill captures the current faceAlpha; styleFlags bit 0 means bold and bit 1 italic,
     * both read in updateLayout.
     */
    public synchronized void setFaceStyle(final int startColor, final int endColor, final int colorNum, final int gradType, final Typeface typeface, final int styleFlags) {
        clearCache();
        this.faceColor = new ColorFill(startColor, endColor, colorNum, gradType, this.faceAlpha);
        this.typeface = typeface;
        this.styleFlags = styleFlags;
    }

    /**
     * widthRatio is relative to fontPx; the border fill always gets colour count 1 and gradient
     * type 0 here.
     */
    public synchronized void setBorder(final float widthRatio, final int startColor, final int endColor) {
        clearCache();
        this.borderRatio = widthRatio;
        this.borderColor = new ColorFill(startColor, endColor, 1, 0, this.borderAlpha);
    }

    /**
     * alpha runs from 0 to 1 and the cast truncates, so 0.5 gives 127.
     */
    public synchronized void setFaceAlpha(final float alpha) {
        this.faceAlpha = (int) (alpha * 255);
    }

    public synchronized void setBorderAlpha(final float alpha) {
        this.borderAlpha = (int) (alpha * 255);
    }

    public synchronized void setShadowAlpha(final float alpha) {
        this.shadowAlpha = (int) (alpha * 255);
    }

    public synchronized void setFaceVisible(boolean visible) {
        this.faceVisible = visible;
    }

    public synchronized void setBorderVisible(boolean visible) {
        this.borderVisible = visible;
    }

    public synchronized void setShadowVisible(boolean visible) {
        this.shadowVisible = visible;
    }

    public synchronized void setKerningEnabled(boolean enabled) {
        this.kerningEnabled = enabled;
    }

    /**
     * Width and height are fractions of the design size, and a non-positive one turns off font
     * fitting; none of this is applied or cached until updateLayout runs.
     */
    public synchronized void setPlacement(final float posX, final float posY, float width, float height, int halign, int valign, final int rotation) {
        this.posX = posX;
        this.posY = posY;
        this.boxWidth = width;
        this.boxHeight = height;
        this.rotation = rotation;
        this.alignH = halign;
        this.alignV = valign;
    }

    public synchronized int getMaxPathNumber() {
        // Returns 0 until updateLayout has created the paths.
        return (pathNumbers == null) ? 0 : Math.max(pathNumbers[0], pathNumbers[1]);
    }

    public synchronized int getAlignH() {
        return alignH;
    }

    public synchronized int getAlignV() {
        return alignV;
    }

    public synchronized Typeface getTypeface() {
        return typeface;
    }

    public synchronized int getTextAlign() {
        return textAlign;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized float getNormX() {
        return normX;
    }

    public synchronized float getNormY() {
        return normY;
    }

    public synchronized void setTitle(final String title) {
        clearCache();
        this.title = title;
    }

    /**
     * Entry and exit must fit inside one clip: 0.3 and 0.8 sum to 1.1 and throw.
     */
    private synchronized void setPathRange(final String startPath, final float startPercent, final String endPath, final float endPercent) {
        if (startPercent + endPercent > 1.0f) {
            throw new IllegalArgumentException();
        }
        this.pathRange = new PathRange(startPath, startPercent, endPath, endPercent);
    }

    public synchronized int getCharCount() {
        return layout.getGlyphCount();
    }

    /**
     * The glyph's text is the key into both bitmap maps.
     */
    private synchronized String getCharString(final int index) {
        final TextMeasure.GlyphInfo glyph = layout.getGlyph(index);
        return new String(glyph.chars);
    }

    /**
     * The shadowed variant reads .bitmap from getShadowBitmap's result, so it needs a shadow set
     * at build time and an index in range, since that result is null otherwise.
     */
    public synchronized Bitmap getGlyphBitmap(final int index, final boolean withShadow) {
        return withShadow ?
                getShadowBitmap(index).bitmap :
                getCachedGlyph(index);
    }

    /**
     * Gives null for an index outside 0 to count-1; otherwise builds the cache on first use.
     */
    private synchronized Bitmap getCachedGlyph(final int index) {
        Bitmap glyph = null;
        if (index >= 0 && index < getCharCount()) {
            buildGlyphCache();
            glyph = glyphBitmaps.get(getCharString(index));
        }
        return glyph;
    }

    /**
     * Null for an index out of range, or when no shadow was set when the cache was built.
     */
    public synchronized TextBitmapRenderer.ShadowResult getShadowBitmap(final int index) {
        TextBitmapRenderer.ShadowResult glyph = null;
        if (index >= 0 && index < getCharCount()) {
            buildGlyphCache();
            final String str = getCharString(index);
            glyph = shadowBitmaps.get(str);
        }
        return glyph;
    }

    /**
     * Renders each distinct character once, first the face alone and then the face with outline;
     * the shadow is made from both renders. It is not synchronized itself, but every caller holds
     * the instance lock.
     */
    private void buildGlyphCache() {
        if (!built) {
            // With no layout or no glyphs the cache is still marked built and the maps stay as
            // they were, which is null after clearCache.
            if (layout != null && layout.getGlyphCount() > 0) {
                if (faceColor == null) {
                    throw new IllegalStateException("Unknown font color");
                }
                // A hidden face keeps its colours but gets alpha 0 in the copy passed to the
                // renderers; faceColor itself is left unchanged.
                final int fA = (faceVisible ? faceAlpha : 0);
                final ColorFill glyphFaceColor = new ColorFill(this.faceColor.startColor, this.faceColor.endColor, this.faceColor.colorNum, this.faceColor.gradType, fA);
                if (borderColor == null) {
                    throw new IllegalStateException("Unknown border color");
                }
                // The border copy takes the current borderAlpha, not the value captured when
                // setBorder ran.
                final ColorFill glyphBorderColor = new ColorFill(this.borderColor.startColor, this.borderColor.endColor, this.borderColor.colorNum, this.borderColor.gradType, this.borderAlpha);
                glyphBitmaps = new HashMap<>();
                shadowBitmaps = new HashMap<>();
                // A hidden border is rendered with outline width 0.
                final int outlineWidth = (borderVisible ? borderPx : 0);
                // The shadow distance scales with the canvas width, the blur radius with the font
                // size.
                final int shadowOffsetY = (shadow == null) ? 0 : (int) (shadow.distance * (canvasWidth / 320.0));
                // Example: a 1920-wide canvas scales distance 2 to 12; fontPx 128 scales blur
                // radius 3 to 6.
                final int shadowSpread = (shadow == null) ? 0 : (int) (shadow.blurRadius * (fontPx / 64.0));
                for (int i = 0; i < getCharCount(); i++) {
                    final String str = getCharString(i);
                    // Repeated characters skip rendering, so the bounds of the first occurrence
                    // size the shared bitmap.
                    if (!glyphBitmaps.containsKey(str)) {
                        TextMeasure.GlyphInfo glyph = layout.getGlyph(i);
                        // Shifts the glyph bounds by the glyph's left and top into bitmap-local
                        // coordinates, and makes the baseline relative to that same top.
                        final Rect model = new Rect(glyph.bounds);
                        model.offset(-glyph.left, -glyph.top);
                        final int baseline = glyph.baseline - glyph.top;

                        final Bitmap renderedGlyph = TextBitmapRenderer.renderText(str, activeTypeface, fontPx, fontStyle, Paint.Align.LEFT, model, baseline, glyphFaceColor);
                        final Bitmap bordered = TextBitmapRenderer.renderOutlinedText(str, activeTypeface, fontPx, outlineWidth, fontStyle, Paint.Align.LEFT, model, baseline, glyphFaceColor, glyphBorderColor, renderedGlyph);
                        glyphBitmaps.put(str, bordered);

                        if (shadow != null) {
                            // Uses the scaled distance and blur from above, and applies
                            // shadowAlpha only here.
                            final TextBitmapRenderer.ShadowResult shadowData = TextBitmapRenderer.applyShadow(renderedGlyph, bordered, shadow.color, shadowOffsetY, shadow.direction, shadowSpread, shadow.filled, shadowAlpha);
                            shadowBitmaps.put(str, shadowData);
                        }
                    }
                }
            }
            built = true;
        }
    }

    /**
     * Drops the glyph maps and the rendered bitmap so the next access rebuilds them; layout,
     * charRects and the native paths are replaced only by updateLayout.
     */
    private void clearCache() {
        glyphBitmaps = null;
        shadowBitmaps = null;
        cachedBitmap = null;
        built = false;
    }

    /**
     * Returns x, top y, scale x, scale y, rotation, opacity, canvas width and canvas height for one
     * character at clip progress tick in 0..1.
     */
    public synchronized float[] getCharLayout(final int pathIndex, final int charIndex, final float tick) {
        // Needs layout and paths from updateLayout; pathNumbers is read only in the entry and exit
        // branches.
        buildGlyphCache();
        CharPathInfo charInfo;
        if (pathRange == null) {
            // With no path range each character sits at its rest position on path 0, at path index
            // 0 and progress 1.
            charInfo = paths[0].getCharPathInfo(0, charIndex, 1.0f);
        } else if (tick <= pathRange.startPercent && pathRange.startPercent > 0.0f) {
            // Entry phase, local progress 0 to 1: startPercent 0.25 and tick 0.1 give 0.4. The
            // startPercent > 0 test prevents dividing by zero, and pathIndex is capped at this
            // path's number.
            final float startTick = (tick / pathRange.startPercent);
            charInfo = paths[0].getCharPathInfo(Math.min(pathIndex, pathNumbers[0]), charIndex, startTick);
        } else if (tick <= 1.0f - pathRange.endPercent) {
            charInfo = paths[0].getCharPathInfo(0, charIndex, 1.0f);
        } else {
            // Exit phase: local progress falls from 1 to 0 as tick goes from 1 - endPercent to 1;
            // endPercent 0.25 and tick 0.9 give 1 - 0.15 / 0.25 = 0.4.
            final float endTick = 1.0f - (tick + pathRange.endPercent - 1.0f) / pathRange.endPercent;
            charInfo = paths[1].getCharPathInfo(Math.min(pathIndex, pathNumbers[1]), charIndex, endTick);
        }
        float posX = charInfo.x;
        float posY = charInfo.y;
        // Path positions are on the baseline; subtracting baseline-to-top gives the top edge the
        // bitmap is drawn from, e.g. baseline 90 and top 20 move y 500 up to 430.
        final float ascent = layout.getGlyph(charIndex).baseline - layout.getGlyph(charIndex).bounds.top;
        posY = posY - ascent;
        return new float[] {
                posX, posY,
                charInfo.scaleX, charInfo.scaleY,
                charInfo.rotation,
                charInfo.opacity,
                this.canvasWidth, this.canvasHeight
        };
    }

    /**
     * Draws the whole title into one canvas-sized bitmap: all shadows first, then every glyph on
     * top, each rotated about the text centre; the result is cached until clearCache.
     */
    public synchronized Bitmap render() {
        if (cachedBitmap != null) {
            return cachedBitmap;
        }

        final int charCount = getCharCount();
        // Empty text gives null; this call already needs updateLayout to have run.
        if (charCount == 0) {
            return null;
        }
        buildGlyphCache();

        final int rW = this.canvasWidth;
        final int rH = this.canvasHeight;

        // Rotation anchor in canvas pixels, taken from the text centre computed in updateLayout.
        final float anchorX = normX * rW;
        final float anchorY = normY * rH;

        Canvas canvas = null;
        Bitmap final_bitmap = null;
        final Paint transPaint = new Paint();
        if (shadow != null) {
            // Only the negative parts of the shadow shift move the shadow bitmap: xOs and yOs are
            // min(shift, 0), so a shift of (-3, 4) gives (-3, 0).
            final int[] xy = TextBitmapRenderer.directionOffsets(shadow.distance, shadow.direction);
            final int xShift = xy[0];
            final int yShift = xy[1];
            final int xOs = Math.min(xShift, 0);
            final int yOs = Math.min(yShift, 0);
            // Sizes below 1 become 1 because Bitmap.createBitmap rejects a zero width or height.
            final Bitmap bmap = Bitmap.createBitmap(Math.max(1, rW), Math.max(1, rH), Bitmap.Config.ARGB_8888);
            final Canvas shadowCanvas = new Canvas(bmap);
            // Every shadow is drawn before any glyph so that no shadow covers a neighbouring
            // character.
            for (int i = 0; i < charCount; i++) {
                final String str = getCharString(i);
                final TextBitmapRenderer.ShadowResult shadowResult = shadowBitmaps.get(str);
                if (shadowResult != null) {
                    final AffineMatrix charRect = charRects[i];
                    // translateY minus baselineY is the top-to-baseline distance, so the bitmap's
                    // top-left lands at (left, baselineY - ascent).
                    final float ascent = charRect.translateY - charRect.baselineY;

                    final float shadowTranX = charRect.left + xOs;
                    final float shadowTranY = charRect.baselineY - ascent + yOs;
                    final Matrix shadowMatrix = new Matrix();
                    shadowMatrix.postTranslate(shadowTranX, shadowTranY);
                    // Rotates about the anchor: move the anchor to the origin, rotate by rotation
                    // degrees, then move it back.
                    if (rotation != 0) {
                        shadowMatrix.postTranslate(-anchorX, -anchorY);
                        shadowMatrix.postRotate(rotation);
                        shadowMatrix.postTranslate(anchorX, anchorY);
                    }
                    shadowCanvas.drawBitmap(shadowResult.bitmap, shadowMatrix, transPaint);
                }
            }
            // The shadow bitmap becomes the final image, so the glyph pass below draws on top of
            // it.
            final_bitmap = bmap;
            canvas = shadowCanvas;
        }
        // Without a shadow the glyphs go onto a fresh bitmap of the same canvas size.
        if (final_bitmap == null) {
            final_bitmap = Bitmap.createBitmap(Math.max(1, rW), Math.max(1, rH), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(final_bitmap);
        }
        for (int i = 0; i < charCount; i++) {
            final String str = getCharString(i);
            final Bitmap bitmap = glyphBitmaps.get(str);
            // A character with no cached bitmap is skipped.
            if (bitmap != null) {
                final AffineMatrix charRect = charRects[i];
                final float ascent = charRect.translateY - charRect.baselineY;
                final float x = charRect.left;
                // Places the bitmap's top-left the same way as the shadow pass, without the shadow
                // offset.
                final float y = charRect.baselineY - ascent;
                final Matrix charMatrix = new Matrix();
                charMatrix.postTranslate(x, y);
                if (rotation != 0) {
                    charMatrix.postTranslate(-anchorX, -anchorY);
                    charMatrix.postRotate(rotation);
                    charMatrix.postTranslate(anchorX, anchorY);
                }
                canvas.drawBitmap(bitmap, charMatrix, transPaint);
            }
        }
        this.cachedBitmap = final_bitmap;
        return final_bitmap;
    }

    /**
     * Recomputes font size, layout, position, glyph cache, character rectangles and both native
     * paths for an rW by rH canvas. The design size becomes the canvas size, so every later
     * fraction refers to the real canvas. Changes made by setters reach the output only through
     * this method.
     */
    public synchronized void updateLayout(int rW, int rH) {
        canvasWidth = rW;
        canvasHeight = rH;
        designWidth = canvasWidth;
        designHeight = canvasHeight;
        // Bit 0 adds BOLD and bit 1 adds ITALIC; flags 3 give BOLD | ITALIC | BOLD_ITALIC, which
        // is the same value as BOLD_ITALIC.
        final int style = (((styleFlags & 0x1) == 0x1) ? Typeface.BOLD : 0) | (((styleFlags & 0x2) == 0x2) ? Typeface.ITALIC : 0) | (((styleFlags & 0x3) == 0x3) ? Typeface.BOLD_ITALIC : 0);
        if (typeface == null) {
            typeface = resolveTypeface();
        }
        // On a 1920-wide canvas, fontScale 1/160 gives 12 px; the fitting range runs from 0.00625
        // * 1920 = 12 px up to 1920 px, and each bound is at least 1.
        final int designTextSize = Math.max(Math.round(designWidth * fontScale), 1);
        final int minFontPx = Math.max(Math.round(0.00625f * designWidth), 1);
        final int maxFontPx = Math.max(Math.round(1.0f * designWidth), 1);
        final Paint.Align horizAlign = (textAlign == 0 ? Paint.Align.LEFT :
                (textAlign == 1) ? Paint.Align.RIGHT :
                        (textAlign == 2) ? Paint.Align.CENTER :
                                Paint.Align.LEFT);
        // Fitting box in pixels; setProperties zeroes both fractions, so after it this path uses
        // designTextSize.
        final int maxTextWidth = Math.round(boxWidth * designWidth);
        final int maxTextHeight = Math.round(boxHeight * designHeight);
        activeTypeface = typeface;
        fontStyle = style;
        if ((maxTextWidth > 0) && (maxTextHeight > 0)) {
            final Rect frame = new Rect(0,0, maxTextWidth, maxTextHeight);
            // Searches for a font size between minFontPx and maxFontPx that fits the frame;
            // designTextSize is not used on this path.
            fontPx = TextMeasure.findFittingSize(title, activeTypeface, 0.0f, style, minFontPx, maxFontPx, frame, null);
        } else {
            fontPx = designTextSize;
        }
        // layout.width includes borderPx on each side, which textWidth takes off again; ratio 0.1
        // at fontPx 120 gives 12 px.
        borderPx = Math.round(borderRatio * fontPx);
        layout = TextMeasure.layoutText(title, activeTypeface, fontPx, borderPx, fontStyle, horizAlign);
        int textWidth = layout.width - borderPx * 2;
        // x starts at the placement point and is shifted to the text's left edge, while normX ends
        // at the text centre; posX 0.5 right-aligned with 384 px text on 1920 gives x 576 and
        // normX 0.4.
        int x = Math.round(posX * designWidth);
        switch (alignH) {
            case 0:
                normX = posX + (textWidth / 2f / designWidth);
                break;
            case 1:
                normX = posX - (textWidth / 2f / designWidth);
                x = x - Math.round(textWidth);
                break;
            case 2:
                normX = posX;
                x = x - Math.round(textWidth / 2f);
                break;
        }
        // The vertical placement works the same way, using the full layout height.
        int y = Math.round(posY * designHeight);
        switch (alignV) {
            case 0:
                normY = posY + layout.height / 2f / designHeight;
                break;
            case 1:
                normY = posY - layout.height / 2f / designHeight;
                y = y - Math.round(layout.height);
                break;
            case 2:
                normY = posY;
                y = y - Math.round(layout.height / 2f);
                break;
        }
        // Rebuilds the glyph bitmaps at the new font size before their widths are read below.
        clearCache();
        buildGlyphCache();
        final int charCount = getCharCount();
        if (charCount > 0) {
            final TextPaint coarseGlyphPaint = TextMeasure.createPaint(activeTypeface, fontPx, borderPx, fontStyle);
            coarseGlyphPaint.setTextAlign(Paint.Align.LEFT);
            final Paint.FontMetrics metrics = coarseGlyphPaint.getFontMetrics();
            // FontMetrics ascent is negative, so lineHeight is descent plus the ascent's
            // magnitude, and lineAscent is that magnitude plus leading.
            final int lineHeight = (int) Math.abs(metrics.descent - metrics.ascent);
            final int lineAscent = (int) Math.abs(metrics.leading - metrics.ascent);
            // The whole text block, moved to the placement point and down by lineAscent; it
            // becomes the title rectangle of each native path.
            final RectF block = new RectF(layout.bounds);
            block.offset(x, y + lineAscent);
            charRects = new AffineMatrix[charCount];
            for (int i = 0; i < charCount; i++) {
                final TextMeasure.GlyphInfo glyph = layout.getGlyph(i);
                final String str = getCharString(i);
                final Bitmap bitmap = glyphBitmaps.get(str);
                // Every character has a bitmap here because buildGlyphCache just rendered each
                // distinct string.
                final int bitmapWidth = bitmap.getWidth();
                final int bitmapHeight = bitmap.getHeight();
                final Rect model = new Rect(glyph.bounds);
                final int baseline = glyph.baseline - model.top;
                model.offset(x, y);
                // translateY lies one baseline distance below baselineY, which render uses to
                // recover the ascent: top 100 and baseline 40 give baselineY 140, translateY 180
                // and a drawn top of 100.
                charRects[i] = new AffineMatrix(model.left, model.top + baseline, bitmapWidth, lineHeight, model.left, model.top + baseline + baseline);
            }
            // Path names and entry/exit fractions come from the effect; without an ending path
            // name the exit fraction is 0.
            if (this.titleEffect != null) {
                final SelectionParameter startPathName = (SelectionParameter) this.titleEffect.getParameter("startingPathName");
                final FloatParameter startPathPercentage = (FloatParameter) this.titleEffect.getParameter("startingPathPercentage");
                final SelectionParameter endPathName = (SelectionParameter) this.titleEffect.getParameter("endingPathName");
                final FloatParameter endPathPercentage = (FloatParameter) this.titleEffect.getParameter("endingPathPercentage");
                if (endPathName == null) {
                    setPathRange(startPathName.getSelected(), startPathPercentage.value[0], null, 0.0f);
                } else {
                    setPathRange(startPathName.getSelected(), startPathPercentage.value[0], endPathName.getSelected(), endPathPercentage.value[0]);
                }
            }
            // Frees the previous native paths before creating new ones.
            releasePaths();
            this.paths = new TitlePath[2];
            this.pathNumbers = new int[this.paths.length];
            // A missing range or path name falls back to PATH_NOEFFECT.
            final String[] pathNames = {(this.pathRange == null || this.pathRange.startPath == null) ? "PATH_NOEFFECT" : this.pathRange.startPath, (this.pathRange == null || this.pathRange.endPath == null) ? "PATH_NOEFFECT" : this.pathRange.endPath};
            final TitleManager manager = TitleManager.getInstance();
            for (int p = 0; p < this.paths.length; p++) {
                TitlePath path = manager.createPath(pathNames[p]);
                // An unknown path name also falls back to PATH_NOEFFECT.
                if (path == null) {
                    path = manager.createPath("PATH_NOEFFECT");
                }
                this.pathNumbers[p] = manager.nativeGetPathNumber(manager.mPathManager, pathNames[p]);
                final int renderWidth = designWidth;
                // The native path gets one extra fontPx of height beyond the design height.
                final int renderHeight = designHeight + this.fontPx;
                path.nativeInitialize(path.mPath, renderWidth, renderHeight);
                // The path receives the rotation negated.
                final float boxRotation = -rotation;
                final float[] baseRectData = { block.left, block.top, block.width(), block.height() };
                path.nativeSetTitleRect(path.mPath, baseRectData, boxRotation);
                path.nativeSetCharNum(path.mPath, charCount);
                for (int c = 0; c < charCount; c++) {
                    final AffineMatrix rect = charRects[c];
                    // Each character is sent as left, baseline y, bitmap width, line height, and
                    // the two translate values.
                    path.nativeSetCharInfo(path.mPath, c, new float[] { rect.left, rect.baselineY, rect.width, rect.lineHeight, rect.translateX, rect.translateY });
                }
                this.paths[p] = path;
            }
        }
    }

    /**
     * A null or empty name gives the default typeface, two names map to built-in families, and any
     * other name is looked up as a family in normal style.
     */
    private Typeface resolveTypeface() {
        if (fontName == null || fontName.isEmpty()) {
            return Typeface.DEFAULT;
        }
        else if ("SANS_SERIF".equals(fontName)) {
            return Typeface.SANS_SERIF;
        }
        else if ("SERIF".equals(fontName)) {
            return Typeface.SERIF;
        }

        return Typeface.create(fontName, Typeface.NORMAL);
    }

    public synchronized Effect getProperties() {
        return this.titleEffect;
    }

    /**
     * Copies the effect's parameters into fields. Absent parameters leave their fields unchanged,
     * except the fit box, which is zeroed, the typeface, which becomes DEFAULT without a font, and
     * the design size, which resets to 1920 by 1080. Nothing is cleared or laid out here, so
     * updateLayout must follow.
     */
    public synchronized void setProperties(final Effect effect) {
        this.titleEffect = effect;
        if (effect != null) {
            final SelectionParameter param = (SelectionParameter) effect.getParameter("title");
            if (param != null) title = param.getSelected();
            final IntParameter intParam = (IntParameter) effect.getParameter("textAlignment");
            if (intParam != null) textAlign = intParam.value[0];
            final FloatParameter posx = (FloatParameter) effect.getParameter("positionX");
            final FloatParameter posy = (FloatParameter) effect.getParameter("positionY");
            if (posx != null) this.posX = posx.value[0];
            if (posy != null) this.posY = posy.value[0];
            final IntParameter rotationParam = (IntParameter) effect.getParameter("rotateAngle");
            if (rotationParam != null) this.rotation = rotationParam.value[0];
            this.boxWidth = 0;
            this.boxHeight = 0;
            final IntParameter hAlign = (IntParameter) effect.getParameter("horizontalAlign");
            final IntParameter vAlign = (IntParameter) effect.getParameter("verticalAlign");
            if (hAlign != null) {
                int horiz;
                // Values other than 1 and 2 map to 0; the vertical switch below does the same.
                switch (hAlign.value[0]) {
                    case 1:
                        horiz = 1;
                        break;
                    case 2:
                        horiz = 2;
                        break;
                    default:
                        horiz = 0;
                }
                this.alignH = horiz;
            }
            if (vAlign != null) {
                int vert;
                switch (vAlign.value[0]) {
                    case 1:
                        vert = 1;
                        break;
                    case 2:
                        vert = 2;
                        break;
                    default:
                        vert = 0;
                }
                this.alignV = vert;
            }

            final IntParameter fontSizeParam = (IntParameter) effect.getParameter("fontSize");
            if (fontSizeParam != null) {
                // fontSize 100 gives 100 * 0.72 / 1280 = 0.05625, which is 108 px on a 1920-wide
                // design, and the scale never falls below 0.00078125.
                final int baseFontHeight = 1280;
                final float lineHeightNorm = .72f;
                final float normFontSize = fontSizeParam.value[0] * lineHeightNorm / baseFontHeight;
                fontScale = Math.max(normFontSize, 0.00078125f);
            }
            final SelectionParameter fontParam = (SelectionParameter) effect.getParameter("font");
            if (fontParam != null) {
                this.fontName = fontParam.getSelected();
                this.typeface = resolveTypeface();
            } else {
                this.typeface = Typeface.DEFAULT;
            }
            this.designWidth = 1920;
            this.designHeight = 1080;
            final SelectionParameter faceColor1 = (SelectionParameter) effect.getParameter("faceColor1");
            final SelectionParameter faceColor2 = (SelectionParameter) effect.getParameter("faceColor2");
            final IntParameter faceColorNum = (IntParameter) effect.getParameter("faceColorNum");
            final IntParameter faceGradType = (IntParameter) effect.getParameter("faceGradType");
            if (faceColor1 != null && faceColor2 != null) {
                // When both colours are present, faceColorNum and faceGradType must be present
                // too; Color.parseColor throws IllegalArgumentException on a colour string it
                // cannot parse.
                this.faceColor = new ColorFill(Color.parseColor(faceColor1.getSelected()), Color.parseColor(faceColor2.getSelected()), faceColorNum.value[0], faceGradType.value[0], this.faceAlpha);
            }
            final IntParameter fontSizeInt = (IntParameter) effect.getParameter("fontSize");
            final IntParameter borderWidth = (IntParameter) effect.getParameter("borderWidth");
            if (borderWidth != null) {
                // The ratio is border width over font size when the border is thinner: 8 over 100
                // gives 0.08, while a border at least as wide as the font, or no positive font
                // size, gives 0.
                this.borderRatio = (fontSizeInt != null && fontSizeInt.value[0] > 0) ? (fontSizeInt.value[0] > borderWidth.value[0]) ? (float) borderWidth.value[0] / fontSizeInt.value[0] : 0 : 0;
            }
            final SelectionParameter borderColor1 = (SelectionParameter) effect.getParameter("borderColor1");
            final SelectionParameter borderColor2 = (SelectionParameter) effect.getParameter("borderColor2");
            final IntParameter borderColorNum = (IntParameter) effect.getParameter("borderColorNum");
            final IntParameter borderGradType = (IntParameter) effect.getParameter("borderGradType");
            // Each of the four border parameters must be present, or borderColor keeps its
            // previous value.
            if (borderColor1 != null && borderColor2 != null && borderColorNum != null && borderGradType != null) {
                this.borderColor = new ColorFill(Color.parseColor(borderColor1.getSelected()), Color.parseColor(borderColor2.getSelected()), borderColorNum.value[0], borderGradType.value[0], this.borderAlpha);
            }
        }
    }

    private synchronized void setShadowConfig(final Shadow shadow) {
        this.shadow = shadow;
    }

    public synchronized boolean hasShadow() {
        return shadow != null;
    }

    /**
     * Replaces any earlier shadow; the glyph shadows change only once the cache is rebuilt, for
     * example by updateLayout.
     */
    public synchronized void setShadow(final int color, final int distance, final boolean filled) {
        setShadowConfig(new Shadow(color, distance, filled));
    }

    public synchronized float getPosX() {
        return posX;
    }

    public synchronized float getPosY() {
        return posY;
    }

    public synchronized int getRotation() {
        return rotation;
    }

    public synchronized float getFontScale() {
        return fontScale;
    }

    public synchronized ColorFill getFaceColor() {
        return faceColor;
    }

    public synchronized ColorFill getBorderColor() {
        return borderColor;
    }

    public synchronized float getFaceAlpha() {
        // Converts back to the 0 to 1 range, so 127 reads as about 0.498.
        return faceAlpha / 255.0f;
    }

    public synchronized float getBorderAlpha() {
        return borderAlpha / 255.0f;
    }

    public synchronized boolean isFaceVisible() {
        return faceVisible;
    }

    @Override
    public
    final synchronized void reset() {
        releasePaths();
        clearCache();
    }

    // Frees each path's native object and drops the array. An entry stays null when building the
    // paths failed part way.
    private void releasePaths() {
        if ( paths != null ) {
            for ( TitlePath path: paths ) {
                if ( path != null && path.mPath != 0 ) {
                    path.nativeRelease(path.mPath);
                    // Zeroing the handle prevents a second release of the same native object.
                    path.mPath = 0;
                }
            }
            paths = null;
        }
    }

}
