/*
 * Lists the .mp4 videos found directly in the primary and secondary external storage folders as a
 * grid, newest first, and handles the per-video actions the adapter reports: play, delete, share
 * and show details. loadVideos scans the folders, sorts the files and installs a fresh
 * VideoListerAdapter. It runs on create and again when a played file turns out to be missing. The
 * adapter's file list is shared: onDelete removes entries from it directly and then notifies the
 * adapter. updateEmptyView toggles the empty message after each load or delete.
 */
package com.valmedex.actionvideo.page.videolister;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.util.DebugUtil;
import com.torletro.util.FileUtils;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaInfoReader;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.page.StorageLocation;
import android.support.v4.content.FileProvider;
import com.valmedex.actionvideo.widget.AlertDialogs;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import slow.actionvideo.slowmotion.R;

public class VideoListerActivity extends BaseActivity {

    /**
     * Resolved each time the page opens. Only the top level of each folder is listed, not
     * subfolders.
     */
    private final File[] STORAGE_DIRS = {
            StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory(),
            StorageLocation.SECONDARY_EXTERNAL_STORAGE.getDirectory()
    };

    /**
     * Replaced by every loadVideos call; the listener callbacks use whichever adapter is current.
     */
    VideoListerAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Panel filled by onShowInfo with the selected video's thumbnail, name, duration and path.
     */
    private View infoPanel;

    private View emptyView;

