/*
 * Reads the tags on AsyncTask's background thread from the byte range of the first descriptor
 * given. readTags fills the Bundle; a failure yields null. The descriptor is closed afterwards,
 * and the result reaches the listener on the main thread.
 */
package com.mivorio.dev128364.app129234;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

/** Reads the tags of a file bundled in the assets. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, Bundle> {
	private final OnCompleteListener listener;

	public AssetTrackInfoTask(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Bundle doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because the asset is a slice of a larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				files[0].close();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(Bundle result) {
		listener.onTrackInfoComplete(result);
	}
}
