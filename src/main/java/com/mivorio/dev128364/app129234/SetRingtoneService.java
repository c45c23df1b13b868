/*
 * IntentService runs each intent on its worker thread, one at a time. Three extras named with
 * PREFIX choose the item, the asset folder and the sound type. The type picks the sounds folder,
 * and the file name comes from the URL's last path segment. From Q on the media store creates the
 * file; before that it is written by path and then registered. Exactly one local broadcast with
 * the default category goes out per intent, and any IOException or RuntimeException turns it into
 * the error intent.
 */
package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (AUDIO_ITEM, an asset of AUDIO_FOLDER or a remote file) into the media store's
 * sounds folder of its RINGTONE_TYPE and makes it the system's sound of that type; broadcasts RINGTONE_SET, or ERROR (with ERROR_MESSAGE) when that fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * PREFIX names the extras and both result actions; the error-message extra has its own full
	 * name.
	 */
	private static final String PREFIX = "com.mivorio.dev128364.app129234.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means a ringtone, and any value other than alarm or notification also
		// goes to the Ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// A live stream has no file to copy, so the throw leads straight to the error
			// broadcast.
			if (item == null || item.type.isLiveStream()) {
				throw new IOException("No file to copy");
			}
			String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The query and fragment are cut first, then everything up to the last slash; e.g.
			// "a/b/song.mp3?x=1#t" gives "song.mp3", and a URL with no slash stays whole.
			String name = item.url.replaceAll("[?#].*$", "");
			name = name.substring(name.lastIndexOf('/') + 1);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the sounds folder; the track is written into it.
				// The source is opened first, so a track that can't be had leaves no entry.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
				InputStream in = open(item, folder);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					// copy closes both streams once the track is written.
					copy(in, getContentResolver().openOutputStream(uri));
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folderName);
				dir.mkdirs();
				File file = new File(dir, name);
				// If the folder couldn't be made, FileOutputStream throws an IOException, which
				// ends in the error broadcast.
				copy(open(item, folder), new FileOutputStream(file));
				// Before Q the entry points at the written file through its path.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri == null) {
				throw new IOException("The media store took no entry for " + name);
			}
			// The sound becomes the system default only once a media-store entry exists.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result.putExtra(PREFIX + "AUDIO_ITEM", item);
		} catch (IOException | RuntimeException e) {
			// The error intent replaces the success one, so no item is sent; String.valueOf turns
			// a null message into "null".
			result = new Intent(PREFIX + "ERROR");
			result.putExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset's path gets the folder in front when one is given; e.g. folder "sounds" and
			// url "bell.mp3" give "sounds/bell.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		// A 30 s connect or 60 s read timeout throws an IOException, which ends in the error
		// broadcast.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// The loop ends when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
