/*
 * Binds the tutorial items to grid cells: each cell shows the item's title and its thumbnail
 * drawable loaded through Glide. A tap on the cell passes the item's video id to the listener
 * given at construction. The holder keeps the item last bound to it, so after recycling the click
 * handler reports the cell's current item.
 */
package com.valmedex.actionvideo.page.tutorial;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ApplicationVersionSignature;

import slow.actionvideo.slowmotion.R;

public final class TutorialAdapter extends RecyclerView.Adapter {

    private Context context;
    private TutorialItem[] items;

    private OnItemClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.grid_tutorial_item, parent, false);
        return new TutorialViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        TutorialViewHolder viewHolder = (TutorialViewHolder) vh;

        // Stored on the holder so the click handler, set once when the holder is created, reads
        // whichever item the holder currently shows.
        viewHolder.item = items[position];
        viewHolder.nameView.setText(viewHolder.item.title);

        RequestManager requestManager = Glide.with(context.getApplicationContext());
        Integer model = viewHolder.item.thumbnailRes;
        // The signature ties cached thumbnails to the app version, so an update that changes a
        // drawable does not reuse the old cached image; the placeholder shows until the load
        // finishes.
        requestManager.from(Integer.class)
                .signature(ApplicationVersionSignature.obtain(context.getApplicationContext())).load(model)
                .placeholder(R.drawable.thumbnail_video_default_n).centerCrop().crossFade().into(viewHolder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    TutorialAdapter(Context context, TutorialItem[] items, OnItemClickListener listener) {
        this.context = context;
        // A null array becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.items = (items == null) ? new TutorialItem[0] : items;
        this.listener = listener;
    }

    final class TutorialViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView nameView;
        TutorialItem item;

        TutorialViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.tutorialItemThumbnail);
            nameView = (TextView) itemView.findViewById(R.id.tutorialItemName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener, taps do nothing.
                    if (listener != null) {
                        listener.onItemClick(item.videoId);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {

        void onItemClick(String videoId);
    }
}
