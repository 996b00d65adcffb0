/*
 * Turns feed date text into a Date by trying a fixed list of patterns in order, strictly and in
 * the US locale, and taking the first that reads the whole trimmed text.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 (an RSS pubDate, with or without the day name or the
 * seconds), ISO 8601 and a plain year-month-day.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "EEE, d MMM yyyy HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * @return  The date, or null when the text has none of the known forms
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Trimming lets surrounding whitespace pass the full-length check below.
        final String trimmed = text.trim();
        for (String format : FORMATS) {
            // Locale.US keeps English day and month names whatever the device language; a new
            // formatter per attempt means none is shared between threads.
            final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            // Strict parsing rejects out-of-range fields such as a day of 32 instead of rolling
            // them into the next month.
            dateFormat.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = dateFormat.parse(trimmed, position);
            // The whole text must be read, so a longer form is not taken for a shorter one.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
