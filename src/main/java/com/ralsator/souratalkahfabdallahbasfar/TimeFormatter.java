/*
 * Turns millisecond and second counts into clock texts, and byte counts into localized size texts
 * and progress-bar units. formatTime cuts milliseconds to whole seconds and passes them to
 * formatDuration. The size helpers fill a caller's format string with Formatter.formatFileSize
 * results.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis  A position or duration in milliseconds
     * @return  "m:ss", or "h:mm:ss" from one hour on, e.g. 0 gives "0:00"
     */
    public static String formatTime(long millis) {
        // Integer division drops the fraction, so 1999 ms shows as 0:01.
        return formatDuration(millis / 1000);
    }

    /**
     * @param seconds  A duration in seconds
     * @return  "m:ss", or "h:mm:ss" from one hour on
     */
    public static String formatDuration(long seconds) {
        // E.g. 3725 s is 1 h, 2 min and 5 s, giving 1:02:05, while 125 s gives 2:05. Locale.US
        // keeps the digits ASCII whatever the device locale is.
        final long hours = seconds / 3600;
        final long minutes = (seconds / 60) % 60;
        final long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * @param format  A format with two string arguments: the downloaded size and the total size
     */
    public static String formatProgressText(Context context, long downloaded, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, downloaded), Formatter.formatFileSize(context, total));
    }

    /**
     * @param format  A format with one string argument: the downloaded size
     */
    public static String formatBytesText(Context context, long downloaded, String format) {
        return String.format(format, Formatter.formatFileSize(context, downloaded));
    }

    /**
     * A byte count in kibibytes, so the sizes of large files fit a progress bar's int.
     */
    public static int toProgress(long bytes) {
        // A progress bar's progress and maximum must both go through this. E.g. 3 GiB is beyond
        // Integer.MAX_VALUE and becomes 3145728.
        return (int) (bytes / 1024);
    }
}
