/*
 * Draws a bitmap region through an optional matrix into a newly allocated bitmap. MatrixTransform
 * does the geometry once at construction. It fixes the source rectangle at the origin, takes the
 * output size from the matrix's bounding box, and stores a copy of the matrix shifted so that box
 * starts at 0,0. transform then only checks the source size, allocates the output and draws.
 */
package com.torletro.media.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

public final class BitmapTransforms {
    public interface BitmapTransform {
        Bitmap transform(Bitmap src, Bitmap.Config hintDstConfig, Paint paint);
    }

    public static final class MatrixTransform implements BitmapTransform {
        /* package */final Matrix matrix;
        /* package */final Rect srcRect;
        /* package */final RectF dstRect;
        /* package */final int outWidth;
        /* package */final int outHeight;

        public MatrixTransform(int width, int height, Matrix matrix) {
            if (width <= 0)
                throw new IllegalArgumentException("width must be > 0");
            if (height <= 0)
                throw new IllegalArgumentException("height must be > 0");
            int srcX = 0;
            int srcY = 0;
            this.srcRect = new Rect(srcX, srcY, srcX + width, srcY + height);
            this.dstRect = new RectF(0, 0, width, height);
            // For example, width 100, height 50 and a 90 degree rotation map the rectangle to left
            // -50, top 0, right 0, bottom 100. The matrix is then shifted right by 50, and the
            // output is 50 by 100.
            if (matrix != null && !matrix.isIdentity()) {
                RectF mapRect = new RectF();
                matrix.mapRect(mapRect, dstRect);
                // Copied, so later changes to the caller's matrix don't alter this transform.
                this.matrix = new Matrix(matrix);
                this.matrix.postTranslate(-mapRect.left, -mapRect.top);
                this.outWidth = Math.round(mapRect.width());
                this.outHeight = Math.round(mapRect.height());
            } else {
                // Null stands for identity, and Canvas.setMatrix also treats null as identity.
                this.matrix = null;
                this.outWidth = width;
                this.outHeight = height;
            }
        }

        @Override
        public final Bitmap transform(Bitmap src, Bitmap.Config hintDstConfig, Paint paint) {
            // Only the top-left width by height region is drawn, so a larger source is accepted
            // but a smaller one is rejected.
            if (this.srcRect.right > src.getWidth())
                throw new IllegalArgumentException("The width of source bitmap is too small.");
            if (this.srcRect.bottom > src.getHeight())
                throw new IllegalArgumentException("The height of source bitmap is too small.");
            final Bitmap.Config dstConfig = (hintDstConfig != null ? hintDstConfig : src.getConfig());
            final Bitmap dst = Bitmap.createBitmap(this.outWidth, this.outHeight, dstConfig);
            final boolean hasAlpha = src.hasAlpha();
            // setHasAlpha exists from API 12 on; on older releases the new bitmap keeps its
            // default alpha flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                dst.setHasAlpha(hasAlpha);
            dst.setDensity(src.getDensity());
            final Canvas canvas = new Canvas(dst);
            canvas.setMatrix(this.matrix);    // may be null.
            // The matrix applies to the whole draw, so the source region lands inside the shifted
            // bounding box.
            canvas.drawBitmap(src, this.srcRect, this.dstRect, paint);
            return dst;
        }
    }
}
