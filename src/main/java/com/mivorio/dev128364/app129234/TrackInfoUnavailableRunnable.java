/*
 * Dismisses dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast,
 * without touching any track-info fields.
 */
package com.mivorio.dev128364.app129234;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Podcast14957 owner;
	
	TrackInfoUnavailableRunnable(final Podcast14957 podcastPlayer) {
		owner = podcastPlayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