    private VideoListerAdapter.OnVideoActionListener listener = new VideoListerAdapter.OnVideoActionListener() {

        @Override
        public void onPlay(VideoItem videoItem) {
            File video = videoItem.file;
            // The file can vanish after listing; in that case the user is told and the whole list
            // is rebuilt instead of opening a player.
            if (video.exists()) {
                String mime = MediaInfoReader.extractMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/*");
                Intent playIntent = new Intent(Intent.ACTION_VIEW);
                // A content uri from the FileProvider authority, with read permission granted,
                // lets the player app open a file it could not read by path.
                playIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.valmedex.actionvideo.fileprovider", video), mime);
                playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // If no app can play the type, the tap does nothing.
                    startActivity(playIntent);
                } catch (ActivityNotFoundException e) {
                    // ignore
                }
            } else {
                App.showMessage(App.formatResString(R.string.media_not_found_at_videolist, new Object[]{video.getPath()}));
                loadVideos();
            }
        }

        @Override
        public void onDelete(VideoItem selection, int position) {
            // Captured as finals because the dialog's positive action runs later, after the user
            // confirms.
            final File video = selection.file;
            final int index = position;
            AlertDialogs.AlertBuilder ab = new AlertDialogs.AlertBuilder(
                    VideoListerActivity.this,
                    getString(R.string.delete_selected_video)
            );
            ab.positiveText = getString(R.string.ok);
            ab.positiveAction = new Runnable() {
                @Override
                public void run() {
                    // Counts as success when the file was removed now or was already gone, so a
                    // file deleted elsewhere still leaves the list.
                    if (video.delete() || !video.exists()) {
                        // Clears the highlight and the remembered selection before the row
                        // disappears, so no removed row stays marked.
                        adapter.selection.setSelected(adapter.selection.selected, false);
                        // Removes the entry from the list the adapter reads, using the position
                        // captured when delete was tapped.
                        adapter.files.remove(index);
                        // The first row and all other rows take different notifications.
                        if (index == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemRemoved(index);
                        }
                        // Rescanning the now missing path lets the media store drop its entry, so
                        // other apps stop listing the video.
                        MediaScannerConnection.scanFile(VideoListerActivity.this,
                                new String[]{video.getAbsolutePath()},
                                new String[]{"video/mp4"},
                                null);
                    } else {
                        App.showMessageRes(R.string.delete_selected_video_fail);
                    }
                    // Runs on both branches so the empty message tracks the list after the last
                    // video is removed.
                    updateEmptyView();
                }
            };
            ab.negativeText = getString(R.string.cancel);
            ab.show();
        }

        @Override
        public void onShare(VideoItem selection) {
            File video = selection.file;
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.valmedex.actionvideo.fileprovider", video);
            // Final so the scan callback, which runs later, can still add to it.
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/mp4");
            share.putExtra(Intent.EXTRA_STREAM, uri);

            // The chooser starts only from the scan callback, and EXTRA_STREAM is replaced by the
            // uri the scan reports, if any (a file the media store doesn't take reports none).
            MediaScannerConnection.scanFile(VideoListerActivity.this, new String[]{selection.file.getAbsolutePath()}, new String[]{"video/mp4"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null)
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                        try {
                            startActivity(Intent.createChooser(share, getString(R.string.share_intent_title)));
                        } catch (ActivityNotFoundException e) {
                            /* ignore */
                        }
                    }
            });
        }

        @Override
        @Deprecated
        public void onShowInfo(VideoItem selection) {
            final File video = selection.file;
            ImageView thumbnail = (ImageView) infoPanel.findViewById(R.id.videoListerInfoThumbnail);
            // The thumbnail is loaded from the video file itself, with the splash icon shown until
            // it arrives.
            Glide.with(getApplicationContext()).load(video).placeholder(R.drawable.icon_splash).fitCenter().crossFade().into(thumbnail);

            TextView nameView = (TextView) infoPanel.findViewById(R.id.videoListerInfoFilename);
            nameView.setText(video.getName());

            // "0" is passed as the fallback, and a literal "null" text is also turned into "0", so
            // for both cases Long.parseLong receives 0.
            String _duration = MediaInfoReader.extractMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
            if ("null".equalsIgnoreCase(_duration))
                _duration = "0";

            TextView durationView = (TextView) infoPanel.findViewById(R.id.videoListerInfoDuration);
            durationView.setText(
                    getResources().getString(
                            R.string.panel_tr_duration_format,
                            DebugUtil.formatDuration(Long.parseLong(_duration))
                    )
            );

            String path = FileUtils.getFilePathFromUri(getApplicationContext(), Uri.fromFile(video));
            TextView pathView = (TextView) infoPanel.findViewById(R.id.videoListerInfoPath);
            pathView.setText(path);

            // The play button's listener is replaced on each call, so it plays the video last
            // shown in the panel.
            infoPanel.findViewById(R.id.videoListerInfoPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mime = MediaInfoReader.extractMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/*");
                    Intent playIntent = new Intent(Intent.ACTION_VIEW);
                    playIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.valmedex.actionvideo.fileprovider", video), mime);
                    playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(playIntent);
                    } catch (ActivityNotFoundException e) {
                        // ignore
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_lister);
        // Looked up before loadVideos, which ends with updateEmptyView and needs this view.
        emptyView = findViewById(R.id.videoListerEmptyMessage);
        loadVideos();
        setupToolbar(TITLE_BAR_BACK, R.string.activity_videolister_title);
    }

    final void updateEmptyView() {
        // For example, a null adapter or zero rows shows the message, while one or more rows hide
        // it.
        boolean empty = (adapter == null || adapter.getItemCount() <= 0);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void loadVideos() {
        // Views are looked up again on each load, and recyclerView gets a fresh layout manager and
        // adapter below.
        recyclerView = (RecyclerView) findViewById(R.id.videoListerRecyclerView);
        infoPanel = findViewById(R.id.videoListerSelectionInfo);

        final FileFilter filter = new FileFilter() {
            public boolean accept(File pathname) {
                // Hidden files are dropped first; the name check then lower-cases the name, so
                // "CLIP.MP4" passes while "clip.mov" does not.
                boolean valid = !pathname.isHidden();
                String[] extensions = {
                        ".mp4"
                };

                for (int i = 0; valid && i <= 0; ++i)
                    valid &= pathname.getName().toLowerCase().endsWith(extensions[i]);
                return valid;
            }
        };

        List<File> videos = new ArrayList<>();
        for (File dir : STORAGE_DIRS) {
            // listFiles returns null when the folder is not a directory or cannot be read, and
            // such folders are skipped.
            File[] sub = dir.listFiles(filter);
            if (sub == null || sub.length <= 0)
                continue;
            for (File file : sub) {
                videos.add(file);
            }
        }

        // Newest first
        Collections.sort(videos, new Comparator() {
            @Override
            public int compare(Object f1, Object f2) {
                long l1 = ((File) f1).lastModified();
                long l2 = ((File) f2).lastModified();
                // Sorts in descending order: with f1 modified at 100 and f2 at 200 this returns 1,
                // placing f2 first; equal times return 0.
                return l1 < l2 ? 1 : (l1 > l2 ? -1 : 0);
            }
        });

        final int gridColumns = this.getResources().getInteger(R.integer.video_list_grid_count);
        GridLayoutManager gridMgr = new GridLayoutManager(getApplicationContext(), gridColumns);
        // A new adapter starts with no selection, so reloading clears any highlighted row.
        adapter = new VideoListerAdapter(getApplicationContext(), videos, listener);
        recyclerView.setLayoutManager(gridMgr);
        recyclerView.setAdapter(adapter);

        updateEmptyView();
    }
}
