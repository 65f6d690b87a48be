/*
 * Lets the user pick several calendar days in a Caldroid month grid and hands them back to the
 * caller. onCreate first builds the toolbar and calendar fragment in setupViews, then the theme
 * and toolbar controller in setupPresenter, and then attaches calendarListener. Each tap toggles a
 * "dd-MM-yyyy" string in selectedDates and recolours that cell. Dates passed in through the
 * "dates" extra are parsed and given to the calendar as disabled dates. The Done menu action
 * checks the network, waits briefly, and then returns the selection as a JSON array under "dates"
 * with RESULT_OK, or shows a toast when nothing is selected.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calendar activity that allows the user to select multiple dates.
 * Selected dates are returned as a JSON array in the result intent.
 */
public class DateMultiselectActivity extends BaseActivity {
    /**
     * Created in setupPresenter; onCreateOptionsMenu reads its toolbar text colour from it.
     */
    ThemeHelper theme;
    /**
     * A new instance is created in setupViews on every onCreate; both the listener and the Done
     * handler act on this instance.
     */
    com.roomorama.caldroid.CaldroidFragment calendar;
    Toolbar toolbar;
    /** Currently selected dates in "dd-MM-yyyy" format */
    ArrayList<String> selectedDates;
    @Override
    public String getScreenName() {
        ApiConfig.ApiConfigGroup group = null;
        return group.screenName;
    }
    // Sets up the theme and the toolbar controller
    public void setupPresenter() {

        theme = new ThemeHelper(getApplicationContext());
        // The toolbar must already be assigned, which is why onCreate calls setupViews before
        // setupPresenter.
        this.toolbarController = new ToolbarController(toolbar, theme);
        applyThemeColor(theme.getPrimaryColor());

    }


    /**
     * Parses the JSON array of date strings from the intent into
     * a list of {@link Date} objects.
     *
     * @return list of previously selected dates (empty if no dates were provided)
     */
    private ArrayList<Date> parseSelectedDates() {
        // The list stays empty when the "dates" extra is absent or JsonUtils returns no array, so
        // the caller gets an empty list rather than null.
        ArrayList<Date> list = new ArrayList<>();
        if (getIntent().getStringExtra("dates") != null) {
            JSONArray array = JsonUtils.parseJsonArray(getIntent().getStringExtra("dates"));
            // Locale.US keeps parsing independent of the device locale; the pattern matches the
            // strings that onSelectDate stores.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        list.add(dateFormat.parse(array.optString(i)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds a JSON string from the currently selected dates.
     * Each date is wrapped in an object with "date", "custom_date", and "session" keys.
     *
     * @return JSON array string of selected dates
     */
    private String buildDatesJson() {
        // With two selected strings the result is a two-element array of objects like
        // {"date":"<string>","custom_date":1,"session":"full"}; every entry gets custom_date 1 and
        // session "full", and a null or empty selection yields "[]".
        JSONArray arr = new JSONArray();
        if (selectedDates != null) {
            for (int i = 0; i < selectedDates.size(); i++) {
                JSONObject obj = new JSONObject();
                JsonUtils.putValue(obj, "date", selectedDates.get(i));
                JsonUtils.putValue(obj, "custom_date", 1);
                JsonUtils.putValue(obj, "session", "full");
                arr.put(obj);
            }
        }
        return arr.toString();
    }

    /**
     * Used as the toolbar navigation action; it finishes without calling setResult, so the caller
     * receives the default cancelled result.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Initializes the calendar view with previously selected dates highlighted
     * and configures the fragment's configuration (show 6 weeks, enable swipe).
     *
     * @param savedInstanceState previously saved state for restoring the calendar
     */
    private void setupViews(Bundle savedInstanceState) {
        // Each onCreate starts with an empty selection; earlier picks are not rebuilt from
        // savedInstanceState here.
        selectedDates = new ArrayList<>();
        calendar = new com.roomorama.caldroid.CaldroidFragment();
        // Enables swipe on an initial argument bundle; in the fresh-start branch below, args
        // replaces this bundle and sets the same flag along with month and year.
        calendar.setArguments(new Bundle()); calendar.getArguments().putBoolean(com.roomorama.caldroid.CaldroidFragment.ENABLE_SWIPE, true);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getString(R.string.select_dates));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(backClickListener);
        toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.pure_white));

