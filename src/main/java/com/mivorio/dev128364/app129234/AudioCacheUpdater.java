/*
 * Handles one intent at a time on the IntentService worker thread. It uses the map
 * AudioCacheService already holds in memory. If there is none, it reads the file, or starts an
 * empty map of the default size when no file exists yet. The map is then changed and written back.
 */
package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a download that finished after its cache file stopped being current: marks KEY as
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME, writes that file and broadcasts SAVED (or
 * ERROR) with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.mivorio.dev128364.app129234.extra.";
	private static final String BROADCAST = "com.mivorio.dev128364.app129234.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The notification stays up while the file is written; stopForeground(true) below removes
		// it.
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		// Any other action skips the update and broadcasts ERROR, still passing back the request's
		// extras.
		if ("com.mivorio.dev128364.app129234.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					map = read(filename);
				}
				// Only the file name is stored; getFilePath later joins it with the cache
				// directory.
				map.setFilename(key, new File(path).getName());
				map.setDownloaded(key, true);
				// A map read from the file has no statusListener, since that field is transient,
				// so this only sets the state.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
				result = "SAVED";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopForeground(true);
		Intent done = new Intent(BROADCAST + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "KEY", key);
		done.putExtra(EXTRA + "PATH", path);
		done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// The cast selects the putExtra overload for Parcelable, because getParcelableExtra has a
		// generic return type.
		done.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	private AudioCacheMap read(String filename) throws Exception {
		try {
			return AudioCacheLoader.read(this, filename);
		} catch (FileNotFoundException e) {
			// A new map made here has no delete listener.
			return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		}
	}
}
