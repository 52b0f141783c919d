/*
 * Immutable text-overlay style made through a mutable Builder whose setters return the builder for
 * chaining. The private constructor copies every builder field and takes its own copy of the
 * builder's Paint, so later changes to the builder do not reach a built style. DEFAULT is built
 * once in the static block from default display metrics. Padding and stroke width scale by
 * density, and text size scales by scaledDensity.
 */
package com.torletro.media.video;

import android.graphics.Paint;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Gravity;

public final class OverlayStyle {
    public static final OverlayStyle DEFAULT;
    static {
        // Metrics come from setToDefaults rather than from a Context, because none is available
        // while the class is loading.
        final DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();

        final float fTextSize = 24;
        final float fStrokeWidth = 5;
        final float fShadowRadius = 5;
        final float fShadowDx = 0;
        final float fShadowDy = 0;
        final float fPadding = 14;

        final OverlayStyle.Builder builder = new OverlayStyle.Builder();
        // Each setter returns this, so sized and builder are the same object. At density 2.0 the
        // top and bottom padding become 28 px and the left and right padding stay 0.
        final OverlayStyle.Builder sized = builder
                .setPadding(0, fPadding * metrics.density, 0, fPadding * metrics.density)
                .setTextSize(fTextSize * metrics.scaledDensity);
        // The Builder has no stroke-width setter, so the width is set on its paint directly, for
        // example 5 * 2.0 = 10 px at density 2.0.
        sized.paint.setStrokeWidth(fStrokeWidth * metrics.density);
        // The shadow reuses the builder's stroke color, black by default, with zero offsets. Its
        // radius of 5 is not multiplied by density, unlike the stroke width.
        DEFAULT = sized
                .setShadow(
                        fShadowRadius,
                        fShadowDx,
                        fShadowDy,
                        builder.strokeColor
                )
                .build();
    }

    /**
     * Fields are package-private so the static block can reach the paint directly. Values set on
     * this builder are copied by build(), so one builder can produce several styles.
     */
    public static final class Builder {
        Paint paint;
        int gravity;
        Layout.Alignment alignment;
        float paddingLeft, paddingTop;
        float paddingRight, paddingBottom;
        float extraSpacing;
        int textColor;
        int strokeColor;
        float shadowRadius;
        float shadowDx, shadowDy;
        int shadowColor;
        double scale;

        /**
         * Defaults are white opaque text with black stroke and shadow, placed at bottom centre
         * with centred alignment and a scale of 1.0. Padding, shadow radius, offsets and extra
         * spacing start at zero.
         */
        public Builder() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            alignment = Layout.Alignment.ALIGN_CENTER;
            textColor = 0xffffffff;
            strokeColor = 0xff000000;
            shadowColor = 0xff000000;
            scale = 1.0;
        }

        /**
         * The size goes straight to the Paint, so callers pass pixels, already scaled for density.
         */
        public final Builder setTextSize(final float fTextSize) {
            paint.setTextSize(fTextSize);
            return this;
        }
        public final Builder setPadding(
                final float paddingLeft,
                final float paddingTop,
                final float paddingRight,
                final float paddingBottom) {
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
            return this;
        }
        public final Builder setShadow(
                final float radius,
                final float dx, final float dy,
                final int color) {
            shadowRadius = radius;
            shadowDx = dx;
            shadowDy = dy;
            shadowColor = color;
            return this;
        }
        public final OverlayStyle build() {
            return new OverlayStyle(this);
        }
    }


    /**
     * Package-private so the renderer can read them directly: it copies the paint into its
     * TextPaint and casts the paddings to int when it computes the drawing bounds.
     */
    final Paint paint;
    final float paddingLeft, paddingTop;
    final float paddingRight, paddingBottom;
    final float extraSpacing;
    final double scale;

    final int gravity;
    private final Layout.Alignment alignment;
    private final int textColor;
    private final int strokeColor;
    private final int shadowColor;
    private final float shadowRadius, shadowDx, shadowDy;

    private OverlayStyle(final Builder builder) {
        paint = new Paint(builder.paint);
        gravity = builder.gravity;
        alignment = builder.alignment;
        paddingLeft = builder.paddingLeft;
        paddingTop = builder.paddingTop;
        paddingRight = builder.paddingRight;
        paddingBottom = builder.paddingBottom;
        extraSpacing = builder.extraSpacing;
        textColor = builder.textColor;
        strokeColor = builder.strokeColor;
        shadowRadius = builder.shadowRadius;
        shadowDx = builder.shadowDx;
        shadowDy = builder.shadowDy;
        shadowColor = builder.shadowColor;
        scale = builder.scale;
    }
}
