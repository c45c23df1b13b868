package com.mivorio.dev128364.app129234;

/** Told when the cache state of a file changes. */
public interface StatusListener {
	/**
	 * key names the file, and status is its new cache state.
	 */
	void onStatusChanged(String key, CacheItem.CacheState status);
}
