package com.mivorio.dev128364.app129234;

/**
 * Unlike the other receivers, this one clears lastBadTrackInfoHtml on a good page.
 */
final class Radio263005_TrackInfoStreamCallback implements StreamMetadataTask.Receiver {
    final AudioItem item;
    final Radio263005 radio;

    Radio263005_TrackInfoStreamCallback(Radio263005 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(final String url, ListenerStats stats) {
        // The task hands on ListenerStats.empty() for a bad status page: that station is not
        // asked again until another one answers.
        if (stats == null || stats == ListenerStats.empty()) {
          radio.lastBadTrackInfoHtml = url;
        } else {
          radio.lastBadTrackInfoHtml = null;
        }
      // Bad pages still reach showTrackInfo, with the stats as given.
      radio.showTrackInfo(item, stats);
    }
}
