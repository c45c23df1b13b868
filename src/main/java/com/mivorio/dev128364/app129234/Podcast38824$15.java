package com.mivorio.dev128364.app129234;

final class Podcast38824$15
    implements StreamMetadataTask.Receiver {

    Podcast38824$15(Podcast38824 podcast2, AudioItem ai) {
        podcast = podcast2;
        item = ai;
    }
    final Podcast38824 podcast;
    final AudioItem item;

    @Override
    public final void onMetadataReceived(String url, ListenerStats sm) {
        // Only a bad status page (the task hands on ListenerStats.empty()) keeps the stream in
        // lastBadHtml; good pages leave it unchanged.
        if((sm == null) || (sm == ListenerStats.empty()))
            podcast.lastBadHtml = url;
        podcast.showTrackInfo(item, sm);
    }

}
