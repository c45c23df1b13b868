/*
 * Failure path for track info. It closes dialog 3, fills the track fields with the item's title
 * and description and blanks the artist, album, year and shoutcast fields. It then clears the
 * pending task, shows dialog 2 and logs the error event.
 */
package com.mivorio.dev128364.app129234;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Podcast7934 podcast;

	final AudioItem item;

	ShowTrackInfoErrorRunnable(Podcast7934 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoItem = null;
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
