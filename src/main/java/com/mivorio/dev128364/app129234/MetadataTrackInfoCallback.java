/*
 * Handles a finished metadata lookup for an audio item. It clears the pending-lookup fields on
 * radio and copies artist, album and year from the result bundle, or uses empty strings when the
 * bundle is null. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;

final class MetadataTrackInfoCallback implements TrackInfoTask.OnCompleteListener {
      final AudioItem item;
      final Radio263005 radio;

      MetadataTrackInfoCallback(Radio263005 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
      }

      @Override
      public final void onTrackInfoComplete(Bundle result) {
        // Dialog 3 is removed before dialog 2 is shown below.
        radio.removeDialog(3);
        radio.gettingTrackInfo = null;

        radio.trackInfoTitle = item.title; // use the item's title, not the metadata's

        if (result != null) {
          radio.trackInfoArtist = result.getString(TrackInfoTask.ARTIST);
          radio.trackInfoAlbum = result.getString(TrackInfoTask.ALBUM);
          radio.trackInfoYear = result.getString(TrackInfoTask.YEAR);
        } else {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
        }
        // This path has no Shoutcast value, so the field is blanked and a value left on radio by
        // an earlier display is not shown.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
