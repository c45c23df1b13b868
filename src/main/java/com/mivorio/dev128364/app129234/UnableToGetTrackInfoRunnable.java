/*
 * Closes dialog 3 on the Podcast7934 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev128364.app129234;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Podcast7934 podcast;

	UnableToGetTrackInfoRunnable(Podcast7934 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
