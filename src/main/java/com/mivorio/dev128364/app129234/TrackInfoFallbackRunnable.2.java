package com.mivorio.dev128364.app129234;

final class TrackInfoFallbackRunnable implements Runnable {

      final AudioItem item;
      final Radio263005 radio;

        TrackInfoFallbackRunnable(Radio263005 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        }

        @Override
        public final void run() {
        radio.removeDialog(3);

        radio.finishTrackInfoFetch();
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title; // use the track/news item title

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
          radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description; // use the track/news item description
        radio.applyTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
        ActivityTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
      }
