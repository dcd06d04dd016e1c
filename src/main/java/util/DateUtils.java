/*
 * Converts between Date and one fixed text form, ISO-8601 in UTC with milliseconds and a literal
 * Z; it also makes a localized display string. parse and parseDate do the same thing. A new
 * SimpleDateFormat is built on every call because that class is not thread-safe, so these static
 * methods can be called from any thread.
 */
package util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the SDK's one stored and sent form: ISO-8601 in UTC with milliseconds.
 */
public class DateUtils {

    private static DateFormat iso() {
        // Locale.US keeps the digits ASCII whatever the device's locale; the Z is quoted as a
        // literal, so it is written and expected as text, not read as an offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without UTC the format would write the device's local time while the text still ends in
        // Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Formats a date in the ISO-8601 UTC form.
     *
     * @param date the date, may be null
     * @return the text, or null for a null date
     */
    public static String format(Date date) {
        return date == null ? null : iso().format(date);
    }

    /**
     * Reads what {@link #format(Date)} writes.
     *
     * @param text the text, may be null
     * @return the date, or null for null or empty text
     * @throws ParseException when the text is not in that form
     */
    public static Date parse(String text) throws ParseException {
        // Empty text is treated like null instead of throwing; parse(String) reads from the start
        // of the text and ignores anything after a valid date.
        return (text == null || text.isEmpty()) ? null : iso().parse(text);
    }

    /**
     * Reads what {@link #format(Date)} writes.
     *
     * @param text the text, may be null
     * @return the date, or null for null or empty text
     * @throws ParseException when the text is not in that form
     */
    public static Date parseDate(String text) throws ParseException {
        return parse(text);
    }

    /**
     * Gives a date for a reader, in the device's time zone.
     *
     * @param date the date, may be null
     * @return the text, or "never" for a null date
     */
    public static String toDisplayString(Date date) {
        // Uses the device's default time zone and English month names from Locale.US; a null date
        // gives the word never.
        return date == null ? "never" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(date);
    }
}
