/*
 * Runs the same steps as the result callback with no tags, blanking every tag field, then shows
 * dialog 2 and logs the event under an error label.
 */
package com.mivorio.dev128364.app129234;

final class Radio263006_TrackInfoErrorRunnable implements Runnable {
	private final Radio263006 radio;
	private final AudioItem item;

	Radio263006_TrackInfoErrorRunnable(Radio263006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.gettingTrackItem = null;
		radio.trackInfoTask = null;
		// As in the result callback, all fields are set before showDialog(2), so the dialog reads
		// the new values.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
