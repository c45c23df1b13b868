package com.mivorio.dev128364.app129234;

/**
 * Timer fallback that shows track info from the item alone, with empty artist, album and year,
 * when metadata did not arrive in time.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Podcast14957 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Podcast14957 podcastPlayer, final AudioItem item) {
		owner = podcastPlayer;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopFallbackTimer();
        owner.cancelTrackInfoUnavailableNotification();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.stopUpdate();
        owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
