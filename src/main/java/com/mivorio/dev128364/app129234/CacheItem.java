package com.mivorio.dev128364.app129234;

import java.io.Serializable;

/** What the audio cache knows of one remote file: its state, its downloaded copy and the saved play position. */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	/** True while the downloaded copy is kept. */
	public boolean keep;
	/** The downloaded copy's file name in the cache directory. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** The saved play position in ms, -1 for none. */
	public int progress = -1;

	/** A blank item for a file the cache doesn't hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
