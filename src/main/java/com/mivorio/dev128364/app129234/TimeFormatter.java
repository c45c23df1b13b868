package com.mivorio.dev128364.app129234;

/** Formats a playing time. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", e.g. 65000 gives "1:05". */
	public static String formatTime(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}
}
