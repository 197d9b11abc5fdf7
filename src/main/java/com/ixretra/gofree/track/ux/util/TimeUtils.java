package com.ixretra.gofree.track.ux.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them and as the cloud API takes them, both in UTC.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static Date now() {
        return new Date();
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String formatDate(Date date) {
        return format("yyyy-MM-dd HH:mm:ss", date);
    }

    /** ISO 8601, as yyyy-MM-ddTHH:mm:ssZ */
    public static String formatTimestamp(Date date) {
        // The Z is a literal, so it is correct only because format sets the zone to UTC.
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", date);
    }

    public static String currentTimestamp() {
        return formatTimestamp(now());
    }

    private static String format(String pattern, Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread safe. Locale.US keeps the
        // digits and fields fixed whatever the device's locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
