/*
 * Holds the data for a text overlay clip: the text, its position box, font, colors, border,
 * shadow, opacities and intro, outro or credits flags, all stored by Gson under the given keys.
 * The constructor takes a glfx effect, reads its title settings through TitleText and copies them
 * into these fields, overriding several defaults. The setters return this so calls can be chained,
 * and clone gives a copy with its own effect and coordinates.
 */
package com.valmedex.actionvideo.timeline;

import android.graphics.Color;
import android.graphics.Typeface;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.timeline.TitleText;
import com.google.gson.annotations.SerializedName;

public class TextOverlay extends Clip {
    @SerializedName("text")
    public String text; // the text to show on the video
    @SerializedName("coordinates")
    public Coordinates coordinates = null; // x, y coordinates, width, height
    @SerializedName("glfx")
    public Effect effect = null; // glfx animation effect

    @SerializedName("normFontSize")
    public float normFontSize; // font size
    @SerializedName("fontName")
    public String fontName; // font name
    @SerializedName("fontPath")
    public String fontPath; // font path
    /**
     * Being transient, Gson neither writes nor reads this field, so after deserialization it stays
     * null unless it is set again; only fontName and fontPath survive.
     */
    public transient Typeface typeface; // not serialized
    @SerializedName("fontStyle")
    public int fontStyle = 0;
    @SerializedName("textAlignment")
    public int textAlignment = 0;
    @SerializedName("fontColor")
    public int fontColor; // font color
    @SerializedName("borderColor")
    public int borderColor; // font border color
    @SerializedName("borderWidth")
    public float borderWidth = 0; // font border width
    @SerializedName("shadowColor")
    public int shadowColor = Color.BLACK; // Color.BLACK
    @SerializedName("shadowDistance")
    public int shadowDistance = 12;
    @SerializedName("opacity")
    public float opacity = 1; // opacity
    @SerializedName("faceOpacity")
    public float faceOpacity = 1;
    @SerializedName("borderOpacity")
    public float borderOpacity = 1;
    @SerializedName("shadowOpacity")
    public float shadowOpacity = 1;
    @SerializedName("borderEnabled")
    public boolean borderEnabled = true; // should show border
    @SerializedName("faceEnabled")
    public boolean faceEnabled = true; // should show fill color or transparent
    @SerializedName("shadowEnabled")
    public boolean shadowEnabled = true; // should show shadow or not
    @SerializedName("shadowFilled")
    public boolean shadowFilled = false;
    /**
     * isNormal is true only when intro, outro and credits are all false; the three flags are
     * independent, so more than one can be set at once.
     */
    @SerializedName("isIntro")
    public boolean intro = false; // If true, show this text with intro
    @SerializedName("isOutro")
    public boolean outro = false; // If true, show this text with outro
    @SerializedName("isCredits")
    public boolean credits = false; // If true, show this text with credit

    public TextOverlay(Effect effect) {
        // The shared clip type field gets 2 here, where MediaClip2 sets 1.
        this.type = 2;

        // setProperties must run before any getter, since the getters read what it parsed from the
        // effect; with a null effect every field keeps its declared default and coordinates and
        // text stay null.
        TitleText title = new TitleText();
        if (effect != null) {
            title.setProperties(effect);

            // Stores the given effect object itself, not a copy, so later changes by the caller
            // are seen by this overlay.
            this.effect = effect;

            this.setText(title.getTitle());

            this.setTextAlignment(title.getTextAlign());

            this.setTypeface(title.getTypeface());
            this.setNormFontSize(title.getFontScale());

            float posX = title.getPosX();
            float posY = title.getPosY();
            int horizontalAlign;
            // Only 1 and 2 pass through unchanged; any other value, for example 5 or -1, becomes
            // 0. The vertical switch below works the same way.
            switch (title.getAlignH()) {
                case 1:
                    horizontalAlign = 1;
                    break;
                case 2:
                    horizontalAlign = 2;
                    break;
                default:
                    horizontalAlign = 0;
                    break;
            }

            int verticalAlign;
            switch (title.getAlignV()) {
                case 1:
                    verticalAlign = 1;
                    break;
                case 2:
                    verticalAlign = 2;
                    break;
                default:
                    verticalAlign = 0;
                    break;
            }
            // Width and height are passed as 0, so the box holds only a position, the two
            // alignments and the rotation.
            this.setCoordinates(posX, posY, 0, 0, horizontalAlign, verticalAlign, title.getRotation());
            // Only the start color of the effect's face and border colors is kept.
            this.setFontColor(title.getFaceColor().startColor);
            this.setBorderColor(title.getBorderColor().startColor);
            // Fixed values, not taken from the effect: border width 0.06, border and shadow turned
            // off, shadow distance 3 instead of the default 12.
            this.setBorderWidth(0.06f);
            this.faceOpacity = title.getFaceAlpha();
            this.borderOpacity = title.getBorderAlpha();
            this.borderEnabled = false;
            this.faceEnabled = title.isFaceVisible();
            this.shadowEnabled = false;
            this.shadowFilled = false;
            this.setShadowDistance(3);
        }

    }

