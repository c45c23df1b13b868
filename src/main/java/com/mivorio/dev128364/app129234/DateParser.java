package com.mivorio.dev128364.app129234;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and of the app's own records. The app stores dates as UTC
 * "yyyy-MM-dd'T'HH:mm:ss'Z'", which sorts as text in time order; parse also reads the RFC 822
 * dates of RSS and the ISO 8601 dates of Atom and Dublin Core.
 */
public final class DateParser {
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Tried in this order, and the first form that reads the whole text wins, so a form comes
     * before its shorter variants (with seconds before without).
     */
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
    };

    private DateParser() {
    }

    /** Returns the date, or null when the text is in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // drop fractions of a second, which SimpleDateFormat can't read at any length
        text = text.trim().replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)[.,]\\d+", "$1");
        for (String format : FORMATS) {
            // SimpleDateFormat keeps state between calls, so each try gets its own and parse can
            // be called from any thread.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Texts without a zone are read as UTC.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict, so out-of-range fields such as month 13 fail instead of rolling over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            // Partial matches are rejected: otherwise "yyyy-MM-dd" would accept a date followed by
            // a time and drop the time.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /** The date in the stored form. */
    static String format(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        // Always UTC, to match the 'Z' that the pattern writes as a literal.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /** Now, in the stored form. */
    public static String currentDateString() {
        return format(new Date());
    }

    /** Text such as "5 minutes ago" for date as seen at now. */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
