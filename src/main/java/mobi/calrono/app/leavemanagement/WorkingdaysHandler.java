package mobi.calrono.app.leavemanagement;

import android.content.Context;

import com.roomorama.caldroid.CaldroidFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;

/**
 * Knows the working week of the current account's workday profile and lists the days of the
 * calendar that fall outside it, so they can be disabled.
 */
public class WorkingdaysHandler {

  private final CaldroidFragment caldroidFragment;
  private final List<String> workingDays = new ArrayList<>();

  public WorkingdaysHandler(CaldroidFragment caldroidFragment, Context context) {
    this.caldroidFragment = caldroidFragment;
    String accountId = PrefsHelper.getString(context, "currentAccountId");
    JSONArray profiles = PrefsHelper.getJsonArray(context, "workdayProfiles_" + accountId);
    JSONObject profile = profiles != null ? profiles.optJSONObject(0) : null;
    JSONArray days = profile != null ? profile.optJSONArray("workdays") : null;
    if (days != null) {
      for (int i = 0; i < days.length(); i++) {
        JSONObject day = days.optJSONObject(i);
        if (day != null) {
          workingDays.add(day.optString("day").toLowerCase(Locale.US));
        }
      }
    }
  }

  /**
   * A profile without workdays counts every day as a working day.
   */
  public boolean isWorkingDay(Date date) {
    if (workingDays.isEmpty()) {
      return true;
    }
    String day = new SimpleDateFormat("EEEE", Locale.US).format(date).toLowerCase(Locale.US);
    return workingDays.contains(day);
  }

  /**
   * The non-working days from a year before today to a year after it.
   */
  public ArrayList<Date> getNonWorkingDays(Context context) {
    ArrayList<Date> offDays = new ArrayList<>();
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.add(Calendar.YEAR, -1);
    Calendar end = Calendar.getInstance();
    end.add(Calendar.YEAR, 1);
    while (calendar.before(end)) {
      if (!isWorkingDay(calendar.getTime())) {
        offDays.add(calendar.getTime());
      }
      calendar.add(Calendar.DATE, 1);
    }
    return offDays;
  }

  /**
   * Every day from fromDate to toDate, both included, as dd-MM-yyyy. A reversed range gives an
   * empty list.
   */
  public static List<String> getDatesBetween(String fromDate, String toDate) {
    List<String> dates = new ArrayList<>();
    Date from = JsonUtils.parseDate(fromDate, "dd-MM-yyyy");
    Date to = JsonUtils.parseDate(toDate, "dd-MM-yyyy");
    if (from == null || to == null) {
      return dates;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(from);
    while (!calendar.getTime().after(to)) {
      dates.add(JsonUtils.formatDate(calendar.getTime(), "dd-MM-yyyy"));
      calendar.add(Calendar.DATE, 1);
    }
    return dates;
  }
}
