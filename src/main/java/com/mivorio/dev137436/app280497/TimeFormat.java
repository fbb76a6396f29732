/*
 * Formats play times with ASCII digits through Locale.US. Byte counts go through the platform's
 * short file-size formatter, which follows the device's locale and units.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "M:SS", or "H:MM:SS" from an hour on; a negative time as "0:00". */
    public static String formatTime(int millis) {
        // Negatives clamp to 0 and sub-second remainders are dropped: 3,725,999 ms gives 3725 s,
        // that is 1 hour, 2 minutes and 5 seconds, so "1:02:05". 59,999 ms gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The format's two arguments are the bytes received and the total, as short sizes. */
    public static String formatProgressOfTotal(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatProgress(Context context, long progress, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress));
    }

    /** Bytes in kilobytes, so that sizes past 2 GB still fit a ProgressBar's int. */
    public static int toProgressValue(long bytes) {
        // 3,000,000,000 bytes gives 2,929,687, well inside an int.
        return (int) (bytes / 1024);
    }
}