    /**
     * Each synchronized setter locks on this overlay, so it never runs at the same time as another
     * synchronized setter on the same instance.
     */
    public final synchronized TextOverlay setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Unlike the other setters this one is not synchronized; it builds a new Coordinates instead
     * of changing the old one, so code holding the old object keeps the old values.
     */
    public final TextOverlay setCoordinates(float x, float y, float width, float height, int horizontalAlign, int verticalAlign, int rotate) {
        this.coordinates = new Coordinates(x, y, width, height, horizontalAlign, verticalAlign, rotate);
        return this;
    }

    public final synchronized TextOverlay setNormFontSize(float size) {
        normFontSize = size;
        return this;
    }

    public final synchronized TextOverlay setBorderWidth(float widthPixel) {
        borderWidth = widthPixel;
        return this;
    }

    public final synchronized TextOverlay setBorderColor(int color) {
        this.borderColor = color;
        return this;
    }

    public final synchronized TextOverlay setShadowDistance(int distance) {
        shadowDistance = distance;
        return this;
    }

    public final synchronized TextOverlay setShadowColor(int color) {
        shadowColor = color;
        return this;
    }

    public final synchronized TextOverlay setIntro() {
        intro = true;
        return this;
    }

    public final synchronized TextOverlay setOutro() {
        outro = true;
        return this;
    }

    public final boolean isNormal() {
        return !intro && !outro && !credits;
    }

    public final synchronized TextOverlay setCredits() {
        credits = true;
        return this;
    }

    public final synchronized TextOverlay setFontPath(String path) {
        this.fontPath = path;
        return this;
    }

    public final synchronized TextOverlay setFontName(String name) {
        this.fontName = name;
        return this;
    }

    public final synchronized TextOverlay setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public final synchronized TextOverlay setFontStyle(int style) {
        this.fontStyle = style;
        return this;
    }

    public final synchronized TextOverlay setTextAlignment(int align) {
        this.textAlignment = align;
        return this;
    }

    public final synchronized TextOverlay setFontColor(int color) {
        this.fontColor = color;
        return this;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies every field as it stands, so the typeface and strings are shared;
        // only the effect and coordinates are replaced below.
        final TextOverlay clonedClip = (TextOverlay) super.clone();

        // deep copy
        if (this.effect != null) {
            clonedClip.effect = this.effect.copy();
        }
        if (this.coordinates != null) {
            // A plain clone of Coordinates is enough, because all of its fields are primitives.
            clonedClip.coordinates = (Coordinates) this.coordinates.clone();
        } else {
            clonedClip.coordinates = null;
        }
        return clonedClip;
    }


    /**
     * Position box of the overlay; x, y, width, height and rotateAngle cannot change after
     * construction, while the two alignment fields stay writable.
     */
    public static final class Coordinates implements Cloneable {
        @SerializedName("rotateAngle")
        public final int rotateAngle; // rotation angle
        @SerializedName("horizontalAlign")
        public int horizontalAlign = 0;
        @SerializedName("verticalAlign")
        public int verticalAlign = 0;
        @SerializedName("x")
        public final float x;
        @SerializedName("y")
        public final float y;
        @SerializedName("width")
        public final float width;
        @SerializedName("height")
        public final float height;

        /**
         * rotateAngle is the last parameter here but the first declared field; callers must pass
         * the arguments in this order.
         */
        Coordinates(float x, float y, float width, float height, int horizontalAlign, int verticalAlign, int rotateAngle) {
            this.x = x;
            this.y = y;
            this.rotateAngle = rotateAngle;
            this.width = width;
            this.height = height;
            this.horizontalAlign = horizontalAlign;
            this.verticalAlign = verticalAlign;
        }

        @Override
        protected final Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

}
