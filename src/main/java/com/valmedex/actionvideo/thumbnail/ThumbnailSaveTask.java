/*
 * Writes one bitmap to a file as JPEG at quality 85, creating missing parent folders first. Any
 * exception is swallowed and the stream is closed in every case.
 */
package com.valmedex.actionvideo.thumbnail;

import android.graphics.Bitmap;

import com.torletro.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;

final class ThumbnailSaveTask implements Runnable {
    final File file;
    final Bitmap bitmap;

    ThumbnailSaveTask(File file, Bitmap bitmap) {
        this.file = file;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        FileOutputStream stream = null;
        try {
            // The folder may not exist on the first save, and FileOutputStream fails without it.
            if (!this.file.getParentFile().exists()) {
                this.file.getParentFile().mkdirs();
            }
            stream = new FileOutputStream(this.file);
            this.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        } catch (Exception e) {
            // A thumbnail that cannot be written is simply not cached on disk.
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }
}
