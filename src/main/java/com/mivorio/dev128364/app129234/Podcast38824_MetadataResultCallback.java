/*
 * Fills the host's track-info fields from a metadata lookup result, clears the pending lookup
 * state and replaces the dialog with id 3 by the track-info dialog with id 2.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;

final class Podcast38824_MetadataResultCallback
    implements TrackInfoTask.OnCompleteListener {

    Podcast38824_MetadataResultCallback(Podcast38824 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    final Podcast38824 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfoComplete(Bundle result) {
        podcast.removeDialog(3);
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier track do not remain.
        if(result != null) {
            podcast.trackInfoArtist = result.getString(TrackInfoTask.ARTIST);
            podcast.trackInfoAlbum = result.getString(TrackInfoTask.ALBUM);
            podcast.trackInfoYear = result.getString(TrackInfoTask.YEAR);
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoTask = null;
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
