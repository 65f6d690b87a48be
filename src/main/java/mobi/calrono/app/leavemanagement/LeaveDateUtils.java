/*
 * Static helpers that parse dates in dd-MM-yyyy form and format them for display, all through one
 * shared SimpleDateFormat. Parsing errors are caught and printed, and an empty string or zero is
 * returned instead. formatLeaveRange builds the label for a leave period from two JSON objects,
 * each holding a date and a half-day marker.
 */
package mobi.calrono.app.leavemanagement;

import android.text.format.DateUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class LeaveDateUtils {

  /**
   * The one input pattern every parse here expects, with the US locale pinning the digits and
   * month names.
   */
  static SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

  /**
   * Parses date as dd-MM-yyyy and re-formats it with the given pattern; unparseable input yields
   * an empty string.
   */
  public static String formatDate(String date, String format) {
    String formattedDate = "";
    try {
      SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
      Date d = inputFormat.parse(date);
      formattedDate = formatter.format(d);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return formattedDate;
  }

  /**
   * The result counts both ends: dates one day apart give 86,400,000 ms, so 1 + 1 = 2, and the
   * same date gives 1. Rounding absorbs a 23- or 25-hour day at a clock change, since 23/24 rounds
   * to 1. A parse failure returns 0.
   */
  public static int daysBetween(String fromDate, String toDate) {
    int days = 0;
    try {

      Date startDate = inputFormat.parse(fromDate);
      Date endDate = inputFormat.parse(toDate);
      long diff = endDate.getTime() - startDate.getTime();
      days = (int) Math.round(diff / (1000.0 * 60 * 60 * 24)) + 1;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return days;
  }

  /**
   * Round-trips through the input pattern, so a day or month written with one digit comes back
   * zero-padded; with the default lenient parsing, out-of-range fields roll over into the next
   * valid date.
   */
  public static String normalizeDate(String date) {
    String formattedDate = "";
    try {
      formattedDate = inputFormat.format(inputFormat.parse(date));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return formattedDate;
  }

  /**
   * True only when Android's day-resolution relative text equals ApiConfig.todayLabel, so the
   * check depends on that label matching the device language.
   */
  public static boolean isToday(DateTime datetime) {
    if (DateUtils.getRelativeTimeSpanString(datetime.getMillis(), new DateTime().getMillis(), DateUtils.DAY_IN_MILLIS).equals(ApiConfig.todayLabel)) {
      return true;
    }

    return false;
  }

  /**
   * A same-date range shows one day, marked first half only when both halves are "1" and second
   * half only when both are "2". A longer range starts with a second-half-to label or a plain to
   * label, depending on the start's half, and ends with a first-half label when the end's half is
   * "1". If any key is missing or parsing fails, the error is logged and whatever was built so far
   * is returned.
   */
  public String formatLeaveRange(String from, String to) {
    String dateRange = "";
    try {
      JSONObject fromObj = new JSONObject(from);
      JSONObject toObj = new JSONObject(to);
      if (daysBetween(fromObj.getString("date"), toObj.getString("date")) - 1 == 0) {
        //single day leave application
        if (fromObj.getString("half").equals("1") && toObj.getString("half").equals("1")) {
          dateRange = String.format(CalronoApplication.getInstance().getString(R.string._day_1st_half), formatDate(fromObj.getString("date"), "dd MMM"));
        } else if (fromObj.getString("half").equals("2") && toObj.getString("half").equals("2")) {
          dateRange = String.format(CalronoApplication.getInstance().getString(R.string._day_2nd_half), formatDate(fromObj.getString("date"), "dd MMM"));
        } else {
          dateRange = formatDate(fromObj.getString("date"), "dd MMM");
        }
      } else {
        if (fromObj.getString("half").equalsIgnoreCase("2")) {
          dateRange = String.format(CalronoApplication.getInstance().getString(R.string._day_2nd_half_to_), formatDate(fromObj.getString("date"), "dd MMM"));
        } else {
          // leave from 20 oct to
          dateRange = String.format(CalronoApplication.getInstance().getString(R.string._to_), formatDate(fromObj.getString("date"), "dd MMM"));
        }
        if (toObj.optString("half").equalsIgnoreCase("1")) {
          dateRange += String.format(CalronoApplication.getInstance().getString(R.string._day_1st_half), formatDate(toObj.getString("date"), "dd MMM"));
        } else {
          dateRange += formatDate(toObj.getString("date"), "dd MMM");
        }
      }
    } catch (Exception e) {
      Log.e("calrono", "" + e.toString());
    }
    return dateRange;
  }
}
