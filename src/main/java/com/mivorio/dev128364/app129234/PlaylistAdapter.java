/*
 * Fills one row per playlist item from rowLayout through GuidedItemBinding. onCreateViewHolder
 * inflates a row and attaches a context-menu hook. onBindViewHolder sets the view-model, position
 * and item variables, then marks the current item's row as activated. A null playlist gives zero
 * rows. setPlaylist swaps the list and rebinds everything.
 */
package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev128364.app129234.binding.GuidedItemBinding;

/** Shows a playlist's items in rows bound by GuidedItemBinding; the current item's row is activated. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Handed to every row's TrackViewModel.
	 */
	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	/**
	 * May be null; then opening a row's context menu passes nothing on.
	 */
	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/** Binding variable ids of GuidedItemBinding. */
	private static final int VARIABLE_VIEW_MODEL = 9;
	private static final int VARIABLE_POSITION = 14;
	private static final int VARIABLE_ITEM = 50;

	static final class RowHolder extends RecyclerView.ViewHolder {
		final GuidedItemBinding binding;

		RowHolder(GuidedItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * The pixel size of R.dimen.track_art_size, read once and passed to each TrackViewModel.
	 */
	private final int thumbSize;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
		this.thumbSize = context.getResources().getDimensionPixelSize(R.dimen.track_art_size);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new list can differ entirely from the old one, so every row is rebound.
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
		final RowHolder holder = new RowHolder((GuidedItemBinding) DataBindingUtil.inflate(inflater, rowLayout, parent, false));
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (contextMenuListener != null) {
					// The position is read when the menu opens, not when the holder is made,
					// because a holder is reused for other rows. It can be
					// RecyclerView.NO_POSITION (-1) while the data awaits layout.
					contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Binding only happens for positions below getItemCount, which is 0 for a null playlist,
		// so playlist is set here.
		AudioItem item = playlist.getItem(position);
		holder.binding.setVariable(VARIABLE_VIEW_MODEL, new TrackViewModel(item, playlist.artwork, thumbSize, clickListener));
		holder.binding.setVariable(VARIABLE_POSITION, position);
		holder.binding.setVariable(VARIABLE_ITEM, new TrackItem(position, item));
		// Applies the variables now, so the row is measured and drawn with this item rather than a
		// frame later.
		holder.binding.executePendingBindings();
		// This is set on every bind because a recycled row keeps its old state. With currentIndex
		// -1, no row is activated.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
