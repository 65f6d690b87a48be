/*
 * Loads one day's tracking points from AppDatabase on an AsyncTask and turns each row into a
 * TrackingPoint in parsePoints. showPoints then sorts and stores them, and applyFilter narrows
 * them by time window and by activity or accuracy before pushing the result to the map and points
 * tabs. The shared state is allPoints, visiblePoints, fromDate and toDate, filterKey,
 * accuracyLimit and rawJson. showPoints sets the window before filtering, and applyFilter needs
 * both tab fragments and a non-null window whenever points exist. The time pickers and the filter
 * spinner change that state and call applyFilter again; run() reloads today's points every 20 s
 * while running is true.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RawTrackingPointsActivity extends FragmentActivity implements RefreshListener, Runnable {

    /**
     * Passed to the date and mode-0 queries and to deleteTrackingPoints.
     */
    private String accountId;
    /**
     * Inclusive time-window bounds. They are set from the first and last sorted point in
     * showPoints, or by the time pickers in TimeSetListener.
     */
    Date fromDate, toDate;
    private TextView pointCountView;
    private Spinner filterSpinner, modeSpinner;
    TextView fromView, toView, dateView;
    /**
     * The selected day. The date picker writes into it, and loadPointsByMode reads it.
     */
    public Calendar calendar = Calendar.getInstance();
    public TextView avgAccuracyView, deleteLogsButton;
    private String[] filterOptions;
    private String filterKey;
    /**
     * Raw rows of the last load, handed to StaticMapActivity as a string.
     */
    private JSONArray rawJson;
    /**
     * Last filtered list, read by the average-accuracy click handler.
     */
    public ArrayList<TrackingPoint> visiblePoints;
    /**
     * Sorted full list. It stays null until the first load, which makes applyFilter and the filter
     * spinner do nothing before then.
     */
    private ArrayList<TrackingPoint> allPoints;
    private Handler handler;
    private boolean running;
    /**
     * Upper bound, inclusive, for the "accuracy" filter. It is set from the spinner position.
     */
    private float accuracyLimit;
    private MapTabFragment mapFragment;
    public PointsTabFragment pointsFragment;

    /**
     * Both bounds are inclusive: a point exactly at fromDate or toDate is kept. isAllowed is the
     * filter's verdict, worked out by the caller, and a point must also lie in the window to be
     * added.
     */
    private void addPointIfInRange(ArrayList<TrackingPoint> pointsList, TrackingPoint point, boolean isAllowed) {
        if ((point.getDate().after(fromDate) || point.getDate().equals(fromDate)) && (point.getDate().before(toDate) || point.getDate().equals(toDate))) {
            if (isAllowed) pointsList.add(point);
        }
    }

    @Override
    public void onRefresh() {
        loadTodayPoints();
    }

    /**
     * Uses the device's current date, not the calendar field. The map tab's refresh and the run()
     * loop therefore always show today.
     */
    private void loadTodayPoints() {
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        loadPointsForDate(dateStr);
    }

    /**
     * Mode 0 queries by date and accountId, as a date load does. Any other mode calls
     * getTrackingPointsByMode with the mode and date and no account. The date always comes from
     * calendar.
     */
    private void loadPointsByMode(int mode) {
        AsyncTask<Void, Void, JSONArray> task = new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                AppDatabase db = AppDatabase.getInstance(getApplicationContext());

                if(mode==0)
                return AppDatabase.getInstance(getApplicationContext()).getTrackingPoints(JsonUtils.formatDate(calendar, "yyyy-MM-dd"), accountId);

                else return db.getTrackingPointsByMode(mode, JsonUtils.formatDate(calendar, "yyyy-MM-dd"));
            }

            @Override
            protected void onPostExecute(JSONArray points) {
                super.onPostExecute(points);
                parsePoints(points);
            }
        };
        task.execute();
    }

    /**
     * The query runs on the AsyncTask's background thread. onPostExecute hands the rows to
     * parsePoints on the main thread, where the views can be touched.
     */
    private void loadPointsForDate(final String date) {
        AsyncTask<String, Void, JSONArray> task = new AsyncTask<String, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(String... params) {
                return AppDatabase.getInstance(getApplicationContext()).getTrackingPoints(params[0], accountId);
            }

            @Override
            protected void onPostExecute(JSONArray points) {
                super.onPostExecute(points);
                parsePoints(points);
            }
        };
        task.execute(date);

    }

    /**
     * Missing fields fall back to the org.json defaults: "" for strings, 0 for ints, NaN for
     * doubles. A row with no accuracy is stored as "NaN"; Float.parseFloat gives NaN, and NaN <=
     * limit is false, so the accuracy filter drops it. Any exception is printed and the current
     * display is left as it was.
     */
    private void parsePoints(JSONArray points) {
        try {
            ArrayList<TrackingPoint> pointsList = new ArrayList<>();
            JSONObject pointJson;
            if (points != null && points.length() > 0) {
                for (int i = 0; i < points.length(); i++) {
                    pointJson = points.optJSONObject(i);
                    TrackingPoint point = new TrackingPoint();
                    point.setAddress(pointJson.optString("address"));
                    point.setTimestamp(pointJson.optString("timestamp"));
                    point.setCreatedAt(pointJson.optString("created_at"));
                    point.setInterval(pointJson.optInt("interval"));
                    point.setActivity(pointJson.optString("activity"));
                    // Any positive value counts as relevant; 0 or a missing value does not.
                    point.setRelevant(pointJson.optInt("relevant") > 0);
                    // Going through float shortens the text. For example, 12.345678901 is stored
                    // as "12.345679".
                    point.setAccuracy(String.valueOf((float) pointJson.optDouble("accuracy")));
                    point.setDistance(pointJson.optDouble("distance"));
                    point.setSpeed(pointJson.optDouble("speed"));
                    // Rows without a longitude are kept as type "extras" with no coordinates set.
                    if (!pointJson.has("longitude")) point.setType("extras");
                    else {
                        point.setLongitude(pointJson.optDouble("longitude"));
                        point.setLatitude(pointJson.optDouble("latitude"));
                        point.setType("point");
                    }
                    // The serial is 1-based and follows the query order. It is assigned before
                    // showPoints re-sorts the list by date.
                    point.setSerial(i + 1);
                    point.setEvent(pointJson.optString("event"));
                    pointsList.add(point);
                }
            } else {
                // With no rows the list passed on is empty. showPoints then keeps the current
                // window and clears the tabs and the count.
                Toast.makeText(getApplicationContext(), getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
            }
            // keepFormat false resets the time window to the loaded span and the filter to the
            // first option. rawJson becomes the loaded rows, or an empty array when there are none.
            showPoints(pointsList, false, points != null ? points : new JSONArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog opens at today's date rather than at calendar. After a pick it updates calendar
     * and reloads that day by date and account.
     */
    private View.OnClickListener createDateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(RawTrackingPointsActivity.this, R.style.PickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are 0-based, so March arrives as 2 and is shown as 3.
                        // TimeSetListener later puts this text in front of the chosen time and
                        // parses the whole string.
                        dateView.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                        calendar.set(Calendar.DATE, dayOfMonth);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.YEAR, year);
                        loadPointsForDate(JsonUtils.formatDate(calendar, "yyyy-MM-dd"));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                datePickerDialog.show();
            }
        };
    }

    /**
     * Each of the from and to views gets its own listener, which remembers which bound it edits.
     */
    private View.OnClickListener createTimeClickListener(TextView view) {
        return new TimePickerClickListener(this, view);
    }

    /**
     * Sorts the list in place by date, ascending. An empty list keeps the current window. keepFormat true
     * keeps the current window start, filter and rawJson, but the window end always moves to the
     * last point.
     */
    public void showPoints(ArrayList<TrackingPoint> points, boolean keepFormat, JSONArray mapArray) {

        // Sorts by getDate so that index 0 and the last index are the earliest and latest points
        // used for the window.
        Collections.sort(points, new Comparator<TrackingPoint>() {
            @Override
            public int compare(TrackingPoint o1, TrackingPoint o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        allPoints = null;
        allPoints = points;
        if (!keepFormat) {
            // On an empty list fromDate stays as it was, and so does toDate below.
            if (!points.isEmpty()) setFromDate(points.get(0).getFormattedTime(),allPoints.get(0).getDate());
            filterKey = filterOptions[0];
            rawJson = mapArray;
        }
        if (!allPoints.isEmpty()) setToDate(allPoints.get(allPoints.size() - 1).getFormattedTime(),allPoints.get(allPoints.size() - 1).getDate());
        // keepFormat is only passed on to the map tab; the filtering itself does not depend on it.
        applyFilter(keepFormat);
    }

    /**
     * There are three branches. A filterKey of "accuracy" keeps points whose accuracy is at or
     * below accuracyLimit. The first option keeps all points. Any other key must equal the point's
     * activity exactly. Every branch also applies the time window. The result replaces
     * visiblePoints and goes to both tabs.
     */
    public void applyFilter(boolean keepFormat) {
        if (allPoints != null) {
            TrackingPoint point;
            ArrayList<TrackingPoint> filteredPoints = new ArrayList<>();
            if (filterKey.equals("accuracy")) {
                for (int i = 0; i < allPoints.size(); i++) {
                    point = allPoints.get(i);
                    addPointIfInRange(filteredPoints, point, Float.parseFloat(point.getAccuracy()) <= accuracyLimit);
                }
            } else if (filterKey.equals(filterOptions[0])) {
                for (int i = 0; i < allPoints.size(); i++) {
                    addPointIfInRange(filteredPoints, allPoints.get(i), true);
                }
            } else {
                for (int i = 0; i < allPoints.size(); i++) {
                    point = allPoints.get(i);
                    addPointIfInRange(filteredPoints, point, point.getActivity().equals(filterKey));
                }
            }
            visiblePoints = filteredPoints;
            mapFragment.updatePoints(filteredPoints, keepFormat);
            pointsFragment.updatePoints(filteredPoints);
            // The count is blank when nothing was loaded. Otherwise it is the filtered size, which
            // may be "0".
            pointCountView.setText(allPoints.isEmpty() ? "" : String.valueOf(filteredPoints.size()));
        }
    }


    /**
     * Keeps the label and the Date in step; applyFilter reads only the Date.
     */
    public void setFromDate(String dateString, Date date) {
        fromView.setText(dateString);
        fromDate = date;
    }

    public void setToDate(String dateString, Date date) {
        toView.setText(dateString);
        toDate = date;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raw_tracking_points);
        // The account to load and delete for, taken from the launching intent.
        accountId = getIntent().getStringExtra("accountId");
        fromView = (TextView) findViewById(R.id.from);
        fromView.setOnClickListener(createTimeClickListener(fromView));

        toView = (TextView) findViewById(R.id.to);
        toView.setOnClickListener(createTimeClickListener(toView));
        dateView = (TextView) findViewById(R.id.date);
        dateView.setOnClickListener(createDateClickListener());

        pointCountView = (TextView) findViewById(R.id.pointCount);

        ImageButton staticMapButton = (ImageButton) findViewById(R.id.staticMap);
        staticMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent st = new Intent(getApplicationContext(), StaticMapActivity.class);
                // An empty JSON array is sent when nothing has been loaded yet.
                st.putExtra("map", rawJson != null ? rawJson.toString() : "[]");
                startActivity(st);
            }
        });


        // The fragments created here are the defaults. TrackingPagerAdapter.instantiateItem may
        // swap them for the ones the FragmentManager actually shows.
        mapFragment = new MapTabFragment();
        // The map tab's refresh reaches onRefresh, which reloads today's points.
        mapFragment.refreshListener = this;
        pointsFragment = new PointsTabFragment();
        // Create the adapter that will return a fragment for each of the two
        // tabs of the activity.
        TrackingPagerAdapter mTrackingPagerAdapter = new TrackingPagerAdapter(getSupportFragmentManager());

        avgAccuracyView = (TextView) findViewById(R.id.avgAccuracy);
        avgAccuracyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visiblePoints == null) return;
                float avgAccuracy = 0;
                for (int i = 0; i < visiblePoints.size(); i++) {
                    avgAccuracy = avgAccuracy + Float.parseFloat(visiblePoints.get(i).getAccuracy());
                }
                // The result is the mean of the visible points' accuracies. For example, 10, 20
                // and 30 give 60 / 3 = 20.0.
                avgAccuracy = avgAccuracy / visiblePoints.size();
                Toast.makeText(getApplicationContext(), getString(R.string.average_accuracy_)+avgAccuracy, Toast.LENGTH_LONG).show();
            }
        });

        deleteLogsButton = (TextView) findViewById(R.id.deleteTrackingLogs);

        deleteLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonUtils.createConfirmDialog(RawTrackingPointsActivity.this, R.string.are_you_sure_to_clear, R.string.yes, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the stored points for this account. The lists on screen
                                // keep their points until the next load.
                                AppDatabase.getInstance(getApplicationContext()).deleteTrackingPoints(accountId);
                                dialogInterface.dismiss();
                            }

                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, true).show();

            }
        });

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mTrackingPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.tab_text_color), ContextCompat.getColor(getApplicationContext(), R.color.pure_white));

        tabLayout.setupWithViewPager(mViewPager);

        // The same dd-MM-yyyy form the date picker writes. TimeSetListener's parse pattern expects
        // it.
        String dateStr = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        dateView.setText(dateStr);
        running = false;
        // Index 0 is the option that applyFilter treats as "all".
        filterOptions = getResources().getStringArray(R.array.activity_array);
        filterKey = filterOptions[0];
        handler = new Handler();
        allPoints = null;
        filterSpinner = (Spinner) findViewById(R.id.spinner);

        modeSpinner = (Spinner) findViewById(R.id.mode);

        filterSpinner.setSelected(false);
        modeSpinner.setSelected(false);
        // onCreate starts no load itself. The first data arrives through the mode spinner's
        // selection callback, which calls loadPointsByMode.
        modeSpinner.setSelection(0);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (allPoints != null) {
                    String itemId = filterOptions[position];
                    // Positions 8 to 13 map to limits of 5, 10, 20, 30, 50 and 100. Any other
                    // accuracy position gets 10000. For example, position 11 keeps points with
                    // accuracy up to 30. The literal key "accuracy" is what applyFilter checks
                    // for.
                    if (itemId.contains("accuracy")) {
                        switch (position) {
                            case 8: {
                                accuracyLimit = 5;
                                break;
                            }
                            case 9: {
                                accuracyLimit = 10;
                                break;
                            }
                            case 10: {
                                accuracyLimit = 20;
                                break;
                            }
                            case 11: {
                                accuracyLimit = 30;
                                break;
                            }
                            case 12: {
                                accuracyLimit = 50;
                                break;
                            }
                            case 13: {
                                accuracyLimit = 100;
                                break;
                            }
                            default: {
                                accuracyLimit = 10000;
                                break;
                            }
                        }
                        filterKey = "accuracy";
                    } else filterKey = filterOptions[position];
                    // running only decides the keepFormat flag that reaches the map tab.
                    if (running) {
                        applyFilter(true);
                    } else {
                        applyFilter(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as the mode number, so position 0 means the
                // date-and-account query.
                loadPointsByMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the while loop in run().
        running = false;
    }

    /**
     * Busy-waits on the clock while running is true. Each time more than 20000 ms have passed, it
     * posts loadTodayPoints to the handler created in onCreate and restarts the count. For
     * example, a check at 20001 ms posts a reload and sets startTime to now.
     */
    @Override
    public void run() {
        long time1 = System.currentTimeMillis();
        long startTime = time1;
        while (running) {
            if (time1 - startTime > 20000) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadTodayPoints();
                    }
                });
                startTime = System.currentTimeMillis();
            }
            time1 = System.currentTimeMillis();
        }
    }

    /**
     * Tab 0 is the map and tab 1 is the points list. getItem returns the instances created in
     * onCreate, and instantiateItem keeps the fields on the fragments actually shown.
     */
    private class TrackingPagerAdapter extends FragmentPagerAdapter {

        TrackingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return mapFragment;
            } else return pointsFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may return fragments it already holds instead of calling
            // getItem. Reassigning keeps applyFilter writing to the fragments on screen, and
            // refreshListener is set again on the map tab.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mapFragment = (MapTabFragment) f;
                mapFragment.refreshListener = RawTrackingPointsActivity.this;
            } else pointsFragment = (PointsTabFragment) f;
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "MAP";
                case 1:
                    return "POINTS";
            }
            // Only two pages exist, so any other position has no title.
            return null;
        }
    }

}
