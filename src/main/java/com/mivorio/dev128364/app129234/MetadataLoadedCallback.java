package com.mivorio.dev128364.app129234;

/**
 * Fills the track info fields from the metadata result, or with empty strings when it is null,
 * then shows dialog 2 in place of dialog 3.
 */
final class MetadataLoadedCallback implements MetadataCallback {

	final Podcast7934 podcast;

	final AudioItem item;

	MetadataLoadedCallback(Podcast7934 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MetadataResult result) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		podcast.removeDialog(3);
		Podcast7934.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast7934.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast7934.access$4900(podcast);
		podcast.showDialog(2);
		ActivityTracker.trackEvent("Podcast", "Show Track Info",
				"MediaMetadata");
	}
}
