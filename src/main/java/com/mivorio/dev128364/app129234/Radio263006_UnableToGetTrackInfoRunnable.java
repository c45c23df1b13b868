/*
 * Runnable that removes dialog 3 from the given Radio263006 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev128364.app129234;

import android.widget.Toast;

final class Radio263006_UnableToGetTrackInfoRunnable implements Runnable {
	private final Radio263006 radio;

	Radio263006_UnableToGetTrackInfoRunnable(Radio263006 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
