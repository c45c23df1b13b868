/*
 * Holds a playlist and an optional cache manager that either setter can swap, redrawing every row.
 * Row count and items read through the playlist and are empty while it is null. Each inflated row
 * gets its tap and context-menu handlers once, and binding fills its text from the item and the
 * cache.
 */
package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a podcast's episodes: title, date, length (with the saved position when there is one) and
 * the audio cache's state. A tap on a row opens the episode, a long press its context menu; the
 * current episode's row is activated.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

	/** Marks a screen that follows changes of its playlist. */
	public interface OnPlaylistChangeListener {
	}

	/** Marks a screen that follows changes of the audio cache. */
	public interface OnCacheChangeListener {
	}

	/**
	 * The four text views are looked up once per inflated row, so each rebind reuses them instead
	 * of searching the row again.
	 */
	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView subtitle;
		final TextView duration;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			subtitle = (TextView) row.findViewById(R.id.track_row_subtitle);
			duration = (TextView) row.findViewById(R.id.track_row_duration);
			status = (TextView) row.findViewById(R.id.track_row_status);
		}
	}

	private final Context context;
	private final PlaylistAdapter.TrackClickListener clickListener;
	private final PlaylistAdapter.TrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;
	private CacheManager cacheManager;

	public PodcastListAdapter(Context context, PlaylistAdapter.TrackClickListener clickListener,
			PlaylistAdapter.TrackContextMenuListener contextMenuListener, Playlist playlist, CacheManager cacheManager,
			int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheManager = cacheManager;
		this.rowLayout = rowLayout;
	}

	/**
	 * A null playlist empties the list, since getItemCount then reports 0 and getItem returns
	 * null.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The cache the rows read their state from; null shows none. */
	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The RecyclerView adds the row itself, so it is inflated against parent for its layout
		// params but not attached.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The position is read when the tap happens, not when the row was bound, so a
					// reused or shifted row reports where it is now; during removal it can be
					// RecyclerView.NO_POSITION (-1), which is passed on as is.
					clickListener.onTrackClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (contextMenuListener != null) {
					contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Binding only happens while getItemCount is above 0, which needs a non-null playlist.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// A year that parses becomes an abbreviated date; otherwise the raw year text is shown.
		Date date = DateParser.parse(item.year);
		holder.subtitle.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.year);
		// item.duration is in seconds, and 0 or less shows nothing; e.g. 3725 gives "62:05".
		String length = item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "";
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheManager != null) {
			int saved = cacheManager.getCacheIndex(item.url);
			// The saved value goes to formatTime, so it is taken as milliseconds: saved 65000 with
			// duration 300 shows "1:05 / 5:00", and with no duration just "1:05".
			if (saved > 0) {
				length = TimeFormatter.formatTime(saved) + (length.length() > 0 ? " / " + length : "");
			}
			// Without a cache manager the row shows the NONE state and no saved position.
			state = cacheManager.getStatus(item.url);
		}
		holder.duration.setText(length);
		holder.status.setText(state.getDisplayText(context));
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
