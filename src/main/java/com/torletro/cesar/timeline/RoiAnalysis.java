package com.torletro.cesar.timeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

/**
 * Finds the Ken Burns regions of a photo, as fractions of the frame: the move goes from the whole
 * frame to the faces found in it, or to the centre when there are none.
 */
public final class RoiAnalysis {

    private static final int MAX_SIZE = 512;
    private static final int MAX_FACES = 8;
    private static final float MIN_END_SIZE = 0.5f;

    public static final class Result {
        public final Cut.RoiEffect.Roi begin;
        public final Cut.RoiEffect.Roi end;

        Result(Cut.RoiEffect.Roi begin, Cut.RoiEffect.Roi end) {
            this.begin = begin;
            this.end = end;
        }
    }

    private RoiAnalysis() {
    }

    /**
     * @return the regions, or null when the file cannot be decoded
     */
    public static Result analyze(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;

        // FaceDetector needs an even width.
        if (bitmap.getWidth() % 2 != 0) {
            Bitmap even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
            if (even != bitmap)
                bitmap.recycle();
            bitmap = even;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES).findFaces(bitmap, faces);
        bitmap.recycle();

        RectF end = null;
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            faces[i].getMidPoint(mid);
            float d = faces[i].eyesDistance();
            RectF face = new RectF((mid.x - 1.5f * d) / width, (mid.y - 1.5f * d) / height,
                    (mid.x + 1.5f * d) / width, (mid.y + 2f * d) / height);
            if (end == null)
                end = face;
            else
                end.union(face);
        }
        if (end == null)
            end = new RectF(0.5f, 0.5f, 0.5f, 0.5f);
        // At least MIN_END_SIZE of the frame each way, kept inside the frame.
        float w = Math.min(1f, Math.max(end.width(), MIN_END_SIZE));
        float h = Math.min(1f, Math.max(end.height(), MIN_END_SIZE));
        float left = Math.max(0f, Math.min(1f - w, end.centerX() - w / 2));
        float top = Math.max(0f, Math.min(1f - h, end.centerY() - h / 2));
        return new Result(new Cut.RoiEffect.Roi(0f, 0f, 1f, 1f), new Cut.RoiEffect.Roi(left, top, left + w, top + h));
    }
}
