/*
 * Reports a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving radio's other track-info fields as they were.
 */
package com.mivorio.dev128364.app129234;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

      final Radio263005 radio;

        TrackInfoErrorRunnable(Radio263005 radio) {
        this.radio = radio;
        }

        @Override
        public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
      }
