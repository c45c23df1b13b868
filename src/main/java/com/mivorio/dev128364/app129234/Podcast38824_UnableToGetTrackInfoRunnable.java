/*
 * Removes dialog 3 from the podcast screen, then shows the unable_to_get_track_info string as a
 * long toast on it.
 */
package com.mivorio.dev128364.app129234;

import android.widget.Toast;

final class Podcast38824_UnableToGetTrackInfoRunnable
    implements Runnable {

    Podcast38824_UnableToGetTrackInfoRunnable(Podcast38824 podcast) {
        this.podcast = podcast;
    }
    final Podcast38824 podcast;

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
