/*
 * Adapter for the video grid: it binds each File in a list it shares with VideoListerActivity to a
 * cell and tracks one selected row. It forwards each cell's play, delete, share and tap actions to
 * a listener. Rows use stable ids derived from the file path, and SelectionTracker remembers the
 * selected row by that id rather than by holder, because holders are recycled. On bind, a holder
 * whose id matches is highlighted again and becomes the tracked holder, so clearing the selection
 * later un-highlights the view that shows the selected file.
 */
package com.valmedex.actionvideo.page.videolister;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;

import java.io.File;
import java.util.List;

import slow.actionvideo.slowmotion.R;

public class VideoListerAdapter extends RecyclerView.Adapter {

    private final static String TAG = VideoListerAdapter.class.getSimpleName();

    private Context context;
    /**
     * Shared with the activity, which removes deleted entries and then notifies this adapter.
     */
    List<File> files;

    SelectionTracker<VideoViewHolder> selection = new SelectionTracker<>();

    private OnVideoActionListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.grid_video_lister_item, parent, false);
        return new VideoViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        VideoViewHolder viewHolder = (VideoViewHolder) vh;
        File videoUnit = files.get(position);

        // A new VideoItem is made on each bind; the click handlers read this field, so they act on
        // the file the holder currently shows.
        viewHolder.item = new VideoItem(videoUnit);
        // Every bind resets the highlight, because a recycled holder may still carry the selected
        // look from another file.
        selection.applyHighlight(
                viewHolder.thumbnail,
                viewHolder.mask,
                selection.isSelected(viewHolder));
        // Keeps selected pointing at the holder that now shows the selected file, so setSelected
        // un-highlights the right view.
        if (selection.isSelected(viewHolder)) {
            selection.selected = viewHolder;
        }

        RequestManager requestManager = Glide.with(context.getApplicationContext());
        // Each thumbnail fades in from 30% to full opacity over 500 ms once Glide delivers it.
        requestManager.load(videoUnit).placeholder(R.drawable.thumbnail_video_default_n).centerCrop().animate(new ViewPropertyAnimation.Animator() {
            @Override
            public void animate(View view) {
                AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
                animation.setDuration(500);
                view.startAnimation(animation);
            }
        }).into(viewHolder.thumbnail);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the file, so a row keeps its id when rows above it are removed.
        return files.get(position).getAbsolutePath().hashCode();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public VideoListerAdapter(Context context, List<File> files, OnVideoActionListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
        // Stable ids can only be switched on while no observer is registered
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        // The holder's getItemId, which SelectionTracker compares, carries the path-hash id only
        // while stable ids are on; otherwise every holder would report -1, the no-selection
        // marker.
        setHasStableIds(true);
    }

    private interface SelectableHolder {
        View getMaskView();

        View getThumbnailView();
    }

    final class VideoViewHolder extends RecyclerView.ViewHolder implements SelectableHolder {

        final ImageView thumbnail;

        final ViewGroup mask;

        VideoItem item;

        VideoViewHolder(View itemView, final OnVideoActionListener listener) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.videoListerItemThumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap toggles the row: tapping the selected row clears the selection, and
                    // tapping another row moves it there.
                    selection.setSelected(VideoViewHolder.this, !selection.isSelected(VideoViewHolder.this));
                    if (listener != null) {
                        listener.onShowInfo(item.copy());
                    }
                }
            });

            mask = (ViewGroup) itemView.findViewById(R.id.videoListItemMask);

            itemView.findViewById(R.id.videoListPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPlay(item.copy());
                    }
                }
            });

            itemView.findViewById(R.id.videoListDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the holder's current adapter position, which the activity uses to
                        // remove the row after confirmation.
                        listener.onDelete(item.copy(), getAdapterPosition());
                    }
                }
            });

            itemView.findViewById(R.id.videoListShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShare(item.copy());
                    }
                }
            });
        }

        @Override
        public View getThumbnailView() {
            return thumbnail;
        }


        @Override
        public View getMaskView() {
            return mask;
        }

    }

    public interface OnVideoActionListener {

        void onPlay(VideoItem selection);

        void onDelete(VideoItem selection, int position);

        void onShare(VideoItem selection);

        @Deprecated
        void onShowInfo(VideoItem selection);
    }

    final class SelectionTracker<Holder extends RecyclerView.ViewHolder & SelectableHolder> {

        Holder selected;

        /**
         * -1 means no selection; the value is compared against the holder's getItemId, which
         * carries the path-hash id.
         */
        private long selectedId = -1L;

        final boolean isSelected(Holder item) {
            return item != null && item.getItemId() == selectedId;
        }

        final void setSelected(Holder item, boolean toSelect) {
            // The old holder is un-highlighted before selected is overwritten, and the new one is
            // highlighted afterwards. With toSelect false, only the first step has an effect,
            // since selected becomes null.
            updateHighlight(selected, false);
            selected = (toSelect) ? item : null;
            selectedId = (toSelect) ? item.getItemId() : -1L;
            updateHighlight(selected, true);
        }

        private void updateHighlight(Holder item, boolean isSelectedHolder) {
            if (item != null) {
                applyHighlight(item.getThumbnailView(), item.getMaskView(), isSelectedHolder);
            }
        }

        final void applyHighlight(View thumbnailView, View maskView, boolean isSelectedHolder) {
            // Selected rows get the main blue background and a visible mask; other rows get the
            // border color and no mask.
            thumbnailView.setBackgroundColor(isSelectedHolder ? context.getResources().getColor(R.color.app_main_blue) : context.getResources().getColor(R.color.video_thumbnail_image_bolder));
            maskView.setVisibility(isSelectedHolder ? View.VISIBLE : View.GONE);
        }

    }

}
