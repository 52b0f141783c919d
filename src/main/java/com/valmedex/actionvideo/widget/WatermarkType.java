/*
 * Describes two watermark kinds, SD and HD. Each resolves a drawable by name through the app
 * context when the class loads, and records that drawable's size. The placement and size ratios do
 * not use the drawable at all: they come from a fixed 314×81 mark on a 1280×720 reference frame,
 * with the axes swapped when horizontal is false, so SD and HD return the same ratios.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;

import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.util.BitmapScaler;

public final class WatermarkType {
    public static final WatermarkType SD = new WatermarkType("ic_water_mark_sd");
    public static final WatermarkType HD = new WatermarkType("ic_water_mark_hd");

    public final String drawableName;
    public final int drawableId;
    public final VideoSize drawableSize;

    private final int margin = 24;
    private final VideoSize markSize = new VideoSize(314, 81);
    private final VideoSize referenceSize = new VideoSize(1280, 720);

    private WatermarkType(String drawableName) {
        this.drawableName = drawableName;
        Context context = App.getAppContext();
        // getIdentifier returns 0 when no drawable has that name.
        drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        drawableSize = BitmapScaler.readResourceSize(drawableId);
    }

    private int referenceWidth(boolean horizontal) {
        return horizontal ? referenceSize.width : referenceSize.height;
    }

    private int referenceHeight(boolean horizontal) {
        return horizontal ? referenceSize.height : referenceSize.width;
    }

    public final float leftOffsetRatio(boolean horizontal) {
        // Subtracts half the mark width from the reference width. Horizontal gives (1280 − 157) /
        // 1280 ≈ 0.877, and vertical gives (720 − 157) / 720 ≈ 0.782.
        return (referenceWidth(horizontal) - markSize.width * 0.5f) / referenceWidth(horizontal);
    }

    public final float topOffsetRatio(boolean horizontal) {
        // Like leftOffsetRatio, but it also subtracts the 24-unit margin. Horizontal gives (720 −
        // 40.5 − 24) / 720 ≈ 0.910.
        return (referenceHeight(horizontal) - markSize.height * 0.5f - margin) / referenceHeight(horizontal);
    }

    // ratio of mark size to reference size
    public final float widthRatio(boolean horizontal) {
        // Horizontal gives 314 / 1280 ≈ 0.245, and vertical gives 314 / 720 ≈ 0.436.
        return markSize.width * 1.0f / referenceWidth(horizontal);
    }

    // ratio of mark size to reference size
    public final float heightRatio(boolean horizontal) {
        // Horizontal gives 81 / 720 = 0.1125, and vertical gives 81 / 1280 ≈ 0.063.
        return markSize.height * 1.0f / referenceHeight(horizontal);
    }
}
