/*
 * Binds a list of library items to cards in a RecyclerView. Each bind sets the label, clears the
 * old thumbnail and starts a background load. Each ViewHolder registers itself as its card's click
 * and long-click handler. A tap is matched to the holder's current position, so the item handed on
 * is the one at that index in the shared list when the tap happens.
 */
package com.valmedex.actionvideo.page.preview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmedex.actionvideo.libraries.LibraryItem;

import java.util.ArrayList;

import slow.actionvideo.slowmotion.R;

/**
 * The title library row: one card per title effect, with its thumbnail and label. A tap hands the
 * item and its position (the item type) to onItemClick, a long press to onItemPreview.
 */
public class TitleLibraryAdapter extends RecyclerView.Adapter<TitleLibraryAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(LibraryItem item, int itemType);

        void onItemPreview(LibraryItem item);
    }

    /**
     * Held by reference, not copied: whoever changes this list must notify the adapter, or
     * positions and getItemCount go stale.
     */
    final ArrayList<LibraryItem> items;
    final ItemListener listener;

    public TitleLibraryAdapter(ArrayList<LibraryItem> items, ItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_title_library_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LibraryItem item = items.get(position);
        holder.mediaItem = item;
        holder.labelView.setText(item.label);
        // Cleared first because holders are recycled; without it a reused card shows the previous
        // item's image until the new load finishes.
        holder.thumbnailView.setImageDrawable(null);
        // The effect's thumbnail is read from the assets off the UI thread.
        new ImageLoadTask(holder, item).execute();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final ImageView thumbnailView;
        final TextView labelView;
        LibraryItem mediaItem;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.title_library_item_thumbnail);
            labelView = (TextView) itemView.findViewById(R.id.title_library_item_label);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time rather than kept from binding. It is NO_POSITION while the holder
            // is being removed or data changes await layout, and such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(items.get(position), position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                // False leaves the long press unconsumed; the true below consumes it, so no click
                // follows.
                return false;
            }
            listener.onItemPreview(items.get(position));
            return true;
        }
    }
}
