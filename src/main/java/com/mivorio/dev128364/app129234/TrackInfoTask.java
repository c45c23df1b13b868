package com.mivorio.dev128364.app129234;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

/** Base of the tasks that fetch what the track-info dialog shows: a stream's status or a file's tags. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** Keys of the tag Bundle that the tag tasks deliver. */
	public static final String TITLE = "title";
	public static final String ARTIST = "artist";
	public static final String ALBUM = "album";
	public static final String YEAR = "year";
	/**
	 * readTags never sets DESCRIPTION.
	 */
	public static final String DESCRIPTION = "description";

	/** Gets a tag task's Bundle of tags; null when the file couldn't be read. */
	public interface OnCompleteListener {
		/**
		 * RemoteTrackInfoTask calls this from onPostExecute, on the main thread.
		 */
		void onTrackInfoComplete(Bundle result);
	}

	/** The tags a retriever with its data source set has found. */
	static Bundle readTags(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a missing tag, and null is stored as is.
		Bundle tags = new Bundle();
		tags.putString(TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		tags.putString(ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		tags.putString(ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		tags.putString(YEAR, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return tags;
	}
}
