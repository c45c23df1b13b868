package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.text.format.Formatter;

/** Formats a playing time, and the byte counts of a download. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", e.g. 65000 gives "1:05". */
	public static String formatTime(int ms) {
		// Negative times show as 0:00. Minutes don't roll into hours, e.g. 3725000 gives "62:05".
		int seconds = Math.max(ms, 0) / 1000;
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}

	/** Seconds as "m:ss", e.g. 65 gives "1:05". */
	public static String formatSeconds(int seconds) {
		// seconds * 1000 overflows an int above about 596 hours.
		return formatTime(seconds * 1000);
	}

	/** The template (two %s) filled with the bytes done and the total, e.g. "1.2 MB" and "3.4 MB". */
	public static String formatByteProgress(Context context, long bytes, long totalBytes, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
	}

	/** The template (one %s) filled with the bytes done. */
	public static String formatByteCount(Context context, long bytes, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, bytes));
	}

	/** A byte count in the units of a progress bar (KB), which fit an int. */
	public static int toProgressUnits(long bytes) {
		// Whole KB, rounded down: 1536 bytes give 1.
		return (int) (bytes / 1024);
	}
}
