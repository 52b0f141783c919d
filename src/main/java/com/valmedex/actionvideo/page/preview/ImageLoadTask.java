/*
 * Loads a library item's thumbnail off the main thread for a list row and sets it only if the row
 * still shows that item. The holder's mediaItem is compared by identity before the load and again
 * afterwards, so a row rebound to another item while the task ran keeps its own image.
 */
package com.valmedex.actionvideo.page.preview;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.valmedex.actionvideo.libraries.LibraryItem;

final class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {

    final TitleLibraryAdapter.ViewHolder holder;
    final LibraryItem source;

    ImageLoadTask(TitleLibraryAdapter.ViewHolder aHolder, LibraryItem aSource) {
        holder = aHolder;
        source = aSource;
    }

    @Override
    protected final Drawable doInBackground(Void... params) {
        // A mismatch skips the load and returns null.
        return source == holder.mediaItem ? source.getEffect().loadThumbnail() : null;
    }

    @Override
    protected final void onPostExecute(Drawable drawable) {
        if (source == holder.mediaItem) {
            holder.thumbnailView.setImageDrawable(drawable);
        }
    }
}
