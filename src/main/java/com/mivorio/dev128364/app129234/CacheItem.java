package com.mivorio.dev128364.app129234;

import android.content.Context;

import java.io.Serializable;

/** What the audio cache knows of one remote file: its state, its downloaded copy and the saved play position. */
public class CacheItem implements Serializable {
	/**
	 * The serial version is fixed, so saved items still read back after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED;

		/** The state as an episode's status line shows it ("" for NONE). */
		public String getDisplayText(Context context) {
			switch (this) {
				case QUEUED: return context.getString(R.string.status_queued);
				case DOWNLOADING: return context.getString(R.string.status_downloading);
				case DOWNLOADED: return context.getString(R.string.status_downloaded);
				case CANCELLED: return context.getString(R.string.status_cancelled);
				case ERROR: return context.getString(R.string.status_error);
				case PLAYING: return context.getString(R.string.status_playing);
				case STREAMING: return context.getString(R.string.status_streaming);
				case STOPPED: return context.getString(R.string.status_stopped);
				case PAUSED: return context.getString(R.string.status_paused);
				case READY: return context.getString(R.string.status_ready);
				default: return "";
			}
		}
	}

	/** True while the downloaded copy is kept. */
	public boolean keep;
	/** The downloaded copy's file name in the cache directory. */
	public String fileName = "";
	/**
	 * A new item has no file, no saved position and the state NONE.
	 */
	public CacheState state = CacheState.NONE;
	/** The saved play position in ms, -1 for none. */
	public int progress = -1;

	/** A blank item for a file the cache doesn't hold. */
	public static CacheItem empty() {
		// Each call returns a new instance, so callers may change its fields.
		return new CacheItem();
	}
}
