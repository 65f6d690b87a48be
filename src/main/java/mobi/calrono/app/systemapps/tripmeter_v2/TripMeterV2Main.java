/*
 * Shows whether the account's trip meter has a running trip and lets the user complete it.
 * onCreate builds the screen in code inside the shared fragment host layout. It asks
 * AttendanceCalculator whether trip data exists for the account and reads the start time from the
 * "trip_started" preference. Completing resets the trip through AttendanceCalculator and closes
 * the screen.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Date;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.attendance.AttendanceCalculator;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * The running trip of the account named by "accountDetailsDto": when it started, with a button
 * that completes it.
 */
public class TripMeterV2Main extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        toolbarController.setTitle(R.string.trip_meter);
        toolbarController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Read once and captured by the button's listener, so the reset applies to the same
        // account whose trip is shown.
        final String accountId = getAccountId();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final TextView tripText = new TextView(this);
        final Button completeButton = new Button(this);
        completeButton.setText(R.string.complete_trip);
        content.addView(tripText);
        content.addView(completeButton);
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(content);

        // With no trip data the complete button is hidden, so the reset below can be triggered
        // only while a trip is shown as running.
        if (AttendanceCalculator.hasTripData(getApplicationContext(), accountId)) {
            // A stored start of -1 leaves the time out of the message. Any other value is taken as
            // epoch milliseconds and shown as day-month-year with 24-hour time.
            long started = Attnd.getLongPref(getApplicationContext(), "trip_started", accountId);
            tripText.setText(getString(R.string.trip_running,
                    started == -1 ? "" : DateFormat.format("dd-MM-yyyy HH:mm", new Date(started)).toString()));
        } else {
            tripText.setText(R.string.no_trip_running);
            completeButton.setVisibility(View.GONE);
        }
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the account's trip data, then closes the screen.
                AttendanceCalculator.resetTrip(getApplicationContext(), accountId);
                finish();
            }
        });
    }
}
