package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache index file of the app into an AudioCacheMap, stores it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.mivorio.dev128364.app129234.extra.";
	private static final String BROADCAST = "com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This is a name among the app's private files, not a path.
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent(BROADCAST + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "FILENAME", filename);
		// MERGE_AND_DELETE is only passed back; the receiver acts on it.
		done.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/** Reads the map from the app's file of that name; FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
		try {
			// A file holding another type, or written by a class with a different
			// serialVersionUID, throws and is reported as ERROR.
			return (AudioCacheMap) in.readObject();
		} finally {
			// Closing the object stream also closes the file stream under it.
			in.close();
		}
	}
}
