/*
 * Feeds a RecyclerView from a Playlist and an optional download cache. The item count and every
 * row come straight from the playlist, which may be null or replaced at any time. Rows are
 * inflated from the layout id the screen passes in, and that layout must contain row_title,
 * row_description and row_status text views. The adapter keeps no per-row state, so setPlaylist
 * and setCache simply refresh every row. Taps and context menus report the row's current adapter
 * position to the two listeners, and those listeners look the track up again with getItem.
 */
package com.peldano.raftaar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track in the screen's row layout. The current track's row is activated, and
 * a downloadable track's row tells whether the cache holds it. A tap reports the row's index, a
 * long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    public interface TrackContextListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;
    /**
     * Null until a cache is attached; until then, rows show no download status.
     */
    private AudioCacheManager cache;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist may differ from the old one in length and
        // order.
        notifyDataSetChanged();
    }

    /**
     * The download cache that the rows show, or null while there is none.
     */
    public void setCache(AudioCacheManager cache) {
        this.cache = cache;
        // Any row's status may change when the cache changes, hence the full refresh.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Returns null when there is no playlist instead of throwing.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so that the layout's parameters are applied.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is set whenever this line runs.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        // 0 means no status text; any other value is a string resource id.
        int status = 0;
        if (cache != null && item != null && item.isDownloadable()) {
            // DOWNLOADING is checked first, so it wins when the cache would also report the track
            // as downloaded.
            if (cache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                status = R.string.downloading;
            } else if (cache.isDownloaded(item.uri)) {
                status = R.string.downloaded;
            }
        }
        // Set even when there is no status, because a recycled holder would otherwise keep the
        // previous row's text.
        holder.statusView.setText(status != 0 ? holder.itemView.getContext().getString(status) : "");
    }

    /**
     * An inner, non-static class so it can reach the adapter's listeners. It registers itself as
     * its row's click and context-menu listener once, and then serves whatever position it is
     * rebound to.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView)row.findViewById(R.id.row_title);
            descriptionView = (TextView)row.findViewById(R.id.row_description);
            statusView = (TextView)row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the time of the tap; during a pending
            // refresh it can be RecyclerView.NO_POSITION (-1), which is passed on unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds its entries to the menu that the view system is building for this
            // long press.
            contextListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
