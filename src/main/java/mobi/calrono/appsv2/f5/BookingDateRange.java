package mobi.calrono.appsv2.f5;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The range of dates a booking may take. The schedules give fixed bounds as "minDate" / "maxDate"
 * ("dd-MM-yyyy"), or bounds counted from today as "pastDays" / "futureDays" (0 and 365 when
 * absent). A fixed bound wins over a counted one.
 */
public class BookingDateRange {

    private final Date minDate;
    private final Date maxDate;

    public BookingDateRange(Context context, JSONObject schedules) {
        minDate = resolve(schedules.optString("minDate"), -schedules.optInt("pastDays", 0));
        maxDate = resolve(schedules.optString("maxDate"), schedules.optInt("futureDays", 365));
    }

    private static Date resolve(String fixedDate, int daysFromToday) {
        if (!fixedDate.equals("")) {
            try {
                return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(fixedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return calendar.getTime();
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
