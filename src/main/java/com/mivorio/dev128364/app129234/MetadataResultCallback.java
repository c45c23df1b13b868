package com.mivorio.dev128364.app129234;

/**
 * Called when metadata arrives. It replaces the loading dialog and fallback timer with the track
 * info dialog, using empty fields when result is null.
 */
final class MetadataResultCallback implements MetadataCallback {
	final Podcast14957 owner;
	final AudioItem item;
	
	MetadataResultCallback(final Podcast14957 podcastPlayer, final AudioItem item) {
		owner = podcastPlayer;
		this.item = item;
	}

	@Override
	public final void onResult(MetadataResult result) {
		// The fallback timer is stopped so TrackInfoFallbackRunnable does not show the dialog a
		// second time.
		owner.removeDialog(3);
		owner.stopFallbackTimer();
		owner.trackInfoTitle = item.title;
		if(result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.stopUpdate();
		owner.showingTrackInfo = true;
		owner.cancelTrackInfoUnavailableNotification();
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
