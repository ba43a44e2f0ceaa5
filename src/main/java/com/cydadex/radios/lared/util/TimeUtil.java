package com.cydadex.radios.lared.util;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dates as the app shows them (Spanish, Argentina) and as the APIs send them (ISO 8601 with an
 * offset, e.g. "2026-12-13T01:52:47Z" or "2026-12-13T07:00:00-03:00").
 */
public class TimeUtil {
    /**
     * Every format and every day name uses this locale, so names come out in Spanish.
     */
    private static final Locale LOCALE = new Locale("es", "AR");

    public static String getCurrentDateTime() {
        // All patterns print in the device's default time zone.
        return format("yyyy-MM-dd HH:mm:ss", new Date());
    }

    /** The instant the timestamp names, or null when it is null or does not parse. */
    public static Date parseTimestamp(String timestamp) {
        try {
            // The timestamp must carry an offset; one without an offset fails to parse and yields
            // null.
            return Date.from(OffsetDateTime.parse(timestamp).toInstant());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Now; a Date is an instant, so it compares with parsed UTC timestamps as is. */
    public static Date getUTCdatetimeAsDate() {
        return new Date();
    }

    public static String getHourMinute(Date date) {
        return date == null ? null : format("HH:mm", date);
    }

    public static String getDate(long millis) {
        return format("dd/MM/yyyy HH:mm", new Date(millis));
    }

    public static String millisecondsToDate(long millis) {
        return format("dd/MM/yyyy", new Date(millis));
    }

    public static String getCurrentShortDate() {
        return format("dd/MM", new Date());
    }

    /** The weekday of the timestamp at its own offset, e.g. "sábado"; "" when it does not parse. */
    public static String getDayName(String timestamp, boolean abbreviated) {
        try {
            return OffsetDateTime.parse(timestamp).getDayOfWeek()
                    .getDisplayName(abbreviated ? TextStyle.SHORT : TextStyle.FULL, LOCALE);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** A playing time as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String millisecondsToHours(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // The % 60 keeps only the part under an hour, e.g. 3,725,000 ms gives 1:02:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        // Hours do not wrap at a day: 90,000,000 ms gives 25:00:00.
        return hours > 0 ? String.format(LOCALE, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(LOCALE, "%02d:%02d", minutes, seconds);
    }

    private static String format(String pattern, Date date) {
        // SimpleDateFormat is not thread-safe, so a shared instance must not replace this one per
        // call.
        return new SimpleDateFormat(pattern, LOCALE).format(date);
    }
}
