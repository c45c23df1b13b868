package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheService map of FILENAME to that app file and broadcasts SAVED or ERROR.
 * It is started as a foreground service and shows the cache's notification while it writes.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.mivorio.dev128364.app129234.extra.";
	private static final String BROADCAST = "com.mivorio.dev128364.app129234.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called first: a service started in the foreground has to call startForeground promptly.
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// When no map for that name is in memory, the result is ERROR and the file is not touched.
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// true also removes the notification.
		stopForeground(true);
		Intent done = new Intent(BROADCAST + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/** Writes the map to the app's file of that name. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// Opening replaces the file's old contents.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
		try {
			// obtain and the getters lock this same object, so no entry is added or dropped while
			// it is written.
			synchronized (map) {
				out.writeObject(map);
			}
		} finally {
			out.close();
		}
	}
}
