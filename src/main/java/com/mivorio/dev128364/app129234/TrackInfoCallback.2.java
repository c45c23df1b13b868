package com.mivorio.dev128364.app129234;

/**
 * Gets track-info download results and hands them on to the radio screen.
 */
final class TrackInfoCallback implements TrackInfoDownloadTask.TrackCallback
{
    final Radio263007 radio;
    final AudioItem itemToDownload;

    TrackInfoCallback(Radio263007 Radio263007, AudioItem AudioItem)
    {
        radio = Radio263007;
        itemToDownload = AudioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        radio.showTrackInfo(itemToDownload, metadata);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = badHtml;
    }
}
