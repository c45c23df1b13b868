package com.mivorio.dev128364.app129234;

/** What a list needs of the audio cache to show its items' state. */
public interface CacheManager {
	/** The saved play position of the file, -1 for none. */
	int getCacheIndex(String key);

	/**
	 * The file's state, as its status line shows it.
	 */
	CacheItem.CacheState getStatus(String key);
}
