/*
 * Rows come from the Playlist given at construction or through setPlaylist. A null playlist shows
 * no rows. The row at the playlist's current index is drawn activated. Each RowHolder passes its
 * adapter position to the station's listeners, so taps and menu items refer to indexes in the same
 * playlist.
 */
package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A station's tracks in a list, one row layout per station: a tap goes to the ItemClickListener,
 * a long press builds the row's context menu through the ContextMenuListener.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache actions' titles, for groups 11 to 19 in order. */
    private static final int[] CACHE_ACTIONS = {R.string.cache_download_and_play, R.string.cache_download,
            R.string.cache_cancel_download, R.string.cache_play, R.string.cache_play_in_background,
            R.string.cache_pause, R.string.cache_stop, R.string.cache_reset, R.string.cache_delete_download};

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null. It is replaced only through setPlaylist, which also redraws the list.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener itemClickListener,
                     ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are rebound, because the new playlist can differ in size and in its current
        // index.
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or the index is out of range, for example -1 when a
     * row has no adapter position.
     */
    AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // This is reached only when getItemCount is above zero, and that needs a non-null
        // playlist, so no null check is made here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state marks the playing row. Moving the current index shows only after the
        // row is bound again.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) while the row is being removed. It
            // is passed on as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        /**
         * The station's own items first, then, for a downloadable track that is not a live
         * stream, the cache actions (groups 11 to 19, the track's index as item id).
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The station's own entries are added first, so they appear above the cache actions.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            // isDownloadable holds only for REMOTE tracks, so live streams and assets never get
            // the cache actions.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                for (int i = 0; i < CACHE_ACTIONS.length; i++) {
                    // The group picks the action and the item id carries the row. For example, at
                    // row 4, i = 2 adds group 13 (cancel download) with id 4.
                    menu.add(11 + i, position, 0, CACHE_ACTIONS[i]);
                }
            }
        }
    }
}
