/*
 * Completion listener for a TrackInfoTask. When the task finishes it closes dialog 3 and clears
 * the radio's pending item and current task. It copies the item's title and description, plus the
 * artist, album and year from the result bundle, into the radio's track-info fields. It then
 * resets the scroll, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;

final class MetadataCallbackImpl
    implements TrackInfoTask.OnCompleteListener
{
    final Radio263007 radio;
    final AudioItem itemToInspect;

    MetadataCallbackImpl(Radio263007 Radio263007, AudioItem AudioItem)
    {
        radio = Radio263007;
        itemToInspect = AudioItem;
    }

    @Override
    public final void onTrackInfoComplete(Bundle result)
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackInfoTitle = itemToInspect.title;
        // A null bundle blanks artist, album and year so that values from an earlier track are not
        // shown; the shoutcast field is blanked in both cases.
        if (result != null)
        {
            radio.trackInfoArtist = result.getString(TrackInfoTask.ARTIST);
            radio.trackInfoAlbum = result.getString(TrackInfoTask.ALBUM);
            radio.trackInfoYear = result.getString(TrackInfoTask.YEAR);
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = itemToInspect.description;
        // The fields and showingTrackInfo are set before the dialog is shown, so it reads the new
        // values.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.currentTask = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
