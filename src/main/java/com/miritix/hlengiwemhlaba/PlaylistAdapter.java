/*
 * Binds a Playlist's tracks to RecyclerView rows built from a layout the caller supplies, and
 * reads the count, the tracks and the current index from the playlist at each bind rather than
 * copying them. RowHolder turns its adapter position into a track index for the two listener
 * interfaces. setPlaylist swaps the data source and redraws every row, and a null playlist shows
 * no rows.
 */
package com.miritix.hlengiwemhlaba;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap reports the row to
 * the ItemClickListener; a long press opens the activity's context menu, built by the
 * ContextMenuListener, so that the choice reaches onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it, and it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the track count, the titles and which row is current may
        // all change.
        notifyDataSetChanged();
    }

    /** The track shown at a row, or null for an index the list does not show. */
    public AudioItem getItem(int index) {
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist also means onBindViewHolder never reads a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A currentIndex of -1 marks no row; with currentIndex 2, only row 2 is shown bold and
        // activated.
        boolean current = position == playlist.currentIndex();
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state lets a row background that reacts to it mark the current track as
        // well as the bold title.
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout must contain R.id.row_title, or title is null and the first bind
            // fails on setText.
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while a layout is pending or after the row is removed,
            // and a tap is then ignored.
            if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemClickListener.onRowClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position check applies here, so a menu is never built for a row that no
            // longer maps to a track.
            if (contextMenuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                contextMenuListener.onRowContextMenu(menu, getAdapterPosition());
            }
        }
    }

    /**
     * Row positions map one to one onto playlist indexes, so itemIndex can go straight to
     * Playlist.getItem.
     */
    public interface ItemClickListener {
        void onRowClick(int itemIndex);
    }

    public interface ContextMenuListener {
        void onRowContextMenu(ContextMenu menu, int trackIndex);
    }
}
