package com.mivorio.dev128364.app129234;

import android.os.Environment;

/** The audio cache's settings. */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** True when downloads can be written to external storage. */
	public static boolean isStorageWritable() {
		// Only MEDIA_MOUNTED counts, so read-only storage is not writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloaded files are kept for playing offline while storage holds them. */
	public static boolean isKeepDownloadsEnabled() {
		// Keeping follows the storage state: while storage is not writable, nothing is kept.
		return isStorageWritable();
	}

	/** Queued downloads are not resumed on their own. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
