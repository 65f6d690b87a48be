package mobi.calrono.app.feeds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between the server's times and the device's. Both use "dd-MM-yyyy HH:mm:ss"; the
 * server's are in UTC.
 */
public class DateUtils {

    public static final String PATTERN = "dd-MM-yyyy HH:mm:ss";

    /**
     * A server time as device-local time in the same pattern: "05-03-2026 09:00:00" gives
     * "05-03-2026 14:30:00" at UTC+05:30. Anything after the seconds (such as ".123") is dropped.
     * A null or unparseable value is returned unchanged.
     */
    public static String toLocalTime(String serverTime) {
        if (serverTime == null) {
            return null;
        }
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat(PATTERN, Locale.US);
            serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = serverFormat.parse(serverTime);
            return new SimpleDateFormat(PATTERN, Locale.US).format(date);
        } catch (ParseException e) {
            return serverTime;
        }
    }

    public static String normalize(String serverTime) {
        return toLocalTime(serverTime);
    }

    public static String normalizeDate(String serverTime) {
        return toLocalTime(serverTime);
    }

    public static String normalizeDateTime(String serverTime) {
        return toLocalTime(serverTime);
    }

    public static String toStandardFormat(String serverTime) {
        return toLocalTime(serverTime);
    }

    public static String convertDate(String serverTime) {
        return toLocalTime(serverTime);
    }

    public static String reformat(String serverTime) {
        return toLocalTime(serverTime);
    }

    /**
     * A device date as server time (UTC) in the pattern.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat serverFormat = new SimpleDateFormat(PATTERN, Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return serverFormat.format(date);
    }

    public static String format(Date date) {
        return formatDate(date);
    }
}
