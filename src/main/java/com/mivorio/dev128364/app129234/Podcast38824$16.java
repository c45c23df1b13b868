package com.mivorio.dev128364.app129234;

final class Podcast38824$16
    implements MetadataCallback {

    Podcast38824$16(Podcast38824 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }
    final Podcast38824 podcast;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(MetadataResult result) {
        // Dialog 3 is closed before dialog 2 is shown with the newly loaded fields.
        podcast.removeDialog(3);
        Podcast38824.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with empty artist, album and year fields.
        if(result != null) {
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
        Podcast38824.populateTrackInfoViews(podcast);
        podcast.trackInfoLoaded = true;
        Podcast38824.refreshTrackInfoState(podcast);
        podcast.showDialog(2);
        ActivityTracker.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
