package com.mivorio.dev128364.app129234;

final class TrackInfoStreamCallback implements StreamMetadataTask.TrackCallback {
    final AudioItem item;
    final Radio263005 radio;

    TrackInfoStreamCallback(Radio263005 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ListenerStats stats) {
      radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(final String html, final int errcode) {
        if (errcode == -3 || errcode == -1) {
          radio.lastBadTrackInfoHtml = html;
        }
    }
}
