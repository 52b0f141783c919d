/*
 * Holds a display scale that starts at a reference value, together with two step sizes derived
 * from the longer side of the screen in pixels.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public final class DisplayScale {
    private final double baseScale;
    private final double smallStep;
    private final double largeStep;
    public double scale = 0;
    private final List<Object> items = new ArrayList<>();

    /**
     * The steps use integer division by half of the longer side. For a 1920-pixel side, maxSide is
     * 960, which gives smallStep 2291 and largeStep 687500.
     */
    public DisplayScale(Context context, double referenceScale) {
        scale = referenceScale;
        baseScale = referenceScale;
        int maxSide = getScreenMaxSide(context) / 2;
        smallStep = 2200000 / maxSide;
        largeStep = 660000000 / maxSide;
    }

    /**
     * Returns the larger of the default display's width and height, or 1920 if the lookup throws.
     */
    private static int getScreenMaxSide(Context context) {
        int ret = 1920;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            ret  = Math.max(dm.widthPixels, dm.heightPixels);
        } catch (Throwable ignored) {
        }
        return ret;
    }
}
