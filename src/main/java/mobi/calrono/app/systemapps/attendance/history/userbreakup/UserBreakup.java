/*
 * Shows the account's stored session break-ups as rows of name, date and worked time, read from
 * the local database in their stored order.
 */
package mobi.calrono.app.systemapps.attendance.history.userbreakup;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;

/**
 * The attendance break-ups the server sent for the account (its team's days, for a manager): who,
 * which day and how long they worked.
 */
public class UserBreakup extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        setTitle(mobi.calrono.app.fair_exports.R.string.attendance);
        JSONArray breakups = AppDatabase.getInstance(getApplicationContext()).getLastSessionBreakup(getAccountId());
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < breakups.length(); i++) {
            JSONObject breakup = breakups.optJSONObject(i);
            // Null entries are skipped. A missing name or date shows as empty text, and a missing
            // worked_minutes shows as a zero duration.
            if (breakup == null) {
                continue;
            }
            rows.add(breakup.optString("name") + "   " + breakup.optString("date") + "   "
                    + AttendanceMainActivity.formatDuration(breakup.optLong("worked_minutes")));
        }
        // The rows are built once in onCreate and do not refresh while the screen is open.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
