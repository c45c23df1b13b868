package com.mivorio.dev128364.app129234;

/**
 * Fills the track fields from the media metadata result and switches from the progress dialog (3)
 * to the track info dialog (2).
 */
final class MetadataResultCallback implements MetadataCallback {
	final Radio263006 radio;
	final AudioItem item;

	MetadataResultCallback(Radio263006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(MetadataResult result) {
		radio.removeDialog(3);
		radio.removeTrackInfoRunnables();
		radio.trackTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (result != null) {
			radio.trackArtist = result.artist;
			radio.trackAlbum = result.album;
			radio.trackYear = result.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.sendTrackInfo();
		radio.showingTrackInfo = true;
		radio.removeFlurryRunnable();
		// Fields are set and sent before the dialog is shown so it displays the new values.
		radio.showDialog(2);
		ActivityTracker.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
