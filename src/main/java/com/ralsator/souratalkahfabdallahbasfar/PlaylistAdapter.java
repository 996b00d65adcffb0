/*
 * Binds each Playlist item to one inflated playlist_item row and reports taps and context-menu
 * requests to the two listeners as adapter positions. setPlaylist swaps the list and redraws every
 * row, and a null list shows nothing. onCreateViewHolder attaches the listeners once per holder.
 * onBindViewHolder resets the title and the current-track marking each time a row is reused.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a playlist, one row with its title each, the current track in bold. A tap
 * selects a track; a long press opens the context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the adapter position read when the tap happens, which is RecyclerView.NO_POSITION (-1)
     * if the row is no longer bound to an item.
     */
    public interface PlaylistItemListener {
        void onPlaylistItemSelected(int index);
    }

    public interface PlaylistMenuListener {
        void onCreateItemMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    /** null when the rows have no context menu */
    private final PlaylistMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Returns null rather than throwing when no playlist is set; any other index goes to
     * Playlist.getItem unchanged.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        // notifyDataSetChanged redraws every row, since the new list may differ in size and in its
        // current track.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners ask the holder for its position when the event fires rather than capturing
        // it here, because one holder is rebound to many positions.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onPlaylistItemSelected(holder.getAdapterPosition());
            }
        });
        // Rows get a context menu only when a menu listener was given; Podcast27392 passes null,
        // so its rows have none.
        if (menuListener != null) {
            holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        // The current track is marked
        final boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }
}
