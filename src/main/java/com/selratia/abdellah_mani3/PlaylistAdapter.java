/*
 * Binds a Playlist to RecyclerView rows: getItemCount and getItem read the playlist,
 * onCreateViewHolder inflates the layout given at construction, and onBindViewHolder fills a row
 * from the item at its position. setPlaylist swaps the data and redraws every row. Row holders
 * forward taps and context-menu creation to the two listeners with their current adapter position,
 * so a listener should check that position, for example through getItem, which yields null outside
 * the playlist.
 */
package com.selratia.abdellah_mani3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A tap on a row goes to the {@link ItemClickListener}, a long
 * press opens a context menu that the {@link ContextMenuListener} fills; the current track's row
 * shows its title in bold and the player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * The position can be RecyclerView.NO_POSITION (-1) when the row is being removed or the data
     * is being rebound.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Each row layout must hold row_title, row_description and row_state TextViews, since
     * RowHolder looks up and writes all three.
     */
    private final int rowLayout;
    /**
     * May be null; getItemCount and getItem then treat the playlist as empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may share no rows with the old one.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when the position is not in the playlist. */
    public Object getItem(int position)
    {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // No null check here: a null playlist gives zero rows, so there is no position to bind.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description hides the view so the row closes up to the title.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        boolean current = playlist.isCurrentIndex(position);
        // Both branches set the typeface and the state visibility because holders are recycled,
        // and a holder that last showed the current track would otherwise keep bold text and a
        // stale state.
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        if(current)
        {
            holder.state.setText(stateText(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        }
        else
            holder.state.setVisibility(View.GONE);
    }

    /**
     * The state must not be null, since a switch on a null enum throws NullPointerException; any
     * state other than Preparing, Playing or Paused reads as stopped.
     */
    private static int stateText(AudioService.State state)
    {
        switch(state)
        {
            case Preparing:
                return R.string.audio_state_preparing;
            case Playing:
                return R.string.audio_state_playing;
            case Paused:
                return R.string.audio_state_paused;
            default:
                return R.string.audio_state_stopped;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            state = (TextView)row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at tap time rather than bind time, so it follows later inserts
            // and removals.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
