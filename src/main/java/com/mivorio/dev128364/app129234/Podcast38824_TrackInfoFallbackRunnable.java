package com.mivorio.dev128364.app129234;

/**
 * Swaps the progress dialog (3) for the info dialog (2), showing only the item's title and
 * description. It is logged as an error.
 */
final class Podcast38824_TrackInfoFallbackRunnable
    implements Runnable {

    Podcast38824_TrackInfoFallbackRunnable(Podcast38824 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    final Podcast38824 podcast;
    final AudioItem item;

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.pendingTrackItem = null;
        // The task is let go before the fields are filled, unlike the metadata path, which lets it
        // go after setting showingTrackInfo.
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // On this failure path only title and description are known; the other fields are cleared
        // so stale values are not shown.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
