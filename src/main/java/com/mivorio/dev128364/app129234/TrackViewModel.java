package com.mivorio.dev128364.app129234;

import android.databinding.BaseObservable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * What a track row (binding/GuidedItemBinding) shows: the item's title and description, its
 * playlist's artwork when there is one; a tap on the row plays the item, a long press opens its
 * context menu.
 */
public class TrackViewModel extends BaseObservable {

	/** Artwork entries by id, so the rows of one playlist share theirs. */
	public static final class ArtCache {
		public static final class ArtEntry {
			final String url;
			/** The size in px the art is loaded at. */
			public int targetSize;

			ArtEntry(String url) {
				this.url = url;
			}
		}

		/**
		 * Shared by every view model; all access goes through the synchronized get.
		 */
		private static final android.util.SparseArray<ArtEntry> entries = new android.util.SparseArray<ArtEntry>();

		static synchronized ArtEntry get(int id, String url) {
			ArtEntry entry = entries.get(id);
			// An id reused for another URL replaces the entry, so its targetSize starts over at 0.
			if (entry == null || !entry.url.equals(url)) {
				entry = new ArtEntry(url);
				entries.put(id, entry);
			}
			return entry;
		}
	}

	public int thumbSize;
	private final AudioItem item;
	private final String artwork;
	private final PlaylistAdapter.TrackClickListener clickListener;

	public TrackViewModel(AudioItem item, String artwork, int thumbSize, PlaylistAdapter.TrackClickListener clickListener) {
		this.item = item;
		this.artwork = artwork;
		this.thumbSize = thumbSize;
		this.clickListener = clickListener;
	}

	public String getTitle() {
		return item.title;
	}

	public CharSequence getSubtitle() {
		return item.description;
	}

	/** Stations and files here carry no length. */
	public CharSequence getDuration() {
		return "";
	}

	public boolean isTitleVisible() {
		return item.title != null && item.title.length() > 0;
	}

	public boolean isDurationVisible() {
		return false;
	}

	/** The id of the row's artwork, -1 for none. */
	public int getArtId() {
		// The sign bit is masked off so ids are 0 or more and -1 can mean none. For example, a
		// hashCode of -5 gives 2147483643.
		return artwork != null && artwork.length() > 0 ? artwork.hashCode() & 0x7fffffff : -1;
	}

	public ArtCache.ArtEntry getArt(int artId) {
		return artId < 0 ? null : ArtCache.get(artId, artwork);
	}

	/** Shows the art in the view, or hides the view when there is none. */
	public static void loadArt(ImageView view, ArtCache.ArtEntry entry) {
		if (entry == null) {
			view.setVisibility(View.GONE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		// With no target size, the view's layout width is used.
		int size = entry.targetSize > 0 ? entry.targetSize : view.getLayoutParams().width;
		Glide.with(view.getContext()).load(entry.url).override(size, size).into(view);
	}

	public void onItemClick(View view, TrackItem item) {
		if (item != null && clickListener != null) {
			clickListener.onTrackClick(item.position);
		}
	}

	/** Not handled here, so the long press opens the row's context menu. */
	public boolean onItemLongClick(View view, TrackItem item) {
		// Returning false leaves the long press unconsumed.
		return false;
	}
}
