/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field.
 * Each ViewHolder, inflated from audio_playlist_item, registers itself for taps and context menus
 * and passes them on with its adapter position to the two listeners given at construction.
 * setPlaylist swaps the playlist and redraws every row; assigning the public field directly skips
 * that notification.
 */
package com.Brivarix.newalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title; the current track is in bold. A tap
 * reports the row to the click listener, a long press opens its context menu through the menu
 * listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemMenuListener
    {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never asked to bind
     * from a null playlist.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
        Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        // A null item leaves the row's text empty instead of throwing.
        holder.titleView.setText((item != null) ? item.title : null);
        // Non-current rows are set back to NORMAL because recycled holders keep the style of the
        // row they showed before; the bold only moves when rows are bound again.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;

        ViewHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
