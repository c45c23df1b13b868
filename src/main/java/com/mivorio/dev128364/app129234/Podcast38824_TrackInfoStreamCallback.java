package com.mivorio.dev128364.app129234;

/**
 * Hands a stream's status result on to showTrackInfo.
 */
final class Podcast38824_TrackInfoStreamCallback
    implements StreamMetadataTask.Receiver {

    Podcast38824_TrackInfoStreamCallback(Podcast38824 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    final Podcast38824 podcast;
    final AudioItem item;

    @Override
    public final void onMetadataReceived(String url, ListenerStats stats) {
        // Only a bad status page (the task hands on ListenerStats.empty()) keeps the stream in
        // lastBadHtml; good pages leave it unchanged.
        if((stats == null) || (stats == ListenerStats.empty()))
            podcast.lastBadHtml = url;
        // Bad pages reach showTrackInfo too, with the stats as they came.
        podcast.showTrackInfo(item, stats);
    }

}
