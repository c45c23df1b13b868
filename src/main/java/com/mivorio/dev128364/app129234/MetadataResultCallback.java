/*
 * Copies a finished metadata lookup into the owner's track-info fields. Title and description
 * always come from the item, and artist, album and year come from the result Bundle's keys, while
 * the shoutcast field is always blanked. It clears pendingInfoItem and infoTask so no lookup stays
 * outstanding, resets the scroll to zero and sets showingTrackInfo before showDialog(2), then logs
 * an analytics event.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;

/**
 * Called when metadata arrives. It replaces the loading dialog with the track info dialog, using
 * empty fields when result is null.
 */
final class MetadataResultCallback implements TrackInfoTask.OnCompleteListener {
	final Podcast14957 owner;
	final AudioItem item;
	
	MetadataResultCallback(final Podcast14957 podcastPlayer, final AudioItem item) {
		owner = podcastPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoComplete(Bundle result) {
		owner.removeDialog(3);
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		if(result != null) {
			owner.trackInfoArtist = result.getString(TrackInfoTask.ARTIST);
			owner.trackInfoAlbum = result.getString(TrackInfoTask.ALBUM);
			owner.trackInfoYear = result.getString(TrackInfoTask.YEAR);
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
