package com.miritix.charlottedipanda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TrackViewHolder(android.view.View view) { super(view); }
    }

    public TrackAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) { }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }

    public AudioItem getItem(int position) { throw new UnsupportedOperationException(); }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException(); }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) { throw new UnsupportedOperationException(); }

    @Override
    public int getItemCount() { throw new UnsupportedOperationException(); }
}
