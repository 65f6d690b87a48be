package mobi.calrono.app.util;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses the app's dates. Stored dates use "dd-MM-yyyy HH:mm:ss" in device-local
 * time. Locale.US keeps digits and month names independent of the device language.
 */
public class DateFormatter {

    public static final String STORED_PATTERN = "dd-MM-yyyy HH:mm:ss";
    public static final String DISPLAY_PATTERN = "dd MMM yyyy, hh:mm a";

    /**
     * The date in the stored pattern, e.g. "05-03-2026 14:30:00".
     */
    public static String format(Date date) {
        return new SimpleDateFormat(STORED_PATTERN, Locale.US).format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    /**
     * Converts value from inPattern to outPattern: "05-03-2026 14:30:00" with "EEE d MMM" gives
     * "Thu 5 Mar". Throws IllegalArgumentException when value does not parse.
     */
    public static String format(String value, String inPattern, String outPattern) {
        try {
            Date date = new SimpleDateFormat(inPattern, Locale.US).parse(value);
            return new SimpleDateFormat(outPattern, Locale.US).format(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + value, e);
        }
    }

    public static String formatDate(String value, String inPattern, String outPattern) {
        return format(value, inPattern, outPattern);
    }

    /**
     * Like format(value, inPattern, outPattern), but returns value unchanged when it does not
     * parse.
     */
    public static String convert(String value, String inPattern, String outPattern) {
        try {
            return format(value, inPattern, outPattern);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * value, read with inPattern, as "05 Mar 2026, 02:30 PM". Returns value unchanged when it does
     * not parse.
     */
    public static String format(String value, String inPattern) {
        return convert(value, inPattern, DISPLAY_PATTERN);
    }

    /**
     * Null when value is null or does not parse.
     */
    public static Date parseDate(String value, String pattern) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parse(String value, String pattern) {
        return parseDate(value, pattern);
    }

    /**
     * "05 Mar 2026, 02:30 PM".
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat(DISPLAY_PATTERN, Locale.US).format(date);
    }

    /**
     * The time relative to now, such as "5 min. ago" or "Yesterday"; a date more than a week back
     * is shown as "05 Mar 2026, 02:30 PM".
     */
    public static String formatTime(Date date) {
        long now = System.currentTimeMillis();
        if (Math.abs(now - date.getTime()) >= DateUtils.WEEK_IN_MILLIS) {
            return formatDateTime(date);
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
