/*
 * Resizes and crops bitmaps, and reads image sizes without decoding pixels. scaleToAspect and
 * scaleToHeight each build a scale Matrix and pass it to transform, which makes a new filtered
 * bitmap. Either may instead return the input object itself or null, so callers must not assume
 * they get a fresh copy. readFileSize and readResourceSize decode only the bounds into a
 * VideoSize, and crop draws a region of the source onto a new canvas.
 */
package com.valmedex.actionvideo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;

@SuppressWarnings("unused")
public final class BitmapScaler {

    @SuppressWarnings("MagicNumber")
    private static int[][] symmetryTable = {
        { 1, 2, 3, 4, 5, 6, 7, 8 },
        { 2, 1, 4, 3, 6, 5, 8, 7 },
        { 3, 4, 1, 2, 7, 8, 5, 6 },
        { 4, 3, 2, 1, 8, 7, 6, 5 },
        { 5, 8, 7, 6, 1, 4, 3, 2 },
        { 6, 7, 8, 5, 2, 3, 4, 1 },
        { 7, 6, 5, 8, 3, 2, 1, 4 },
        { 8, 5, 6, 7, 4, 1, 2, 3 } };

    private volatile static int cachedOrientation = -1;

    @SuppressWarnings("MagicNumber")
    public static Bitmap scaleToAspect(Bitmap bitmap, VideoSize targetSize, int orientationInDegrees) {
        Bitmap result;
        if (bitmap == null || bitmap.isRecycled()) {
            result = null;
        }
        else {
            VideoSize bitmapSize = new VideoSize(bitmap.getWidth(), bitmap.getHeight());
            if (Double.isNaN(targetSize.aspectRatio())) {
                result = bitmap;
            }
            else {
                // At 90 or 270 degrees the target's width and height are swapped, so the ratio is
                // compared in the bitmap's own frame.
                if (isQuarterTurn(orientationInDegrees)) {
                    targetSize = new VideoSize(targetSize.height, targetSize.width);
                }
                if (Math.abs(targetSize.aspectRatio() - bitmapSize.aspectRatio()) <= 0.1F) {
                    result = bitmap;
                }
                else {
                    // Example: a 1000x1000 bitmap with a target ratio of 1.5 gives desiredWidth
                    // 1500 and horizScale 1.5. The int cast drops any fraction.
                    int desiredWidth = (int)(bitmapSize.height * targetSize.aspectRatio());
                    float horizScale = desiredWidth * 1.0F / bitmapSize.width;
                    Matrix matrix = new Matrix();
                    matrix.setScale(horizScale, 1.0F);
                    result = transform(bitmap, matrix);
                }
            }
        }

        return result;
    }

    /**
     * Applies the matrix over the whole bitmap with filtering on, and gives null for null or
     * recycled input.
     */
    private static Bitmap transform(Bitmap bitmap, Matrix matrix) {
        Bitmap result;
        if (bitmap == null || bitmap.isRecycled()) {
            result = null;
        }
        else {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return result;
    }

    /**
     * Matches only exactly 90 and 270, so values such as -90 or 450 count as no turn.
     */
    private static boolean isQuarterTurn(int orientationInDegrees) {
        return orientationInDegrees == 90 || orientationInDegrees == 270;
    }

    /**
     * Scales proportionally so the result is desiredHeight tall. A bitmap of zero height makes the
     * integer division throw ArithmeticException.
     */
    public static Bitmap scaleToHeight(Bitmap bitmap, int desiredHeight) {
        Bitmap result;
        if (bitmap == null) {
            result = null;
        }
        else {
            int actualDesiredWidth, actualDesiredHeight;
            if (isQuarterTurn(0)) {
                actualDesiredWidth = desiredHeight;
                actualDesiredHeight = bitmap.getHeight() * desiredHeight / bitmap.getWidth();
            }
            else {
                // Integer math truncates. A 1920x1080 bitmap scaled to height 720 gives width 1280
                // and both scales about 0.667, while 1000x3 scaled to 2 gives width 666.
                actualDesiredWidth = bitmap.getWidth() * desiredHeight / bitmap.getHeight();
                actualDesiredHeight = desiredHeight;
            }
            float horizScale = actualDesiredWidth * 1.0F / bitmap.getWidth();
            float vertScale = actualDesiredHeight * 1.0F / bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.setScale(horizScale, vertScale);
            result = transform(bitmap, matrix);
        }

        return result;
    }

    public static VideoSize readFileSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated. If decoding fails, outWidth
        // and outHeight are -1, and so is the returned size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return new VideoSize(options.outWidth, options.outHeight);
    }

    public static VideoSize readResourceSize(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Does the same bounds-only read against a resource from the application's Resources.
        BitmapFactory.decodeResource(App.getAppResources(), resId, options);

        return new VideoSize(options.outWidth, options.outHeight);
    }
    
    /**
     * Copies cropRect into a new cropW by cropH bitmap with bm's config. For example, rect
     * (10,20,110,70) gives a 100x50 bitmap with bm drawn at (-10,-20), so the region's corner
     * lands at the origin and any area outside bm keeps the new bitmap's initial pixels. Running
     * out of memory returns null.
     */
    public static Bitmap crop(Bitmap bm, Rect cropRect) {
    	int cropW = cropRect.right - cropRect.left;
        int cropH = cropRect.bottom - cropRect.top;

        Bitmap targetBitmap = null;

        try {
            targetBitmap = Bitmap.createBitmap(cropW, cropH, bm.getConfig());
        
            Canvas canvas = new Canvas(targetBitmap);
            canvas.drawBitmap(bm, -cropRect.left, -cropRect.top, null);
        }
        catch (OutOfMemoryError e) {
        	e.printStackTrace();
        	targetBitmap = null;
        }
        
        return targetBitmap;
    }
}
