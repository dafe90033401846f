/*
 * The screen supplies the playlist, the row layout and two listeners; the adapter only reads the
 * playlist, through isValidIndex, getItem, isCurrentIndex, size and playerState. Row views are
 * built once per holder with their listeners attached, and onBindViewHolder refills them on each
 * bind, so every view it touches is set on both branches. After the playlist or its current track
 * changes, the screen must call setPlaylist or another notify method for rows to redraw.
 */
package com.miritix.charlottedipanda;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, made from the screen's row layout: the title, the description
 * where the row has a view for it, and on the current track's row a bold title and the player
 * state. A tap reports the row's position; a long press opens the row's context menu for the
 * screen to fill, and its selection reaches the screen's onContextItemSelected.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * description may be null when the row layout lacks row_description; title and state are used
     * without a check, so every layout must have them.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Null means an empty list; getItemCount and getItem check for it.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist, or no rows for null. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when the playlist has none there. */
    public AudioItem getItem(int position) {
        if (playlist != null && playlist.isValidIndex(position))
            return playlist.getItem(position);
        return null;
    }

    /**
     * Makes a row whose tap and context menu report the row's current position; a row no longer
     * in the list reports RecyclerView.NO_POSITION.
     */
    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the position when the event fires, so a
        // recycled row reports where it is now, not where it was made.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners are called without a null check, so the screen must supply both.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist is not null here: binding only happens for positions below getItemCount, which
        // is 0 for null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        if (holder.description != null)
            holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Non-current rows clear and hide the state, so a recycled row that showed the current
        // track does not keep it.
        holder.state.setText(current ? playlist.playerState.name() : null);
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
