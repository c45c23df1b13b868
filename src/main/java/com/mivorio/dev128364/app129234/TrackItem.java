package com.mivorio.dev128364.app129234;

/** The item a track row shows, with its place in the list. */
public final class TrackItem {
	/**
	 * The index passed to the click listener when the row is tapped.
	 */
	public final int position;
	public final AudioItem audioItem;

	public TrackItem(int position, AudioItem audioItem) {
		this.position = position;
		this.audioItem = audioItem;
	}
}
