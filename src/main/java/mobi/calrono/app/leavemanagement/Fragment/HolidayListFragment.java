/*
 * Shows the upcoming holidays of the current account's first holiday profile, read from stored
 * preferences. The list is built only when the host is a LeaveLandingActivity, and then only once,
 * because the root view is cached. filterUpcoming keeps only events whose end, or whose start when
 * there is no end, falls after the current moment. An empty result shows the no-data layout in
 * place of the list.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.HolidayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayListFragment extends Fragment  {

    RecyclerView holidayList;
    View noDataLayout, rootView;
    LeaveLandingActivity landingActivity;
    HolidayAdapter holidayAdapter;

    private JSONArray holidays;

    /**
     * A single-day event is judged by "from_date" and a range by "to_date". Each date is parsed as
     * dd-MM-yyyy and must compare strictly later than the current instant, so a multi-day holiday
     * stays listed until its last date has passed. The original order is kept.
     */
    private JSONArray filterUpcoming(JSONArray data) {
        ArrayList<JSONObject> upcomingEvents = new ArrayList<>();

        Date currentDate = new Date();

        for (int i = 0; i < data.length(); i++) {
            JSONObject event = data.optJSONObject(i);
            if (!event.has("to_date")) {

                Date fromDate = JsonUtils.parseDate(event.optString("from_date"), "dd-MM-yyyy");
                if (fromDate.compareTo(currentDate) > 0) {
                    upcomingEvents.add(event);
                }
            } else {
                Date toDate = JsonUtils.parseDate(event.optString("to_date"), "dd-MM-yyyy");
                if (toDate.compareTo(currentDate) > 0) {
                    upcomingEvents.add(event);
                }
            }
        }


        return new JSONArray(upcomingEvents);
    }

    private void bindViews(View view) {
        holidayList = (RecyclerView) view.findViewById(R.id.rv_holiday_list);
        noDataLayout = view.findViewById(R.id.no_data_layout);

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_holidays_preview, container, false);
            bindViews(rootView);
            // Only a LeaveLandingActivity host gets data and an options menu; with any other host
            // the inflated layout is returned empty.
            if (getActivity() instanceof LeaveLandingActivity) {
                landingActivity = (LeaveLandingActivity) getActivity();
                setHasOptionsMenu(true);
                // The preference key combines the "holidayProfiles_" prefix with the current
                // account id, so each account keeps its own profiles.
                String accountId = PrefsHelper.getString(landingActivity.getApplicationContext(), "currentAccountId");
                JSONArray holidayProfiles = PrefsHelper.getJsonArray(landingActivity.getApplicationContext(), "holidayProfiles_" + accountId);
                // Only the first profile's "holidays" string is used; it is stored as JSON text
                // and parsed into an array.
                holidays = JsonUtils.parseArray(holidayProfiles.optJSONObject(0).optString("holidays"));
                JSONArray upcomingHolidays = filterUpcoming(holidays);
                if (upcomingHolidays.length() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    holidayAdapter = new HolidayAdapter(upcomingHolidays);
                    noDataLayout.setVisibility(View.GONE);
                    holidayList.setAdapter(holidayAdapter);
                    holidayList.setLayoutManager(new LinearLayoutManager(landingActivity.getApplicationContext()));
                }

            }

        }
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // landingActivity is set in the same branch that calls setHasOptionsMenu(true), so it is
        // non-null whenever this runs.
        landingActivity.getToolbarHelper().setTitle(getString(R.string.holidays));
    }

}
