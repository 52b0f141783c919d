/*
 * Lists the media folders of one type in a RecyclerView and loads a thumbnail for each. The
 * constructor runs a folder query on a pool of three threads, then copies the results into the
 * list on the main thread and redraws. Each bind fills in the name and count, cancels the holder's
 * earlier thumbnail lookup and calls loadThumbnail. That method shows the folder's cached item, or
 * else searches the folder in the background on the same pool and caches what it finds on the
 * folder entry. Clicks report the bound folder's id and name to the listener the holder captured
 * when it was created.
 */
package com.valmedex.actionvideo.page.mediapicker;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.util.ResultCallback;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaEntry;
import com.valmedex.actionvideo.libraries.MediaInfoReader;
import com.valmedex.actionvideo.libraries.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import slow.actionvideo.slowmotion.R;

/**
 * Adapter that shows the media folders of one type: audio, photo or video (MediaPickerActivity's
 * TAB_TYPE_AUDIO, TAB_TYPE_PHOTO or TAB_TYPE_VIDEO).
 */
class FolderAdapter extends RecyclerView.Adapter {
    private final static String TAG = FolderAdapter.class.getSimpleName();

    private final Context context;
    private final int folderType;
    /**
     * One pool runs both the folder query and every thumbnail lookup, so at most three of these
     * tasks run at once and the rest wait in its queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final ArrayList<MediaEntry> folders = new ArrayList<>();

    /**
     * Set from outside; holders copy this value when they are created, so it must be set before
     * the first holders exist, and a later change does not reach holders already made.
     */
    FolderClickListener folderClickListener;

    // constructor
    FolderAdapter(Context context, int mediaType) {
        this.context = context;
        this.folderType = mediaType;

        // The query runs off the main thread, but folders is only changed in onPostExecute on the
        // main thread, so the adapter never sees the list change during a layout pass.
        new AsyncTask<Void, Void, Void>() {
            final List<MediaEntry> found = new ArrayList<>();
            // Collects entries into found on the worker thread; only entries added before
            // doInBackground returns reach folders.
            final ResultCallback<List<MediaEntry>, Void> callback =
                    new ResultCallback<List<MediaEntry>, Void>() {
                        @Override
                        public final void onComplete(List<MediaEntry> mediaEntries) {
                            found.addAll(mediaEntries);
                        }

                        @Override
                        public final void onError(Void v) {
                            // On failure only a debug message is shown; the list stays empty
                            // unless entries had already arrived.
                            App.showDebugMessage("R&D: query folders but failed.");
                        }
                    };


            @Override
            protected Void doInBackground(Void... params) {
                // Any type code other than these three runs no query and leaves the list empty.
                if (folderType == MediaPickerActivity.TAB_TYPE_AUDIO)
                    MediaInfoReader.queryAudioFolders(context, callback);
                else if (folderType == MediaPickerActivity.TAB_TYPE_PHOTO)
                    MediaInfoReader.queryPhotoFolders(context, callback);
                else if (folderType == MediaPickerActivity.TAB_TYPE_VIDEO)
                    MediaInfoReader.queryVideoFolders(context, callback);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                folders.addAll(found);
                // Without this call the RecyclerView would keep showing the empty list it saw at
                // creation.
                notifyDataSetChanged();
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public int getItemCount() {
        // Stays 0 until the background query's onPostExecute has added the folders.
        return folders == null ? 0 : folders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.list_folder_item, parent, false);
        // Any type other than audio or photo gets a video holder.
        if (folderType == MediaPickerActivity.TAB_TYPE_AUDIO)
            return new AudioFolderHolder(view, folderClickListener);
        else if (folderType == MediaPickerActivity.TAB_TYPE_PHOTO)
            return new PhotoFolderHolder(view, folderClickListener);
        else {
            return new VideoFolderHolder(view, folderClickListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FolderViewHolder viewHolder = (FolderViewHolder) holder;

        // Holders are recycled, so the folder entry is replaced on every bind, and the click
        // handler and thumbnail code read whatever entry is bound at that moment.
        viewHolder.folder = folders.get(position);

        // The old lookup reads the holder's folder field when it finishes, and that field now
        // holds the new entry, so without this cancel it would store its item on the wrong folder
        // and show the wrong picture.
        if (viewHolder.thumbnailTask != null)
            viewHolder.thumbnailTask.cancel(true);

        viewHolder.titleView.setText(viewHolder.folder.name);
        // The content description carries the folder name after a fixed prefix.
        viewHolder.titleView.setContentDescription("[AID]" + viewHolder.folder.name);

        // Counts above 9999 are capped, so 12345 shows as "(9999+)" and 42 shows as "(42)".
        final String size = viewHolder.folder.count > 9999 ?
                "9999+" : ("" + viewHolder.folder.count);
        viewHolder.countView.setText("(" + size + ")");

        // Must come last, because loadThumbnail reads the folder entry assigned above.
        viewHolder.loadThumbnail();
    }

    /**
     * whatever type it is, it will include thumbnail, title and count.
     */
    abstract static class FolderViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final TextView titleView;
        final TextView countView;
        /**
         * Null until the first bind.
         */
        MediaEntry folder = null;
        /**
         * Keeps the latest lookup so the next bind can cancel it.
         */
        AsyncTask<Void, Void, MediaItem> thumbnailTask = null;

        FolderViewHolder(View v, final FolderClickListener listener) {
            super(v);
            this.thumbnailView = (ImageView) v.findViewById(R.id.mediaItemThumb);
            this.titleView = (TextView) v.findViewById(R.id.mediaItemTitle);
            this.countView = (TextView) v.findViewById(R.id.mediaItemCount);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the entry bound at click time, not the one bound when the holder was
                    // created.
                    if (listener != null)
                        listener.onFolderClick(folder.id, folder.name);
                }
            });
        }

        final void showThumbnail(Uri uri, int defaultResId) {
            // Glide is given the application context, so the request follows the application's
            // lifecycle rather than an activity's, and the placeholder stays in view until the
            // image loads.
            Glide.with(
                    itemView.getContext().getApplicationContext())
                    .load(uri)
                    .placeholder(defaultResId)
                    .centerCrop()
                    .crossFade()
                    .into(thumbnailView);
        }

        // After filling up other information required for this view holder, call
        // this function to display thumbnail of this item.
        abstract void loadThumbnail();
    }


