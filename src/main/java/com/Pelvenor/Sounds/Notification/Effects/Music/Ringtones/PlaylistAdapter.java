/*
 * Shows a Playlist as RecyclerView rows. onCreateViewHolder inflates a row and wires its tap and
 * long-press handlers once per holder, and onBindViewHolder fills in the title and status for
 * whatever position the holder shows at that moment. The playlist is shared state, read on every
 * bind and count. Swapping it through setPlaylist redraws all rows, but a change inside the same
 * playlist, such as a new current track or player state, only shows once the adapter is notified.
 * Taps and context menus go to the two listeners with the holder's current position.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title, and the current track is marked as
 * playing, paused or selected. A tap reports the row's position; a long press builds the row's
 * context menu through the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the menu for a long-pressed row, given that row's adapter position.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            statusView = itemView.findViewById(R.id.row_status);
        }
    }

    /**
     * Built once from the constructor's context and reused for every inflated row.
     */
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Not final because setPlaylist swaps it. Null is allowed and then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, null outside the list or without a playlist.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is made, because
                // RecyclerView rebinds the same holder to other positions as the list scrolls or
                // changes.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same lookup as the click handler, so the menu is built for the row the
                // holder shows when the long press opens it.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.getDisplayTitle());

        // 0 means no status text, since no string resource has id 0. Only the row at the
        // playlist's current index gets a status.
        int status = 0;
        if (playlist.isCurrentIndex(position)) {
            // Any player state other than Playing and Paused shows the current row as selected.
            switch (playlist.playerState) {
                case Playing:
                    status = R.string.status_playing;
                    break;

                case Paused:
                    status = R.string.status_paused;
                    break;

                default:
                    status = R.string.status_selected;
            }
        }

        if (status != 0) {
            holder.statusView.setText(status);
        } else {
            // Cleared explicitly, because a recycled holder may still carry the text from the row
            // that was current.
            holder.statusView.setText("");
        }
        // Activation follows the status, so the current row is drawn highlighted and a reused
        // holder that was current before loses the highlight.
        holder.itemView.setActivated(status != 0);
    }
}
