/*
 * Shows track information for item without any looked-up metadata. It clears the pending-lookup
 * fields on radio, blanks artist, album, year and Shoutcast, and takes the title and description
 * from item. It then shows dialog 2 and logs an analytics event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev128364.app129234;

final class Radio263005_TrackInfoFallbackRunnable implements Runnable {

      final AudioItem item;
      final Radio263005 radio;

        Radio263005_TrackInfoFallbackRunnable(Radio263005 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        }

        @Override
        public final void run() {
        radio.removeDialog(3);

        radio.gettingTrackInfo = null;
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title; // use the track/news item title

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
          radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description; // use the track/news item description
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
      }
