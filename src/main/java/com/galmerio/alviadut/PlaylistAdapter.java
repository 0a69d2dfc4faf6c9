/*
 * Shows a Playlist in a RecyclerView: each row, inflated from the layout id given to the
 * constructor, displays one AudioItem's title and description and is marked activated when it is
 * the playlist's current track. Taps and context-menu requests on a row go to the two listeners,
 * together with the row's adapter position at that moment. A null playlist shows as an empty list,
 * and setPlaylist swaps the data and redraws every row.
 */
package com.galmerio.alviadut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    interface OnItemClickListener {
        void onTrackSelected(int which);
    }

    /**
     * Fills the context menu built for a row, given that row's adapter position.
     */
    interface OnItemLongClickListener {
        void populateTrackMenu(ContextMenu menu, int trackIndex);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    /**
     * Layout resource inflated for every row; it must hold views with the ids title and
     * description, because ViewHolder looks them up and onBindViewHolder sets their text.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every visible row is rebound; no finer change events are
        // sent.
        notifyDataSetChanged();
    }

    /**
     * Gives null both when there is no playlist and when the position is out of range, so callers
     * may pass any position.
     */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the row's layout params are resolved against it.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // There is no null check here: with no playlist, getItemCount returns 0, so RecyclerView
        // never asks to bind a row.
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A changed current track shows only on rows that are bound again.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than taken from the bound position, so
                // a row that moved since binding reports where it is now. During an update this
                // can be RecyclerView.NO_POSITION, which the listener receives as is.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Like the click handler, this reads the row's position when the menu is built.
                longClickListener.populateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
