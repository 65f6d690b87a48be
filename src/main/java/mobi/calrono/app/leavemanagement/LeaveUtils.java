package mobi.calrono.app.leavemanagement;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Date checks and the duration of a leave request on the apply screen.
 */
public class LeaveUtils {

  /**
   * A range is valid when its end is not before its start; the same day is valid.
   */
  public static boolean isValidRange(Date fromDate, Date toDate) {
    if (fromDate == null || toDate == null) {
      return false;
    }
    return !toDate.before(fromDate);
  }

  /**
   * Counts the working days from "from-date" to "to-date" of the body; a start in the second half
   * and an end in the first half take half a day off each. One day with a half session is 0.5,
   * unless it runs from the first half through the second half, which is the whole day.
   */
  public static String getDuration(JSONObject body, ApplyLeaveActivity activity) {
    String fromSession = body.optString("from-session");
    String toSession = body.optString("to-session");
    List<String> dates = WorkingdaysHandler.getDatesBetween(body.optString("from-date"), body.optString("to-date"));
    if (dates.isEmpty()) {
      return "";
    }
    if (dates.size() == 1) {
      boolean halfDay = fromSession.equals("FIRSTHALF") || fromSession.equals("SECONDHALF")
              || toSession.equals("FIRSTHALF") || toSession.equals("SECONDHALF");
      if (fromSession.equals("FIRSTHALF") && toSession.equals("SECONDHALF")) {
        halfDay = false;
      }
      return keepDuration(activity, LeaveUtilsKt.formatDecimal(halfDay ? 0.5 : 1.0));
    }
    WorkingdaysHandler handler = new WorkingdaysHandler(null, activity.getApplicationContext());
    double duration = 0;
    for (int i = 0; i < dates.size(); i++) {
      Date date = mobi.calrono.app.helpers.JsonUtils.parseDate(dates.get(i), "dd-MM-yyyy");
      if (handler.isWorkingDay(date)) {
        duration += 1;
        if (i == 0 && fromSession.equals("SECONDHALF")) {
          duration -= 0.5;
        }
        if (i == dates.size() - 1 && toSession.equals("FIRSTHALF")) {
          duration -= 0.5;
        }
      }
    }
    return keepDuration(activity, LeaveUtilsKt.formatDecimal(duration));
  }

  /**
   * The duration is also kept in the activity's leave data, which the balance check and the
   * submitted leave read.
   */
  private static String keepDuration(ApplyLeaveActivity activity, String duration) {
    activity.setDuration(duration);
    return duration;
  }
}
