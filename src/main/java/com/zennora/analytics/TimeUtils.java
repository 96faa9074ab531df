/*
 * Formats epoch seconds as date text in the default time zone with an English locale, and uses
 * "yyyy-MM-dd HH:mm:ss" when no pattern is given.
 */
package com.zennora.analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {
    public static String formatNow(String format) {
        return formatSeconds(currentSeconds(), format);
    }

    public static String formatSeconds(long timestampSeconds, String format) {
        if (format == null) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        Calendar calendar = Calendar.getInstance();
        // The input is in seconds and is scaled to milliseconds, so 90 becomes 90000 ms.
        calendar.setTimeInMillis(timestampSeconds * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat(format, new Locale("en"));
        return formatter.format(calendar.getTime());
    }

    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
