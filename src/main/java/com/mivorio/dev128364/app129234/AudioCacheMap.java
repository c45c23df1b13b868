package com.mivorio.dev128364.app129234;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: remote file URI -> CacheItem, holding at most capacity entries. When it
 * is full the entry used longest ago is dropped and its downloaded file deleted. Status changes go
 * to the status listener, deletions to the delete listener.
 */
public class AudioCacheMap implements Serializable {
	/**
	 * Changing this makes saved index files unreadable (InvalidClassException).
	 */
	private static final long serialVersionUID = 1L;

	public interface FileDeleteListener {
		void onFileDeleted(String key, String file, boolean success);
	}

	/** The map that stands for "no map". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Listeners are not saved. A map read from a file has none until they are set again.
	 */
	transient StatusListener statusListener;
	transient FileDeleteListener deleteListener;

	/** The entries in order of use, the one used longest ago first. */
	private static final class Items extends LinkedHashMap<String, CacheItem> {
		private static final long serialVersionUID = 1L;
		private final int capacity;
		private final AudioCacheMap owner;

		Items(int capacity, AudioCacheMap owner) {
			// accessOrder true: every get moves the entry to the end, so even the read-only
			// getters change the order. That is why they are synchronized.
			super(16, 0.75f, true);
			this.capacity = capacity;
			this.owner = owner;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// With capacity 0, as in EMPTY, the entry just put is dropped at once. Setters on
			// EMPTY therefore leave nothing behind.
			if (size() <= capacity) {
				return false;
			}
			// Runs while the map's lock is held, from obtain or merge.
			owner.dropFile(eldest.getKey(), eldest.getValue());
			return true;
		}
	}

	private final Items items;

	public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		this.items = new Items(capacity, this);
	}

	private void dropFile(String key, CacheItem item) {
		// Only copies marked downloaded and named are deleted. A file already gone counts as a
		// successful delete.
		if (item.keep && item.fileName.length() > 0) {
			File file = new File(getDirectory(), item.fileName);
			boolean deleted = !file.exists() || file.delete();
			if (deleteListener != null) {
				deleteListener.onFileDeleted(key, file.getAbsolutePath(), deleted);
			}
		}
	}

	private synchronized CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** The saved play position of the file, -1 for none. */
	public synchronized int indexOf(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : -1;
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.keep;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Where the file's downloaded copy is (or goes), "" when it has no file name yet. The lists
	 * also ask with a copy's file name (CacheItem.fileName), which names it in the cache directory.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// With no entry, a key without '/' is taken as a copy's file name, e.g. "1f3a_song.mp3"
		// gives <directory>/1f3a_song.mp3.
		if (item == null && key != null && key.length() > 0 && key.indexOf('/') < 0) {
			return new File(getDirectory(), key).getAbsolutePath();
		}
		return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
	}

	/** The file name the file's copy is kept under. */
	public synchronized String getFileKey(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public void setDownloaded(String key, boolean downloaded) {
		// obtain creates the entry when absent, which can drop the entry used longest ago and
		// delete its file.
		obtain(key).keep = downloaded;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		obtain(key).state = state;
		if (statusListener != null) {
			// The listener is called outside the map's lock.
			statusListener.onStatusChanged(key, state);
		}
	}

	public void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setProgress(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setStatus(key, state);
	}

	public void setFilename(String key, String fileName) {
		obtain(key).fileName = fileName != null ? fileName : "";
	}

	/** The directory of the downloaded copies on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev128364.app129234/files/audio").getAbsolutePath();
	}

	/**
	 * A file name for the copy of uri: its last path segment, prefixed by a hash of the whole uri
	 * so that equal names from different places don't collide.
	 */
	public String createFilename(String uri) {
		String path = uri.replaceAll("[?#].*$", "");
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
	}

	/** Adds the entries of other that this map doesn't hold. */
	public void merge(AudioCacheMap other) {
		synchronized (other) {
			// Entries are shared, not copied: afterwards both maps hold the same CacheItem
			// objects. Adding can push out this map's oldest entries and delete their files.
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				synchronized (this) {
					if (!items.containsKey(entry.getKey())) {
						items.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}
}
