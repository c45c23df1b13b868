package com.mivorio.dev128364.app129234;

final class Podcast38824$17
    implements Runnable {

    Podcast38824$17(Podcast38824 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }
    final Podcast38824 podcast;
    final AudioItem item;

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast38824.clearTrackInfo(podcast);
        // The state is refreshed before the fields are filled, unlike the metadata path, which
        // refreshes after setting trackInfoLoaded.
        Podcast38824.refreshTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        // On this failure path only title and description are known; the other fields are cleared
        // so stale values are not shown.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast38824.populateTrackInfoViews(podcast);
        podcast.trackInfoLoaded = true;
        podcast.showDialog(2);
        ActivityTracker.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
