/*
 * Converts between stored date strings and Date values: storedFormat and getCurrentDateString
 * write stored strings in UTC, parse tries each known feed pattern until one reads the whole
 * string, and formatRelativeDate turns a parsed date into text for lists.
 */
package com.mivorio.dev137436.app280497;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feeds and the provider hold them. Stored dates are sortable strings in UTC
 * (STORED_FORMAT), so a text sort of pubdate is a date sort; feeds bring RFC 822 (RSS) or ISO 8601
 * (Atom) dates, which parse reads as well.
 */
public final class DateUtils2 {
    static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String[] FORMATS = {
            STORED_FORMAT,
            "EEE, dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateUtils2() {
    }

    static SimpleDateFormat storedFormat() {
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        // Pinning the zone to UTC keeps stored strings independent of the device's zone, so they
        // sort the same everywhere.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Now as a stored date string.
     */
    public static String getCurrentDateString() {
        return storedFormat().format(new Date());
    }

    /**
     * Reads a stored, RFC 822 or ISO 8601 date (a trailing Z or a +hh:mm offset included), or
     * returns null when the string is none of these.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        // SimpleDateFormat's Z accepts only +hhmm, so an ISO time ending in Z gets +0000 and an
        // offset of +05:30 becomes +0530.
        if (value.matches(".*T.*(Z|[+-]\\d\\d:\\d\\d)$")) {
            value = value.endsWith("Z") ? value.substring(0, value.length() - 1) + "+0000"
                    : value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
        }
        for (String pattern : FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Dates without a zone, such as stored ones, are read as UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The parse must consume the whole string; otherwise "yyyy" would accept the start of
            // any longer text. The first pattern in FORMATS that matches wins, so their order
            // matters.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * date relative to now, e.g. "5 minutes ago" or "Yesterday".
     */
    public static String formatRelativeDate(Date date, Date now) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
