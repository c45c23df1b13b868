package com.mivorio.dev128364.app129234;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Date helpers for the feeds and lists.
 */
public final class DateParser {
    private DateParser() {
    }

    /** The time from date to now in words, e.g. "5 minutes ago". */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
