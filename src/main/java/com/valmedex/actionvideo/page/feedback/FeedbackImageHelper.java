/*
 * Turns a picked image URI into a feedback attachment. loadFromUri decodes the bitmap through the
 * content resolver. saveScaledBitmap shrinks it to fit 1920x1080 in either orientation, stores it
 * as a JPEG in the app cache and passes the path to FeedbackData.readAttachment. IOExceptions and
 * a failed compress give null instead of an attachment.
 */
package com.valmedex.actionvideo.page.feedback;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.util.IoUtils;
import com.valmedex.actionvideo.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class FeedbackImageHelper {
    FeedbackImageHelper() {
    }

    /**
     * A null URI, a null bitmap or an IOException while decoding all return null.
     */
    static FeedbackData.FeedbackAttachment loadFromUri(Uri imageUri) {
        if (imageUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(App.getAppContext().getContentResolver(), imageUri);
                if (bitmap != null) {
                    return saveScaledBitmap(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static FeedbackData.FeedbackAttachment saveScaledBitmap(Bitmap bitmap) {
        float longSideScale;
        float shortSideScale = 1.0f;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Downscale so the image fits within 1920x1080 in either orientation
        if (width > height) {
            // Landscape case: for example, 4000x3000 gives 1920/4000 = 0.48 for the long side and
            // 1080/3000 = 0.36 for the short side.
            longSideScale = width > 1920.0f ? 1920.0f / width : 1.0f;
            if (height > 1080.0f) {
                shortSideScale = 1080.0f / height;
            }
        } else {
            // Portrait and square images take this branch. For example, 2000x2000 gives 0.96 and
            // 0.54, so the image ends up 1080x1080.
            longSideScale = height > 1920.0f ? 1920.0f / height : 1.0f;
            if (width > 1080.0f) {
                shortSideScale = 1080.0f / width;
            }
        }
        // The smaller factor wins so that both limits hold: 4000x3000 scales by 0.36 to 1440x1080.
        // Images already inside the box keep a scale of 1 and are not copied.
        float scale = Math.min(longSideScale, shortSideScale);
        if (scale < 1.0f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        if (bitmap != null) {
            // The millisecond timestamp gives each save its own ACD_ file name in the cache
            // directory.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            StringBuilder pathBuilder = new StringBuilder().append(App.getAppContext().getCacheDir().toString());
            String separator = File.separator;
            String filePath = pathBuilder.append(separator).append("ACD_").append(timestamp).append(".jpg").toString();
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                // Uses JPEG quality 70. A failed compress closes the stream and falls through to
                // return null.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream)) {
                    IoUtils.closeQuietly(fileOutputStream);
                } else {
                    // The stream is closed before ExifInterface opens the file, so it reads the
                    // finished JPEG. Orientation is then reset and the scaled size is recorded.
                    IoUtils.closeQuietly(fileOutputStream);
                    ExifInterface exifInterface = new ExifInterface(filePath);
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                    exifInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bitmap.getWidth()));
                    exifInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bitmap.getHeight()));
                    exifInterface.saveAttributes();
                    return FeedbackData.readAttachment(filePath);
                }
            } catch (IOException | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
