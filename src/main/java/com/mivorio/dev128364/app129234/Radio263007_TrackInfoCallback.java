package com.mivorio.dev128364.app129234;

/**
 * Gets track-info download results and hands them on to the radio screen.
 */
final class Radio263007_TrackInfoCallback implements StreamMetadataTask.Receiver
{
    final Radio263007 radio;
    final AudioItem item;

    Radio263007_TrackInfoCallback(Radio263007 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(String url, ListenerStats metadata)
    {
        // Only a bad status page (the task hands on ListenerStats.empty()) keeps the station;
        // good pages leave it as it was.
        if (metadata == null || metadata == ListenerStats.empty())
            radio.lastBadHtml = url;
        // Bad pages still reach showTrackInfo. lastBadHtml is never cleared here.
        radio.showTrackInfo(item, metadata);
    }
}
