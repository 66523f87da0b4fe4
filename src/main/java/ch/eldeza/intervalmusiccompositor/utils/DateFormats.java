package ch.eldeza.intervalmusiccompositor.utils;

import org.joda.time.LocalDateTime;

import java.util.Locale;

/**
 * Date and duration texts.
 */
public class DateFormats {

    public static String formatDate(final LocalDateTime dateTime) {
        return dateTime.toString("yyyy-MM-dd HH:mm");
    }

    /**
     * Sorts in time order as text, as the database's date columns are compared.
     */
    public static String currentDateTime() {
        return new LocalDateTime().toString("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * As m:ss; 65000 gives "1:05".
     */
    public static String formatDuration(final long millis) {
        final long seconds = millisToSeconds(millis);
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static long millisToSeconds(final long millis) {
        return millis / 1000;
    }

    public static long secondsToMillis(final long seconds) {
        return seconds * 1000;
    }
}
