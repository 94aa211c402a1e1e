/*
 * Adapts a Playlist to a RecyclerView. The row count and each row's content come from the
 * playlist, and a null playlist shows as an empty list. setPlaylist swaps the playlist and rebinds
 * every row. Each RowHolder looks up its views once and forwards clicks and context-menu creation
 * using the holder's current adapter position. When a menu opens, the listener adds its entries
 * first and the cache entries follow, gated by the mutable offersCacheActions flag.
 */
package com.mivorio.dev731714.app796862;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row per track in the screen's row layout (R.id.row_title,
 * R.id.row_description, R.id.row_indicator). The current track's row shows whether it plays or is
 * paused. A click on a row goes to the ItemClickListener; a long press opens the row's context
 * menu, which the ContextMenuListener fills and to which the adapter adds the cache actions of a
 * track that can be downloaded. Each menu entry's item id is the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    // The screens' context menu groups for the cache actions
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    /**
     * A menu handler reads the group id to learn the action and the item id to learn the row.
     */
    static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * When false, a long press shows only the listener's entries.
     */
    boolean offersCacheActions = true;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null. getItem and getItemCount then act as if the list were empty, so
     * onBindViewHolder is never reached without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because nothing records which rows differ between the old and
        // new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        AudioService.PlaybackState state = playlist.playerState;
        // For example, on the current row a Paused state shows the pause icon and any other state
        // except Stopped shows the play arrow.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            holder.indicator.setImageResource(state == AudioService.PlaybackState.Paused ?
                    R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space so the text does not shift. It must also be set
            // explicitly, because a recycled holder may still show the icon from its previous row.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time because rows can move after binding without
            // being rebound.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // All four cache entries carry the same item id, the row index, and differ only by
            // group.
            contextMenuListener.onCreateItemContextMenu(menu, index);

            AudioItem item = getItem(index);
            // A live stream gets no cache entries even when it is downloadable.
            if (offersCacheActions && item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