        //Configure calendar
        if (savedInstanceState != null) {
            // On recreation the calendar reloads the state stored under this key in the bundle.
            calendar.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else {
            Calendar c = Calendar.getInstance();
            Bundle args = new Bundle();
            // Calendar.MONTH is zero-based, so adding 1 turns March (2) into 3, the one-based
            // month these arguments use.
            args.putInt("month", c.get(Calendar.MONTH) + 1);
            args.putInt("year", c.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);
            calendar.setArguments(args);
        }
        // The dates parsed from the incoming "dates" extra are handed to the calendar as disabled
        // dates.
        calendar.setDisableDates(parseSelectedDates());
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Using replace rather than add means the calendar1 container holds only this newly
        // created fragment after recreation.
        t.replace(R.id.calendar1, calendar);
        t.commit();
    }

    /** Caldroid listener that toggles date selection */
    final com.roomorama.caldroid.CaldroidListener calendarListener = new com.roomorama.caldroid.CaldroidListener() {
        /**
         * Toggles selection: adds the date to selectedDates if not present,
         * or removes it if already selected. Updates the cell background accordingly.
         */
        @Override
        public void onSelectDate(Date date, View view) {
            // The string form is the key in selectedDates, so the same day toggles consistently: a
            // first tap adds it and shows white text on the selected background, and a second tap
            // removes it and restores black on white.
            String dateString = JsonUtils.formatDate(date, "dd-MM-yyyy");
            if (selectedDates.contains(dateString)) {
                selectedDates.remove(dateString);
                calendar.setTextColorForDate(R.color.black, date);
                calendar.setBackgroundDrawableForDate(androidx.core.content.ContextCompat.getDrawable(DateMultiselectActivity.this, R.color.caldroid_white), date);
            } else {
                selectedDates.add(dateString);
                calendar.setTextColorForDate(R.color.pure_white, date);
                calendar.setBackgroundDrawableForDate(androidx.core.content.ContextCompat.getDrawable(DateMultiselectActivity.this, R.drawable.calender_selected_date_background), date);
            }

            // The colours set above only appear once the grid is redrawn.
            calendar.refreshView();
        }

        @Override
        public void onChangeMonth(int month, int year) {
            // No action needed when month changes
        }

        @Override
        public void onLongClickDate(Date date, View view) {
            // No action needed
        }

        @Override
        public void onCaldroidViewCreated() {
            // No action needed
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_multiselect);
        setupViews(savedInstanceState);
        setupPresenter();
        // Attached last so that the fragment instance created in setupViews is the one that
        // reports taps.
        calendar.setCaldroidListener(calendarListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        // The shared filter menu is reused here; only the done item is made visible and
        // relabelled.
        menu.findItem(R.id.action_done).setVisible(true);
        menu.findItem(R.id.action_done).setTitle(getString(R.string.done).toUpperCase());
        toolbarController.setTitle(getString(R.string.select_date));
        View view = menu.findItem(R.id.action_done).getActionView();
        // The click handler is attached only when the item has an action view, and that view is
        // cast to a TextView.
        if(view != null) {
            TextView textView = (TextView) view;
            textView.setText(getString(R.string.done).toUpperCase());
            textView.setTextColor(theme.toolbarTextColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network is checked at the moment of the tap; when offline, the selection
                    // is kept and only a toast appears.
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        // The selection is checked and returned 300 ms after the tap rather than
                        // immediately.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // At least one date is required; with an empty selection the
                                // activity stays open and shows the select-date prompt.
                                if (selectedDates != null && selectedDates.size() > 0) {
                                    Intent data = new Intent();
                                    data.putExtra("dates", buildDatesJson());
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.select_date), Toast.LENGTH_LONG).show();
                                }
                            }
                        },300);

                    }else {
                        Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return true;
    }
}
