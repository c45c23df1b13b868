/*
 * Copies track details into a Podcast7934 activity once a TrackInfoTask finishes, closes dialog 3,
 * shows dialog 2 and logs an analytics event. Title and description always come from the
 * AudioItem. Artist, album and year come from the result bundle.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;

final class MetadataLoadedCallback implements TrackInfoTask.OnCompleteListener {

	final Podcast7934 podcast;

	final AudioItem item;

	MetadataLoadedCallback(Podcast7934 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoComplete(Bundle result) {
		podcast.removeDialog(3);
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		if (result != null) {
			podcast.trackInfoArtist = result.getString(TrackInfoTask.ARTIST);
			podcast.trackInfoAlbum = result.getString(TrackInfoTask.ALBUM);
			podcast.trackInfoYear = result.getString(TrackInfoTask.YEAR);
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// This path has no stream data, so the shoutcast field is cleared.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoTask = null;
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info",
				"MediaMetadata");
	}
}
