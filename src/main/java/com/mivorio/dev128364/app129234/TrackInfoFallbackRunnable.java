package com.mivorio.dev128364.app129234;

/**
 * Fallback that shows track info from the item alone, with empty artist, album and year, when the
 * bundled file could not be opened.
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
		owner.pendingInfoItem = null;
        owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