    private final class VideoFolderHolder extends FolderViewHolder {
        VideoFolderHolder(View v, final FolderClickListener listener) {
            super(v, listener);
        }

        @Override
        final void loadThumbnail() {
            // A folder whose item was cached by an earlier lookup shows it at once with no new
            // query.
            if (folder.item != null)
                showThumbnail(folder.item.getUri(), R.drawable.thumbnail_video_default_n);
            else {
                // Clears any Glide request left on this recycled view, so an earlier folder's
                // image can't land after the default image is set.
                Glide.clear(thumbnailView);
                thumbnailView.setImageResource(R.drawable.thumbnail_video_default_n);
                // Looks for a video inside the folder's directory, identified by folder.id.
                thumbnailTask = new AsyncTask<Void, Void, MediaItem>() {
                    @Override
                    protected MediaItem doInBackground(Void... params) {
                        return MediaInfoReader.findVideoInFolder(context, folder.id);
                    }

                    @Override
                    protected void onPostExecute(MediaItem mediaItem) {
                        if (mediaItem != null) {
                            // Cached on the shared folder entry, so later binds of this folder
                            // skip the lookup; a null result leaves the default image in place.
                            folder.item = mediaItem;
                            showThumbnail(mediaItem.getUri(),
                                    R.drawable.thumbnail_video_default_n);
                        }
                    }
                };
                thumbnailTask.executeOnExecutor(executor);
            }
        }
    }

    private final class AudioFolderHolder extends FolderViewHolder {
        AudioFolderHolder(View v, final FolderClickListener listener) {
            super(v, listener);
        }

        @Override
        final void loadThumbnail() {
            // Audio folders show the album art of their cached item rather than the item itself.
            if (folder.item != null)
                showThumbnail(folder.item.getAlbumArtUri(),
                      R.drawable.thumbnail_folder_music_default_n);
            else {
                // Same steps as the video holder: clear the view's pending request, show the music
                // default, then search the folder in the background.
                Glide.clear(thumbnailView);
                thumbnailView.setImageResource(R.drawable.thumbnail_folder_music_default_n);
                thumbnailTask = new AsyncTask<Void, Void, MediaItem>() {
                    @Override
                    protected MediaItem doInBackground(Void... params) {
                        return MediaInfoReader.findAudioInFolder(context, folder.id);
                    }

                    @Override
                    protected void onPostExecute(MediaItem mediaItem) {
                        if (mediaItem != null) {
                            // The found audio item is cached on the folder entry and its album art
                            // is shown.
                            folder.item = mediaItem;
                            showThumbnail(mediaItem.getAlbumArtUri(),
                                    R.drawable.thumbnail_folder_music_default_n);
                        }
                    }
                };
                thumbnailTask.executeOnExecutor(executor);
            }
        }
    }

    private final class PhotoFolderHolder extends FolderViewHolder {
        PhotoFolderHolder(View v, final FolderClickListener listener) {
            super(v, listener);
        }

        @Override
        final void loadThumbnail() {
            // Photo folders show the cached photo itself, with the photo default as placeholder.
            if (folder.item != null)
                showThumbnail(folder.item.getUri(), R.drawable.thumbnail_photo_default_n);
            else {
                Glide.clear(thumbnailView);
                thumbnailView.setImageResource(R.drawable.thumbnail_photo_default_n);
                thumbnailTask = new AsyncTask<Void, Void, MediaItem>() {
                    @Override
                    protected MediaItem doInBackground(Void... params) {
                        // A null result leaves the photo default image in place.
                        return MediaInfoReader.findPhotoInFolder(context, folder.id);
                    }

                    @Override
                    protected void onPostExecute(MediaItem mediaItem) {
                        if (mediaItem != null) {
                            folder.item = mediaItem;
                            showThumbnail(mediaItem.getUri(),
                                    R.drawable.thumbnail_photo_default_n);
                        }
                    }
                };
                thumbnailTask.executeOnExecutor(executor);
            }
        }
    }

    /**
     * path receives folder.id, the folder's directory, and displayName receives folder.name.
     */
    interface FolderClickListener {
        void onFolderClick(String path, String displayName);
    }
}
