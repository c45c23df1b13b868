package com.mivorio.dev128364.app129234;

final class Podcast38824$15
    implements TrackInfoDownloadTask.TrackCallback {

    Podcast38824$15(Podcast38824 podcast2, AudioItem ai) {
        podcast = podcast2;
        item = ai;
    }
    final Podcast38824 podcast;
    final AudioItem item;

    @Override
    public final void onMetadataReceived(StreamMetadata sm) {
        Podcast38824.access$2700(podcast, item, sm);
    }

    @Override
    public final void onDownloadFailed(String html, int contentType) {
        // Only content types -3 and -1 keep the returned HTML in lastBadHtml; other failures leave
        // it unchanged.
        if((contentType == -3) || (contentType == -1))
            podcast.lastBadHtml = html;
    }

}
