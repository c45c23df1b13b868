package com.mivorio.dev128364.app129234;

/**
 * Holds the listener interfaces that the audio list screens implement; the podcast list adapter
 * itself comes with the podcast screens.
 */
public class PodcastListAdapter {

	/** Marks a screen that follows changes of its playlist. */
	public interface OnPlaylistChangeListener {
	}

	/** Marks a screen that follows changes of the audio cache. */
	public interface OnCacheChangeListener {
	}
}
