/*
 * Runnable that closes dialog 3 on the radio and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev128364.app129234;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
    
	final Radio263007 radio;

    ToastErrorTask(Radio263007 Radio263007)
    {
        radio = Radio263007;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
