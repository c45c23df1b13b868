/*
 * Runnable that fills the radio's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast empty. It closes dialog 3, clears the pending item and current task, resets
 * the scroll, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev128364.app129234;

final class TrackInfoFallbackTask implements Runnable {
    
	final Radio263007 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio263007 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
    	
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
