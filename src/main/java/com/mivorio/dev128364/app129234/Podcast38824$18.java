package com.mivorio.dev128364.app129234;

import android.widget.Toast;

final class Podcast38824$18
    implements Runnable {

    Podcast38824$18(Podcast38824 podcast2) {
        podcast = podcast2;
    }
    final Podcast38824 podcast;

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
