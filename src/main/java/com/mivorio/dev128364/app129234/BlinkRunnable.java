package com.mivorio.dev128364.app129234;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second between start() and stop(), e.g. to blink a paused time. */
public class BlinkRunnable implements Runnable {
	private static final long INTERVAL_MS = 500;

	private final Runnable action;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	public BlinkRunnable(Runnable action) {
		this.action = action;
	}

	public void start() {
		// The flag keeps a second start() from posting a second chain of callbacks.
		if (!running) {
			running = true;
			handler.postDelayed(this, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// stop() clears the flag, so a callback that is already running does not post another.
		if (running) {
			action.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	}
}
