/*
 * doInBackground reads the tags of urls[0] on a worker thread, and onPostExecute hands the Bundle,
 * or null, to the listener on the main thread.
 */
package com.mivorio.dev128364.app129234;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.util.HashMap;

/** Reads the tags of a file on the network. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, Bundle> {
	private final OnCompleteListener listener;

	public RemoteTrackInfoTask(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Bundle doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is read, with no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The retriever is released in finally whether reading worked or not.
				retriever.release();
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
