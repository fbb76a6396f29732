/*
 * Binds each row of a Playlist to the three text views of a RowHolder and hands taps and long
 * presses back to the listeners given to the constructor, along with the row's position. The
 * screen can swap the playlist or the cache store at any time, and every row is then bound again.
 * The status column shows one of two things: the playback state name for the current track, or the
 * cache type label for a cached track.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, for the current track or a track in the cache,
 * its state. A tap plays the row's track; a long press opens the row's context menu, which the
 * screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the row's adapter position at the time of the tap, not the position the row had when it
     * was bound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * When this is null the list is empty, so onBindViewHolder runs only while it is set and does
     * not check it again.
     */
    Playlist playlist;
    /**
     * May be null; rows then show only the playback status, never a cache label.
     */
    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, CacheStore cacheStore) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // There is no diff: every visible row is bound again against the new playlist.
        notifyDataSetChanged();
    }

    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent for its layout params but not attached, because
        // RecyclerView attaches it itself.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An item with a null or empty title shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        String status = "";
        // Playback state comes first; for example, a current track that is Stopped but also cached
        // falls through to the cache label, while a Playing current track shows its state name
        // even if it is cached.
        if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            status = playlist.playbackState.name();
        } else if (cacheStore != null && cacheStore.contains(item.uri)) {
            status = cacheStore.getType(item.uri).getLabel(context);
        }
        holder.status.setText(status);
        // Marks the current row whatever its playback state, including Stopped.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // During a layout change this can be RecyclerView.NO_POSITION (-1), and the
                // listener receives it as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemMenu(menu, getAdapterPosition());
            }
        }
    }
}
