/*
 * Gets a tag task's result for item on a Radio263006 screen. It clears the pending-request fields,
 * fills the track-info fields from the tag Bundle or with blanks, and then shows dialog 2 and logs
 * an event.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;

final class Radio263006_MetadataResultCallback implements TrackInfoTask.OnCompleteListener {
	final Radio263006 radio;
	final AudioItem item;

	Radio263006_MetadataResultCallback(Radio263006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoComplete(Bundle result) {
		radio.removeDialog(3);
		radio.gettingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// A null result means the file couldn't be read, so the tag fields get empty strings, not
		// null; title and description always come from item.
		if (result != null) {
			radio.trackInfoArtist = result.getString(TrackInfoTask.ARTIST);
			radio.trackInfoAlbum = result.getString(TrackInfoTask.ALBUM);
			radio.trackInfoYear = result.getString(TrackInfoTask.YEAR);
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.trackInfoTask = null;
		// Fields are set before the dialog is shown so it displays the new values.
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
