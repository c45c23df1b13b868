package com.mivorio.dev128364.app129234;

final class MetadataTrackInfoCallback implements MetadataCallback {
      final AudioItem item;
      final Radio263005 radio;

      MetadataTrackInfoCallback(Radio263005 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
      }

      @Override
      public final void onMetadataLoaded(MetadataResult result) {
        radio.removeDialog(3);
        radio.finishTrackInfoFetch();

        radio.trackInfoTitle = item.title; // use the item's title, not the metadata's

        if (result != null) {
          radio.trackInfoArtist = result.artist;
          radio.trackInfoAlbum = result.album;
          radio.trackInfoYear = result.year;
        } else {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfo();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        ActivityTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
