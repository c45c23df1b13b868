package com.mivorio.dev128364.app129234;

/**
 * Fills the track-info fields from media metadata and shows dialog 2 once dialog 3 is removed.
 */
final class MetadataCallbackImpl
    implements MetadataCallback
{
    final Radio263007 radio;
    final AudioItem itemToInspect;

    MetadataCallbackImpl(Radio263007 Radio263007, AudioItem AudioItem)
    {
        radio = Radio263007;
        itemToInspect = AudioItem;
    }

    @Override
    public final void onResult(MetadataResult result)
    {
        radio.removeDialog(3);
        radio.onTrackInfoDownloadFinished();
        radio.trackInfoTitle = itemToInspect.title;
        if (result != null)
        {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = itemToInspect.description;
        // Fields are refreshed and showingTrackInfo set before the dialog is prepared and shown,
        // so it reads the new values.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
