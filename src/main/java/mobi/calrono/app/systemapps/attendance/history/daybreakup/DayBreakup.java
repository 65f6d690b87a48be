/*
 * Lists the account's stored attendance actions grouped by day, one row per day as "day   HH:mm
 * duration". buildRows sorts the actions into buckets keyed by the first ten characters of
 * action_time and keeps the days in the order they are first met. It then inserts each row at the
 * front of the list, so the day met last comes first.
 */
package mobi.calrono.app.systemapps.attendance.history.daybreakup;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;

/**
 * The user's attendance by day: for each day with stored actions, the time of its first action and
 * the time worked, newest day first.
 */
public class DayBreakup extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        setTitle(mobi.calrono.app.fair_exports.R.string.attendance);
        // The actions come from the local database for the current account, not from the server.
        JSONArray actions = AppDatabase.getInstance(getApplicationContext()).getActions(getAccountId());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, buildRows(actions));
        listView.setAdapter(adapter);
    }

    /**
     * action_time is "dd-MM-yyyy HH:mm:ss.SSS", so its first ten characters are the day.
     */
    private ArrayList<String> buildRows(JSONArray actions) {
        Map<String, JSONArray> days = new LinkedHashMap<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            String time = action != null ? action.optString("action_time") : "";
            // A null entry, or one whose time is shorter than the day prefix, is skipped. So every
            // bucket holds only non-null actions, and optJSONObject(0) below cannot be null.
            if (time.length() < 10) {
                continue;
            }
            String day = time.substring(0, 10);
            JSONArray dayActions = days.get(day);
            if (dayActions == null) {
                dayActions = new JSONArray();
                days.put(day, dayActions);
            }
            dayActions.put(action);
        }
        ArrayList<String> rows = new ArrayList<>();
        for (Map.Entry<String, JSONArray> entry : days.entrySet()) {
            JSONArray dayActions = entry.getValue();
            String start = dayActions.optJSONObject(0).optString("action_time");
            // Characters 11 to 16 are HH:mm, so a time ending in " 09:15:00.000" gives "09:15". A
            // shorter time leaves this column blank.
            String startTime = start.length() >= 16 ? start.substring(11, 16) : "";
            long worked = AttendanceMainActivity.totalWorkedMinutes(dayActions);
            // Adding at index 0 reverses the map's order: days met in the order A, B, C are shown
            // as C, B, A.
            rows.add(0, entry.getKey() + "   " + startTime + "   " + AttendanceMainActivity.formatDuration(worked));
        }
        return rows;
    }
}
