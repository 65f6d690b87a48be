/*
 * Shows the attendance screen: a map of the current fix, the office or place an action will be
 * tied to, and buttons that start, pause, resume and stop a work session. Fixes arrive through
 * locationListener and pass through onLocationUpdate, which refreshes the marker, the office list,
 * the stored locationInfo and the address. An action goes from startAction to
 * handleAttendanceAction, which writes it to the local database on a pool thread, manages the
 * geofence and trip meter, then uploads pending actions and switches the view state.
 * refreshAttendanceData picks the starting state from stored actions, or syncs from the server
 * first when none are stored but history may exist. Location updates start only once the map is
 * ready and offices are loaded.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.StartActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.settings.SettingsPrompt;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.systemapps.attendance.history.AttendanceBaseActivity;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;
import mobi.calrono.app.systemapps.attendance.history.userbreakup.UserBreakup;
import mobi.calrono.app.tracking.trackingpointslog.RawTrackingPointsActivity;
import mobi.calrono.app.util.ActivityTransitions;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.BatteryOptimizer;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.CreationSaver;
import mobi.calrono.appsv2.GeoFenceListener;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;
import mobi.calrono.appsv2.theme.fonts.FontProvider;
import mobi.calrono.app.geofence.GeofenceManager;
import mobi.calrono.app.systemapps.tracking.TrackingActions;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own map, click, drop-down item, marker and permission-dialog listener; marker clicks
 * record check-ins and item clicks switch the chosen office.
 */
public class AttendanceMainActivity extends AttendanceBaseActivity implements OnMapReadyCallback,
        View.OnClickListener, AdapterView.OnItemClickListener,
        com.google.android.gms.maps.GoogleMap.OnMarkerClickListener, PermissionDialog.PermissionListener {

    /**
     * Both are in pixels; measureScreen sets dropDownWidth to 70% of screenWidth, so 1080 px gives
     * 756.
     */
    float dropDownWidth = 0, screenWidth = 0;
    public com.google.android.gms.maps.GoogleMap map;
    final int NO_ACTION = -1;
    private final int FIRST_INDEX = 0, SECOND_INDEX = 1;
    private final int THIRD_INDEX = 2;
    /**
     * Cleared in onPreExecute of the action task and set again at the end of its onPostExecute, so
     * it is false while an action is being saved.
     */
    boolean canProcess = true;
    /**
     * swipeAtOfficeOnly comes from the first workday profile; when true, officeList holds at most
     * one office chosen by detectOfficeNearby. checkedInAtOffice is true once a check-in exists
     * within 500 m of the shown spot, and isCheckedIn is true while the last stored action is
     * login, resume or pause.
     */
    boolean swipeAtOfficeOnly = false, checkedInAtOffice = false, isCheckedIn = false;
    /**
     * fakeLocation is set by checkFakeLocation for mock fixes; while true, marker check-ins are
     * refused and fixes are neither cached nor followed by the camera.
     */
    boolean tripMeterEnabled, checkinEnabled = false, fakeLocation = false;
    WorkSessionState workSession;
    LoginState loginState;
    ResumeState resumeState;
    private IntentFilter actionFilter, locationProvidersFilter;
    private AppDatabase attendanceDb;
    /**
     * selectedIndex picks the officeList entry sent as the action's office. accuracyRange, in
     * metres, is both the radius for nearby offices and the input to mapZoomLevel, and stays 100
     * until the first fix. locFetchTime is the seconds between starting updates and the first fix.
     */
    private int selectedIndex = 0, accuracyRange = 100, locFetchTime = 0;
    private androidx.appcompat.app.AlertDialog.Builder highAccuracyDialogBuilder;
    private ListView dropDownList;
    private TextView headerTitle, lastCheckinText;
    private RelativeLayout attndPageLayout;
    TextView locationText;
    private TextView leaveAlertText;
    private ImageButton settingsButton;
    private Button checkInButton;
    private Toolbar toolbar;
    View firstLayer, secondLayer;
    DisplayMetrics displayMetrics;
    boolean fromNotification;
    /**
     * Replaced from the stored attendance settings in refreshAttendanceData; the value "biometric"
     * makes startAction refuse every action.
     */
    String attendanceType = "swipe";
    private String attndSource;
    /**
     * Null until the first fix reaches updateLocationInfo; startAction refuses actions while it is
     * null because buildActionJson and the action task read its address.
     */
    JSONObject locationInfo = null;
    /**
     * Candidates for the action's office, nearest first; bindViews hands this first list object to
     * the adapter, so each replacement list must be passed on with setItems.
     */
    ArrayList<JSONObject> officeList = new ArrayList<>();
    View rootPulseView;
    View circleView1;
    View circleView2;
    View circleView3;
    View pulseView;
    View mapFragmentView;
    private LinearLayout tripMeterWarningLayout;
    /**
     * False until the first fix after the map loads or connectivity returns; that first fix sets
     * locFetchTime, hides the pulse and is always applied.
     */
    boolean locationFixed;
    /**
     * Applies the first fix and any fix more than 100 m from currentLocation; smaller moves only
     * pan the camera.
     */
    GeoFenceListener locationListener = new GeoFenceListener() {
        private void applyLocation(Location location) {
            // This sets the value to 100 plus the accuracy of the applied fix, so each fix
            // replaces the previous widening. For example, a fix of 30 m gives 130.
            accuracyRange = 100 + (int) location.getAccuracy();
            // onMapReady and loss of connectivity turn gestures off, so the map stays fixed until
            // a fix is applied.
            setMapGesturesEnabled(true);
            if (swipeAtOfficeOnly) {
                detectOfficeNearby(location);
            }
            onLocationUpdate(location, false);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                if (!locationFixed) {
                    // Measures how long the fix took: updates started at 10:00:00 and a fix at
                    // 10:00:12 give 12. sessionStart then restarts the clock.
                    locFetchTime = Seconds.secondsBetween(sessionStart, new DateTime()).getSeconds();
                    sessionStart = new DateTime();
                    locationFixed = true;
                    pulseView.setVisibility(View.GONE);
                    applyLocation(location);
                } else if (AppUtils.distanceBetween(currentLocation.getLatitude(),
                        currentLocation.getLongitude(), location.getLatitude(),
                        location.getLongitude()) > 100.0F) {
                    // only re-evaluate offices when the user moved more than 100 m
                    applyLocation(location);
                } else {
                    // currentLocation, the marker and the offices stay on the last applied fix, so
                    // the 100 m test keeps measuring from there.
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    animateCameraTo(latLng);
                }
            }
        }

        @Override
        public void onStatusChanged(LocationStatus status) {
        }
    };
    /**
     * Created with the activity on the main thread, so refreshRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Held as "yyyy-MM-dd HH:mm:ss"; updateMarkerForState uses it as the key for this session's
     * stored check-in.
     */
    private String lastCheckInTime;
    /**
     * Reset whenever location updates are started, as the start point for locFetchTime.
     */
    private DateTime sessionStart;
    /**
     * currentLocation is the last applied fix or, after a drop-down choice, the chosen office's
     * point; cachedLocation is the spot stored for the account by cacheLocation.
     */
    private Location currentLocation = null, cachedLocation = null;
    /**
     * Actions of the open session: rebuilt from storage, emptied when the last stored action is
     * logout, and appended to by buildActionResult.
     */
    public JSONArray sessionActions = new JSONArray();
    /**
     * officeLocations is filled from the database in loadOfficeLocations and searched by
     * findNearbyOffices; swipeOfficeLocations stays null unless the workday profile limits actions
     * to office locations.
     */
    public JSONArray officeLocations = new JSONArray(), swipeOfficeLocations = null;
    private DropDownAdapter dropDownAdapter;
    private PermissionHelper permissionHelper;
    private MenuItem inboxMenuItem;
    private MenuItem historyMenuItem;
    private JSONObject userDetails;
    private androidx.appcompat.app.AlertDialog syncDialog;
    /**
     * The view state whose tick() runs every minute; setCurrentState must set it before
     * refreshRunnable first runs.
     */
    private AttendanceViewBase currentState;
    private androidx.appcompat.app.AlertDialog batteryDialog;
    private SettingsPrompt locationSettings;
    private GeoFenceLocator permissionRequester;
    private InputTextView account_name;
    private androidx.appcompat.app.AlertDialog locationSettingsDialog;

    /**
     * Registered in onResume and unregistered in onPause; the "action" extra drives handleAction.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleAction(intent.getStringExtra("action"));
        }
    };
    /**
     * When providers change, rechecks the location mode and restarts updates once location is on
     * again.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.matches on a null action would throw, so such intents are dropped.
            if (intent.getAction() == null) return;
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                checkLocationMode();
                if (CreationSaver.isLocationOn(AttendanceMainActivity.this)) {
                    sessionStart = new DateTime();
                    permissionRequester.startUpdates();
                }
            }
        }
    };
    /**
     * Reposts itself every 60,000 ms until cancelRefresh removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            currentState.tick();
            handler.postDelayed(refreshRunnable, 60000L);
        }
    };
    private AttendanceCalculator tripMeterManager;
    /**
     * Logs out locally on the "broadcast_attnd_autologout" broadcast, with the same registration
     * lifetime as actionReceiver.
     */
    BroadcastReceiver autoLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performLogout();
        }
    };
    /**
     * The single marker on the map; showMarker removes it before adding the next.
     */
    com.google.android.gms.maps.model.Marker currentMarker = null;
    FontProvider fontProvider;

    /**
     * Records a check-in at currentLocation when check-in mode is on, a session is running, no
     * check-in is shown here yet and the fix is not mocked. Returning true consumes the click;
     * false lets the map handle it as usual.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        LatLng location;
        Location locData;
        if (checkinEnabled && !checkedInAtOffice && isCheckedIn && !fakeLocation) {
            checkedInAtOffice = true;
            // An empty address makes showLastCheckinAddress look the address up, and the time
            // shown is now, as "hh:mm aa".
            showLastCheckinAddress(currentLocation.getLatitude(), currentLocation.getLongitude(), "",
                    JsonUtils.formatDate(new Date(), "hh:mm aa"));
            locData = currentLocation;
            location = new LatLng(locData.getLatitude(), locData.getLongitude());
            showMarker(location, getString(R.string.you_are_here),
                    R.drawable.checkedin_vector, true);
            // Saves the check-in, adds a tracking check-in only when the trip meter is on and the
            // "trip_meter" flag is set, logs the activity with the resolved address, then marks
            // the account synced.
            CreationSaver.saveCheckin(getApplicationContext(), locData, getAccountId(), "attendance");
            if (tripMeterEnabled && AppUtils.isFeatureFlagOn(getAccountId(), getApplicationContext(), "trip_meter")) {
                createTrackingAction("checkin", getApplicationContext(), locData, getAccountId());
            }
            CreationSaver.recordActivity(getApplicationContext(), "checkIn", "",
                    locData, new Date(),
                    locationInfo.optString("address"), getAccountId(), "", false);
            CreationSaver.markSynced(getApplicationContext(), getAccountId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the last check-in with the looked-up address, or with the coordinates when the reply
     * is null or has no address; res is the time text. Always returns null.
     */
    private JSONArray setLastCheckinText(String res, Double lat, Double lng, Object resp) {
        JSONObject response = (JSONObject) resp;
        if (response == null || response.optString("address").equals("")) {
            String coords = getString(R.string.last_checkin_address, res,
                    getString(R.string.coordinates_, lat, lng));
            lastCheckinText.setText(coords);
        } else {
            lastCheckinText.setText(getString(R.string.last_checkin_address, res, response.optString("address")));
        }
        return null;
    }

    /**
     * Registers a 500 m fence around the point for 18 hours (18*60*60*1000 = 64,800,000 ms). Each
     * call first removes the fence saved before, then makes a new random id and overwrites the
     * stored one, so removeGeofence only knows the latest fence.
     */
    private void createGeofence(Location currentLocation) {
        removeGeofence();
        String id = UUID.randomUUID().toString();
        SharedPreferences sp = getSharedPreferences("attndGeofenceSharedPref", Context.MODE_PRIVATE);
        // The result callback ignores the outcome.
        GeofenceManager manager = new GeofenceManager(getApplicationContext(), result -> {
        });
        // The id is stored before registering so that removeGeofence can find this fence later.
        sp.edit().putString("geo_fence_id", id).apply();
        manager.addGeofence(id, currentLocation.getLatitude(), currentLocation.getLongitude(),
                500, 18 * 60 * 60 * 1000, 3); // 18 hours
        manager.register(getAccountId(), "attendance", "startAttendance");
    }

    /**
     * When this is the only activity in its task, StartActivity is started in a cleared task
     * before finishing, so the user lands there instead of leaving the app.
     */
    private void returnToStart(View view) {
        if (isTopActivity()) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
        leaveAttendanceFlow();
    }

    /**
     * Fills the nearby-search URL template from resources with the API key, the fix coordinates,
     * accuracyRange and the place types; the reply goes to onNearbyResults.
     */
    private void searchNearbyPlaces(Location location) {
        String url = getString(R.string.maps_nearbysearch_api,
                getString(R.string.google_maps_api_key),
                String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()),
                accuracyRange, "establishment|point_of_interest");

        ApiRequestTask2 apiRequestTask = new ApiRequestTask2(getApplicationContext(), (response, status) -> onNearbyResults(response, status), 1);
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, JsonUtils.jsonOf("url", url));
    }

    private void leaveAttendanceFlow() {
        ActivityTransitions.slideBack(this);
    }

    private void onCancelSync(View view) {
        finish();
    }

    private void openMainScreen() {
        ActivityTransitions.slideToMain(this);
    }

    /**
     * Runs inside the action task's background work. Stores the battery level; from API 23 a
     * notification titled "Battery restrictions not enabled" when the app is exempt from battery
     * optimisation, or "Battery restrictions enabled" otherwise; and a mock_location flag when
     * mock locations are detected.
     */
    private void logDeviceState() {
        int percentage = AppUtils.batteryPercent(getApplicationContext());
        AppDatabase.getInstance(getApplicationContext()).saveSetting("battery_percentage", BatteryOptimizer.timestamp(), percentage + "");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pm != null) {
                boolean isBatteryOk = pm.isIgnoringBatteryOptimizations(this.getPackageName());
                String title = "Battery restrictions";
                if (isBatteryOk) {
                    title += " not";
                }
                title += " enabled";

                AppDatabase.getInstance(this).saveNotification(title, BatteryOptimizer.timestamp());
            }
        }

        // Before API 18 there is no per-fix mock flag, so the device setting is checked; later
        // versions ask the current fix, which needs currentLocation to be set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            boolean isMockLocation = AppUtils.isMockEnabled(getApplicationContext());
            if (isMockLocation) {
                AppDatabase.getInstance(getApplicationContext()).saveSetting("mock_location", BatteryOptimizer.timestamp(), "true");
            }
        } else {
            if (currentLocation.isFromMockProvider()) {
                AppDatabase.getInstance(getApplicationContext()).saveSetting("mock_location", BatteryOptimizer.timestamp(), "true");
            }
        }
    }

    /**
     * Saves one attendance action and applies its effects. location is the fix at call time, used
     * for the tracking action, the geofence and the activity log. doInBackground does the database
     * work and returns either an object with "error" or one holding newAction and pendingActions;
     * onPostExecute then updates flags, marker and trip meter, uploads, and re-enables processing.
     */
    private synchronized void handleAttendanceAction(String action, AttendanceViewBase view) {
        Location location = currentLocation;
        new AsyncTask<Void, Void, JSONObject>() {
            JSONObject actionResult = null;
            List<String> tempIds = null;

            @Override
            protected JSONObject doInBackground(Void... params) {
                Log.v("Thread testing", "Attendance action handler doInBackground" + action);
                // Only login and logout create a tracking action, and its failure stops the work
                // before any attendance row is written.
                if (action.equals("login") || action.equals("logout")) {
                    actionResult = createTrackingAction(action, getApplicationContext(), location, getAccountId());
                    if (actionResult != null && actionResult.has("error")) {
                        return actionResult;
                    }
                }
                Date now = new Date();
                JSONObject jsonObject = buildActionJson(action, now);
                long rowInserted = attendanceDb.insertAction(jsonObject, getAccountId(), false);
                // A negative row id means the insert failed; buildFailure then deletes the
                // tracking action made above.
                if (rowInserted < 0L) {
                    return buildFailure(actionResult);
                }
                String toastText;
                // Logout drops the session's fence; login, pause and resume each record the time
                // and place a new 500 m fence around the fix, replacing the previous one.
                if (action.equals("logout")) {
                    removeGeofence();
                    toastText = "stopAtt";
                } else {
                    lastCheckInTime = JsonUtils.formatDate(now, "yyyy-MM-dd HH:mm:ss");
                    createGeofence(location);
                    toastText = "startAtt";
                }
                // Without check-in mode the account is marked active on every saved action.
                if (!checkinEnabled) {
                    JsonUtils.markAccountActive(getAccountId(), getApplicationContext());
                }
                // toastText, "stopAtt" or "startAtt", is the label logged for this activity.
                CreationSaver.recordActivity(getApplicationContext(), toastText, "", location, now, locationInfo.optString("address"), getAccountId(),
                        "", false);
                logDeviceState();
                return buildActionResult(jsonObject);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                // A null or "error" response leaves the flags untouched and lets the view undo its
                // pending state.
                if (response != null && !response.has("error")) {
                    ViewCache cache = view.getCache(action);
                    if (action.equals("logout")) {
                        isCheckedIn = false;
                        if (checkinEnabled) {
                            checkedInAtOffice = false;
                            lastCheckinText.setText("");
                            showMarker(new LatLng(currentLocation.getLatitude(),
                                    currentLocation.getLongitude()), getString(R.string.you_are_here),
                                    R.drawable.location_marker_vector, true);
                        }
                        // Logout clears the stored trip for the account.
                        AttendanceCalculator.resetTrip(getApplicationContext(), getAccountId());
                    } else {
                        isCheckedIn = true;
                        // Any other action restarts the trip meter session from zero, and the
                        // meter is started only when trip data exists.
                        if (tripMeterManager != null) {
                            tripMeterManager.resetSession();
                            tripMeterManager.startSession();
                        }
                        if (checkinEnabled) {
                            showMarker(new LatLng(currentLocation.getLatitude(),
                                    currentLocation.getLongitude()), getString(R.string.you_are_here),
                                    R.drawable.checkin_vector, true);
                        }
                        if (AttendanceCalculator.hasTripData(getApplicationContext(), getAccountId())) {
                            AttendanceCalculator.startTripMeter(getApplicationContext(), getAccountId(), getUserId());
                        }
                    }

                    // The cache for this action is written out and emptied before the upload, and
                    // told of completion after it.
                    if (cache != null) {
                        cache.flush();
                        cache.clear();
                    }

                    // pendingActions holds every unsent action, or just this one, so the upload
                    // also carries earlier unsent actions.
                    JSONArray localResponseArray = response.optJSONArray("pendingActions");
                    Attnd.uploadBulkData(getApplicationContext(), localResponseArray, getAccountId(), getUserId(), null);
                    CreationSaver.markSynced(getApplicationContext(), getAccountId());
                    if (cache != null) {
                        cache.notifyDone(getApplicationContext(), getAccountId(), action);
                    }

                    // actionResult is set for login and logout when a tracking action was made; a
                    // login reaches the else branch only when no tracking action was created, and
                    // then a stored tracking error, if any, is shown and saved as a notification.
                    if (actionResult != null) {
                        CreationSaver.saveResponse(getApplicationContext(), actionResult, getAccountId());
                    } else if (action.equals("login") && JsonUtils.isTripMeterEnabled(getAccountId(), getApplicationContext()) && AppUtils.isFeatureFlagOn(getAccountId(), getApplicationContext(), "trip_meter")) {
                        String message = CreationSaver.getTrackingError(getApplicationContext(), getAccountId());
                        if (message != null) {
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.couldnt_start_tracking), message), Toast.LENGTH_LONG).show();
                            AppDatabase.getInstance(getApplicationContext()).saveNotification(getString(R.string.tracking_not_started), BatteryOptimizer.timestamp());
                        }
                    }
                    CreationSaver.resetTracking(getApplicationContext(), getAccountId());
                } else {
                    String message = response != null ? response.optString("error") : getString(R.string.attnd_action_failed);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    view.onActionFailed();
                }
                // Runs after success and failure alike; a launch from a workflow closes the screen
                // once the action is done.
                canProcess = true;
                if (view instanceof WorkSessionState) {
                    loginState.refresh();
                }
                if (attndSource != null) {
                    if (attndSource.equals("workflow")) {
                        finish();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                canProcess = false;
                Log.v("Thread testing", "Attendance action handler onPreExecute" + action);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the account details as a string; openMainScreen applies the transition after the new
     * screen starts.
     */
    private void openUserBreakup() {
        Intent userIntent = new Intent(this, UserBreakup.class);
        userIntent.putExtra("accountDetailsDto", accountDetailsDto.toString());
        startActivity(userIntent);
        openMainScreen();
    }

    /**
     * Stored per account so showCachedLocation can centre the map before the next fix;
     * onLocationUpdate skips this for mock fixes.
     */
    private void cacheLocation() {
        JSONObject jsonObject = CreationSaver.locationToJson(currentLocation);
        SharedPreferences sp = getSharedPreferences("cached_location_" + getAccountId(), MODE_PRIVATE);
        sp.edit().putString("cached_location", jsonObject.toString())
                .apply();
    }

    /**
     * Jumps without animation and does nothing until onMapReady has set map; the zoom follows
     * mapZoomLevel.
     */
    private void moveCameraTo(LatLng latLng) {
        if (map != null) {
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, mapZoomLevel()));
        }
    }

    private void measureScreen() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        dropDownWidth = Math.round(70 * screenWidth / 100);
    }

    /**
     * Same as moveCameraTo, but animates over 1000 ms.
     */
    private void animateCameraTo(LatLng location) {
        if (map != null) {
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, mapZoomLevel()), 1000, null);
        }
    }

    /**
     * Returns whole minutes from a "dd-MM-yyyy HH:mm:ss.SSS" time to now, truncated: 10:00:00.000
     * read at 10:02:59 gives 2. A null or unparseable string is caught and gives 0; a future time
     * gives a negative count.
     */
    public static long parseMinutesSince(String timeStr) {
        try {
            SimpleDateFormat source = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
            DateTime time = new DateTime(source.parse(timeStr));
            DateTime now = DateTime.now();
            Duration interval = new Duration(time, now);
            return interval.getStandardMinutes();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Moves a view inside the map fragment, found through two numeric view ids, to the
     * bottom-right corner with a 10 dp bottom margin; nothing happens until the map fragment's
     * views exist.
     */
    private void adjustMapLayout() {
        if (mapFragmentView == null) return;

        if (mapFragmentView.findViewById(Integer.parseInt("1")) != null) {
            View locationButton = ((View) mapFragmentView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 0, JsonUtils.dpToPx(10, this));
        }
    }

    /**
     * Sums worked time over a session list. Each pause or logout closes the span opened by the
     * action just before it; spans are added in seconds and divided by 60 once at the end. If the
     * list does not end in pause or logout, minutes since the last action are added. Example:
     * login 09:00, pause 10:30, resume 11:00, logout 12:15 gives 5400 + 4500 = 9900 s, so 165
     * minutes.
     */
    public static long totalWorkedMinutes(JSONArray sessionArray) {
        long total = 0;
        if (sessionArray == null || sessionArray.length() <= 0) {
            return total;
        }
        for (int i = 0; i < sessionArray.length(); i++) {
            if (sessionArray.optJSONObject(i).optString("action").equals("pause") || sessionArray.optJSONObject(i).optString("action").equals("logout")) {
                try {
                    // A pause or logout at index 0 has no predecessor, and an unparseable time
                    // fails too; either exception is caught and that span is skipped.
                    DateTime start = new DateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(sessionArray.optJSONObject(i - 1).optString("action_time")));
                    DateTime stop = new DateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(sessionArray.optJSONObject(i).optString("action_time")));
                    Duration interval = new Duration(start, stop);
                    total = total + interval.getStandardSeconds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        total = total / 60;
        JSONObject lastAction = sessionArray.optJSONObject(sessionArray.length() - 1);
        if (lastAction != null && !lastAction.optString("action").equals("logout") && !lastAction.optString("action").equals("pause")) {
            total = total + parseMinutesSince(sessionArray.optJSONObject(sessionArray.length() - 1).optString("action_time"));
        }
        return total;
    }

    /**
     * Only WorkSessionState and ResumeState have running updates to stop; other states are left
     * alone.
     */
    private void pauseStateUpdates() {
        if (currentState instanceof WorkSessionState) {
            ((WorkSessionState) currentState).pauseUpdates();
        } else if (currentState instanceof ResumeState) {
            ((ResumeState) currentState).stopTimer();
        }
    }

    /**
     * The warning shows only when attendance is enabled for the account and the battery check asks
     * for it.
     */
    private void updateTripMeterWarning() {
        if (JsonUtils.isAttendanceEnabled(getAccountId(), getApplicationContext()) && BatteryOptimizer.shouldWarnBattery(getApplicationContext())) {
            tripMeterWarningLayout.setVisibility(View.VISIBLE);
        } else {
            tripMeterWarningLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On API 19 and up, reads LOCATION_MODE; a missing setting leaves 0, which is
     * LOCATION_MODE_OFF. Off opens the settings prompt, any mode other than high accuracy shows
     * the dialog built by showHighAccuracyDialog, and high accuracy dismisses both. Older versions
     * prompt only when no provider is allowed. onCreate builds locationSettingsDialog before
     * onResume calls this.
     */
    private void checkLocationMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                locationSettings.show(102);
            } else if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                locationSettingsDialog.show();
            } else {
                if (locationSettingsDialog != null && locationSettingsDialog.isShowing()) {
                    locationSettingsDialog.dismiss();
                }
                if (locationSettings.isShowing()) {
                    locationSettings.dismiss();
                }
            }
        } else {
            String locationProviders = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                locationSettings.show(102);
            }
        }
    }

    /**
     * Builds the stored action record. Times use "dd-MM-yyyy HH:mm:ss.SSS", the format
     * parseMinutesSince and totalWorkedMinutes read back, and the sequence number comes from the
     * database. Needs currentLocation and locationInfo set; the office is added only when the list
     * is not empty, and the address only when one was resolved.
     */
    private JSONObject buildActionJson(String action, Date now) {
        JSONObject jsonObject = new JSONObject();
        int sequence = AppDatabase.getInstance(getApplicationContext()).nextActionSequence(getAccountId());
        JsonUtils.putJson(jsonObject, "action", action);
        JsonUtils.putJson(jsonObject, "action_time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).format(now));
        JsonUtils.putJson(jsonObject, "action_sequence", sequence);
        JsonUtils.putJson(jsonObject, "user", getUserId());
        JsonUtils.putJson(jsonObject, "latitude", currentLocation.getLatitude());
        JsonUtils.putJson(jsonObject, "longitude", currentLocation.getLongitude());
        JsonUtils.putJson(jsonObject, "accuracy", currentLocation.getAccuracy());
        JsonUtils.putJson(jsonObject, "loc_fetch_time", locFetchTime);
        // isFromMockProvider exists from API 18, so records made on older versions carry no
        // mock_location field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            JsonUtils.putJson(jsonObject, "mock_location", currentLocation.isFromMockProvider());
        }
        if (officeList != null && officeList.size() > 0) {
            JsonUtils.putJson(jsonObject, "office", officeList.get(selectedIndex));
        }
        if (!locationInfo.optString("address").equals("")) {
            JsonUtils.putJson(jsonObject, "display_location", locationInfo.optString("address"));
        }
        return jsonObject;
    }

    /**
     * Builds one line per stored leave on AsyncTask's default serial executor. Pending leaves show
     * the applied text for the full, first or other half; approved and approved-canceled ones show
     * the on-leave text plus the half when it is not full. A pending first-half leave and an
     * approved second-half leave give two lines. The label is made visible only when at least one
     * leave is stored, and is otherwise left as it was.
     */
    private void loadLeaveStatus() {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                JSONArray results = db.getLeaves(getAccountId());
                return results;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                super.onPostExecute(result);
                if (result != null && result.length() > 0) {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject leave = result.optJSONObject(i);
                        if (leave != null) {
                            String session = leave.optString("session");
                            if (text.toString().length() > 0) {
                                text.append("\n");
                            }
                            String status = leave.optString("status");
                            if ("pending".equals(status)) {
                                if (session.equals("full")) {
                                    text.append(getString(R.string.applied_leave_session_text));
                                } else if (session.equals("first")) {
                                    text.append(getString(R.string.applied_leave_first_half));
                                } else {
                                    text.append(getString(R.string.applied_leave_second_half));
                                }
                            } else if ("approved".equals(status) ||
                                    "approved-canceled".equals(status)) {
                                text.append(getString(R.string.on_leave_session_text));
                                if (session.equals("first")) {
                                    text.append(" ");
                                    text.append(getString(R.string.first_half_session_key));
                                } else if (session.equals("second")) {
                                    text.append(" ");
                                    text.append(getString(R.string.second_half_session_key));
                                }
                            }
                        }
                    }
                    leaveAlertText.setText(text.toString());
                    leaveAlertText.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Wraps newAction with the account's pending actions, or with a one-item list holding
     * newAction when none are pending, so the upload is never empty. Also appends newAction to
     * sessionActions.
     */
    private JSONObject buildActionResult(JSONObject newAction) {
        JSONObject actionResult;
        actionResult = new JSONObject();
        JsonUtils.putJson(actionResult, "newAction", newAction);
        JSONArray actionsList = attendanceDb.getPendingActions(getAccountId());
        if (actionsList != null && actionsList.length() > 0) {
            JsonUtils.putJson(actionResult, "pendingActions", actionsList);
        } else {
            JSONArray singleList = new JSONArray();
            singleList.put(newAction);
            JsonUtils.putJson(actionResult, "pendingActions", singleList);
        }
        sessionActions.put(newAction);
        return actionResult;
    }

    /**
     * Only API 18 and later can tell; on older versions fakeLocation keeps its value. A mock fix
     * replaces the label with a red warning and hides the office drop-down.
     */
    private void checkFakeLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (currentLocation.isFromMockProvider()) {
                fakeLocation = true;
                locationText.setText(getString(R.string.fake_location_detected));
                locationText.setTextColor(getResources().getColor(R.color.colorRed));
                dropDownList.setVisibility(View.GONE);
            } else {
                fakeLocation = false;
                locationText.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Reads only the first stored workday profile; the office list for swipe-only mode is read
     * just when that flag is set.
     */
    private void loadWorkdayProfile() {
        JSONArray workDayProfiles = PrefsHelper.getArrayPref(getApplicationContext(), "workdayProfiles_" + getAccountId());
        if (workDayProfiles != null) {
            JSONObject workDayProfile = workDayProfiles.optJSONObject(0);
            swipeAtOfficeOnly = workDayProfile.optBoolean("swipe_at_office_locations_only");
            if (swipeAtOfficeOnly) {
                swipeOfficeLocations = workDayProfile.optJSONArray("office_locations");
            }
        }
    }

    /**
     * actionReceiver and autoLogoutReceiver go through registerAppReceiver, while locationReceiver
     * is registered without the export flag. onPause unregisters all three.
     */
    private void registerReceivers() {
        registerAppReceiver(actionReceiver, actionFilter);
        registerReceiver(locationReceiver, locationProvidersFilter);
        IntentFilter filter = new IntentFilter("broadcast_attnd_autologout");
        registerAppReceiver(autoLogoutReceiver, filter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 these receivers are registered as not exported, so other apps cannot send to
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * If the stored session ends in a pause, a resume with the next sequence number is written; a
     * pause at sequence 7 becomes a resume at 8. The pause object itself is changed before
     * insertion, so the caller's array now ends with the resume instead of the pause.
     */
    private void resumePausedAction(JSONArray all) {
        JSONObject last = (all.length() > 0) ? all.optJSONObject(all.length() - 1) : null;
        String action = (last != null) ? last.optString("action") : "";
        if (action.equals("pause")) {
            JSONObject localResponse = last;
            int sequence = localResponse.optInt("action_sequence") + 1;
            JsonUtils.putJson(localResponse, "action", Attnd.Action.RESUME.getAction());
            JsonUtils.putJson(localResponse, "action_sequence", sequence);
            attendanceDb.insertAction(localResponse, getAccountId(), false);
        }
    }

    /**
     * Removes the fence whose id createGeofence stored; nothing is requested when no id is stored.
     */
    private void removeGeofence() {
        GeofenceManager gm = new GeofenceManager(getApplicationContext(), result -> {
        });
        SharedPreferences sp = getSharedPreferences("attndGeofenceSharedPref", Context.MODE_PRIVATE);
        String fenceId = sp.getString("geo_fence_id", null);
        if (fenceId != null) {
            gm.removeGeofences(Collections.singletonList(fenceId), "attendance", getAccountId());
        }
    }

    /**
     * Runs prefetchOffices, which clears tracking data when the trip meter is on, on a plain
     * background thread.
     */
    private void startBackgroundSync() {
        new Thread(() -> {
            prefetchOffices();
        }).start();
    }

    /**
     * Uses request code 201, the same code hasLocationPermission passes;
     * onRequestPermissionsResult forwards the outcome to permissionHelper.
     */
    private void requestLocationPermissions() {
        ArrayList<String> permissions = permissionRequester.getMissingPermissions();
        String[] permArray = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            permArray[i] = permissions.get(i);
        }
        androidx.core.app.ActivityCompat.requestPermissions(AttendanceMainActivity.this, permArray, 201);
    }

    private void dismissBatteryDialog() {
        if (batteryDialog != null && batteryDialog.isShowing() && !isFinishing()) {
            batteryDialog.dismiss();
        }
    }

    /**
     * Local logout used for auto logout: flushes and clears the logout cache, clears the session
     * flag and the fence, and in check-in mode resets the marker and the last check-in text. No
     * logout action is written here.
     */
    private void performLogout() {
        workSession.getCache("logout").flush();
        workSession.getCache("logout").clear();
        isCheckedIn = false;
        removeGeofence();
        if (checkinEnabled) {
            checkedInAtOffice = false;
            lastCheckinText.setText("");
            if (currentLocation != null) {
                showMarker(new LatLng(currentLocation.getLatitude(),
                        currentLocation.getLongitude()), getString(R.string.you_are_here),
                        R.drawable.location_marker_vector, true);
            }
        }
    }

    /**
     * The previous marker is removed even when map is null. Attendance icons are anchored near
     * their bottom-left (0.1, 0.9), other icons at bottom centre (0.5, 1).
     */
    private void showMarker(LatLng location, String caption, int icon, boolean isAttendance) {
        if (currentMarker != null) {
            currentMarker.remove();
        }
        if (map != null) {
            com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions()
                    .title(caption)
                    .icon(CreationSaver.getMarkerIcon(getApplicationContext(), icon))
                    .position(location);
            if (isAttendance) {
                options.anchor(0.1f, 0.9f);
            } else {
                options.anchor(0.5f, 1);
            }
            currentMarker = map.addMarker(options);
        }
    }

    /**
     * The address comes back through onAddressResolved, either from AddressLookupTask directly or
     * through its AddressCallback fallback.
     */
    private void reverseGeocode(Location location) {
        AddressLookupTask task = new AddressLookupTask(this, location);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    }

    /**
     * Deletes the tracking action made for this attempt by its temp_id, so it does not remain
     * without a matching attendance row.
     */
    private JSONObject buildFailure(JSONObject action) {
        JSONObject failure = new JSONObject();
        JsonUtils.putJson(failure, "error", "Attendance action failed");
        if (action != null) {
            attendanceDb.deleteTrackingAction(action.optString("temp_id"), getAccountId());
        }
        return failure;
    }

    /**
     * Location updates start only after the offices are loaded, so findNearbyOffices has data for
     * the first fix; onMapReady calls this.
     */
    private void loadOfficeLocations() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                officeLocations = attendanceDb.getOfficeLocations(getAccountId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                sessionStart = new DateTime();
                permissionRequester.startUpdates();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadAccountName() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... avoid) {
                String name = JsonUtils.loadUserName(getApplicationContext(), getAccountId());
                return name;
            }

            @Override
            protected void onPostExecute(String name) {
                super.onPostExecute(name);
                account_name.setText(name);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when nothing is stored for the account.
     */
    private Location readCachedLocation() {
        SharedPreferences sp = getSharedPreferences("cached_location_" + getAccountId(), MODE_PRIVATE);
        String locJson = sp.getString("cached_location", "");
        if (!locJson.equals("")) {
            JSONObject locObject = JsonUtils.parseJson(locJson);
            return CreationSaver.jsonToLocation(locObject);
        }
        return null;
    }

    /**
     * Called from refreshAttendanceData's background work. A missing attendanceType key gives "",
     * not the "swipe" default.
     */
    private void loadAttendanceSettings() {
        JSONObject settings = attendanceDb.getAppSettings("attendance", getApplicationContext(), getAccountId());
        if (settings != null) {
            attendanceType = settings.optString("attendanceType");
            checkinEnabled = settings.optBoolean("checkin_enabled");
        }
    }

    private void readIntentExtras() {
        fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        attndSource = getIntent().getStringExtra("attndSource");
    }

    /**
     * Keeps offices within accuracyRange metres of the fix, sorted nearest first by insertion,
     * reading coordinates as [longitude, latitude]. Each kept office object in officeLocations
     * gets dist, a fresh temp_id and type "office" written into it. With accuracyRange 130 and
     * offices at 40, 200 and 90 m: 40 is added, 200 is dropped, and 90 is not below 40 and reaches
     * the last slot, so it is appended, giving [40, 90].
     */
    private ArrayList<JSONObject> findNearbyOffices(Location userLoc) {
        ArrayList<JSONObject> getOffices = new ArrayList<>();
        for (int i = 0; i < officeLocations.length(); i++) {
            JSONObject loc = officeLocations.optJSONObject(i);
            JSONArray locArray = loc.optJSONArray("coordinates");
            float dist = AppUtils.distanceBetween(userLoc.getLatitude(),
                    userLoc.getLongitude(), locArray.optDouble(1), locArray.optDouble(0));
            if (dist > accuracyRange) {
                continue;
            }
            JsonUtils.putJson(loc, "dist", dist);
            JsonUtils.putJson(loc, "temp_id", UUID.randomUUID());
            JsonUtils.putJson(loc, "type", "office");
            // An equal distance goes after the existing entry, and a new largest distance is
            // appended when the loop reaches the last index.
            if (!getOffices.isEmpty()) {
                for (int j = 0; j < getOffices.size(); j++) {
                    if (dist < getOffices.get(j).optDouble("dist")) {
                        getOffices.add(j, loc);
                        break;
                    } else if (j == getOffices.size() - 1) {
                        getOffices.add(loc);
                        break;
                    }
                }
            } else {
                getOffices.add(loc);
            }
        }
        return getOffices;
    }

    /**
     * Centres the map on the last stored spot, if any, and starts the pulse either way until the
     * first fix hides it.
     */
    private void showCachedLocation() {
        cachedLocation = readCachedLocation();
        if (cachedLocation != null) {
            moveCameraTo(new LatLng(cachedLocation.getLatitude(), cachedLocation.getLongitude()));
        }
        startPulseAnimation();
    }

    /**
     * Minutes shown for the session: if the last action is login or pause, minutes since it; if it
     * is resume or logout, totalWorkedMinutes over the list; otherwise, and for an empty list, 0.
     */
    public static long computeElapsed(JSONArray actions) {
        if (actions == null || actions.length() <= 0) {
            return 0;
        }
        int last = actions.length();
        JSONObject lastAction = actions.optJSONObject(last - 1);
        String actionType = lastAction.optString("action");
        switch (actionType) {
            case "login":
            case "pause":
                return parseMinutesSince(lastAction.optString("action_time"));
            case "resume":
            case "logout":
                return totalWorkedMinutes(actions);
        }
        return 0;
    }

    private void showCoordinatesIfNoOffices(Location loc) {
        if (officeList.size() == 0) {
            String coords = getString(R.string.coordinates_, loc.getLatitude(), loc.getLongitude());
            locationText.setText(coords);
        }
    }

    /**
     * Splits minutes into hours and minutes: 125 gives "2h 5m" and 45 gives "45m".
     */
    public static String formatDuration(long minutesTotal) {
        long hoursTotal = minutesTotal / 60;
        int hours = (int) hoursTotal;
        int mins = (int) (minutesTotal % 60);
        String result = "";
        if (hoursTotal == 0) {
            result += String.valueOf(mins) + "m";
        } else {
            result += String.valueOf(hours) + "h " + String.valueOf(mins) + "m";
        }
        return result;
    }

    /**
     * The background work first loads settings. With stored actions it turns a trailing pause into
     * a resume and syncs trip data; without any, it returns a single "sync" entry when the account
     * may have server history, or an empty list. onPostExecute picks the view from the last
     * action.
     */
    private void refreshAttendanceData() {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray localResponse;
                loadAttendanceSettings();
                boolean hasRecords = attendanceDb.hasActions(getAccountId());
                if (hasRecords) {
                    localResponse = attendanceDb.getActions(getAccountId());
                    if (localResponse != null && localResponse.length() > 0) {
                        resumePausedAction(localResponse);
                    }
                    AttendanceCalculator.syncTripData(getApplicationContext(), localResponse, getAccountId(), getUserId());
                    return localResponse;
                }
                if (hasAttendanceHistory()) {
                    localResponse = new JSONArray();
                    JSONObject synAction = new JSONObject();
                    JsonUtils.putJson(synAction, "action", "sync");
                    localResponse.put(synAction);
                    return localResponse;
                }
                return new JSONArray();
            }

            @Override
            protected void onPostExecute(JSONArray localResponse) {
                super.onPostExecute(localResponse);
                String lastAction = "";
                JSONObject lastActionObj = null;
                if (localResponse.length() > 0) {
                    lastActionObj = localResponse.optJSONObject(localResponse.length() - 1);
                    if (lastActionObj != null) {
                        lastAction = lastActionObj.optString("action");
                        if (!lastAction.equals("logout")) {
                            // The copy is made by serialising, so later appends to sessionActions
                            // do not touch localResponse.
                            sessionActions = JsonUtils.parseJsonArray(localResponse.toString());
                        } else {
                            sessionActions = new JSONArray();
                        }
                    } else {
                        sessionActions = new JSONArray();
                    }
                }
                // An empty list leaves lastAction as "", which shows the login state.
                switch (lastAction) {
                    case "login":
                    case "resume":
                    case "pause":
                        isCheckedIn = true;
                        lastCheckInTime = JsonUtils.convertDate(lastActionObj.optString("action_time"),
                                "dd-MM-yyyy HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss");
                        workSession.show();
                        workSession.setRunning(false);
                        break;
                    // showSyncDialog uploads and then calls this method again; when the server had
                    // no history, the stored false flag makes hasAttendanceHistory return false,
                    // so the second pass ends in the login state.
                    case "sync":
                        showSyncDialog();
                        break;
                    default:
                        isCheckedIn = false;
                        loginState.show();
                        break;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a tracking action for login, logout or checkin and stores it under its temp_id; any
     * other action gives null. A failed insert is replaced with an object holding "error", which
     * handleAttendanceAction checks.
     */
    private JSONObject createTrackingAction(String action, Context context, Location userLoc, String accountId) {
        JSONObject clickAction = null;
        switch (action) {
            case "login":
                clickAction = TrackingActions.createLoginAction(context, userLoc, accountId);
                break;
            case "logout":
                clickAction = TrackingActions.createLogoutAction(userLoc, context, accountId, false);
                break;
            case "checkin":
                clickAction = TrackingActions.createCheckinAction(userLoc, context, accountId);
                break;
        }
        if (clickAction != null) {
            long inserted = attendanceDb.insertTrackingAction(clickAction, clickAction.optString("temp_id"), getAccountId());
            if (inserted < 0L) {
                clickAction = new JSONObject();
                JsonUtils.putJson(clickAction, "error", "Tracking action insert failed");
            }
        }
        return clickAction;
    }

    /**
     * Selects the nearest entry and shows its name; an empty list is left as is, so the label
     * keeps the address or coordinates.
     */
    private void showOfficeList() {
        if (officeList.size() > 0) {
            dropDownAdapter.setItems(officeList);
            dropDownAdapter.notifyDataSetChanged();
            selectedIndex = 0;
            JSONObject loc = officeList.get(selectedIndex);
            locationText.setText(officeList.get(0).optString("name"));
        }
    }

    /**
     * Wider accuracy zooms out: accuracyRange 100 (before any fix) gives 17, 130 gives 16, 300
     * gives 15 and 600 gives 14.
     */
    private int mapZoomLevel() {
        if (accuracyRange > 500) {
            return 14;
        } else if (accuracyRange > 250) {
            return 15;
        } else if (accuracyRange > 100) {
            return 16;
        } else {
            return 17;
        }
    }

    private void applyTypefaces() {
        headerTitle.setTypeface(fontProvider.boldTypeface());
        lastCheckinText.setTypeface(fontProvider.regularTypeface());
        account_name.setTypeface(fontProvider.regularTypeface());
        locationText.setTypeface(fontProvider.boldTypeface());
        leaveAlertText.setTypeface(fontProvider.boldTypeface());
    }

    /**
     * Hides the drop-down and reloads it; in swipe-only mode detectOfficeNearby has already filled
     * officeList. An empty list starts a places search, whose result arrives through
     * onNearbyResults.
     */
    private void updateOfficeList(Location currentLocation) {
        if (dropDownList.getVisibility() == View.VISIBLE) {
            dropDownList.setVisibility(View.GONE);
        }
        if (!swipeAtOfficeOnly) {
            officeList = findNearbyOffices(currentLocation);
        }
        dropDownAdapter.setItems(officeList);
        dropDownAdapter.notifyDataSetChanged();
        selectedIndex = 0;

        if (officeList.size() == 0) {
            searchNearbyPlaces(currentLocation);
        } else {
            showOfficeList();
        }
    }

    /**
     * Picks the marker. A mock fix gets the fake-location caption. In check-in mode during a
     * session, the icon depends on whether the stored check-in at lastCheckInTime is within 500 m
     * of currentLocation; coordinates are stored as [longitude, latitude]. A check-in 300 m away
     * counts as the same spot and shows its time and address. Otherwise the plain icon is used.
     */
    private void updateMarkerForState(LatLng currentLocLatLng) {
        if (fakeLocation) {
            showMarker(currentLocLatLng, getString(R.string.fake_location),
                    R.drawable.location_marker_vector, false);
        } else if (checkinEnabled && isCheckedIn) {
            JSONObject checkinRecord = attendanceDb.getCheckin(getAccountId(), lastCheckInTime);
            boolean isSameLocation = checkinRecord != null &&
                    !(AppUtils.distanceBetween(
                            checkinRecord.optJSONObject("location").optJSONArray("coordinates").optDouble(1),
                            checkinRecord.optJSONObject("location").optJSONArray("coordinates").optDouble(0),
                            currentLocation.getLatitude(), currentLocation.getLongitude()) > 500.0F);
            if (isSameLocation) {
                checkedInAtOffice = true;
                JSONArray coords = checkinRecord.optJSONObject("location").optJSONArray("coordinates");
                showLastCheckinAddress(coords.optDouble(1), coords.optDouble(0), checkinRecord.optString("address"),
                        DateFormatter.convert(
                                checkinRecord.optString("at"),
                                "dd-MM-yyyy HH:mm:ss.SSS", "hh:mm aa"));
                showMarker(currentLocLatLng, getString(R.string.you_are_here),
                        R.drawable.checkedin_vector,
                        true);
            } else {
                checkedInAtOffice = false;
                showMarker(currentLocLatLng, getString(R.string.you_are_here),
                        R.drawable.checkin_vector,
                        true);
            }
        } else {
            showMarker(
                    currentLocLatLng,
                    getString(R.string.you_are_here),
                    R.drawable.location_marker_vector,
                    false);
        }
    }

    /**
     * An empty or "NA" address is looked up asynchronously through ReverseGeocodeCallback, which
     * carries the time and coordinates.
     */
    private void showLastCheckinAddress(Double lat, Double lng, String address, String dateStr) {
        if (address.equals("") || address.equals("NA")) {
            AppUtils.lookupAddress(getApplicationContext(), lat, lng, new ReverseGeocodeCallback(this, dateStr, lat, lng));
        } else {
            lastCheckinText.setText(getString(R.string.last_checkin_address, dateStr, address));
        }
    }

    /**
     * Swipe-only mode replaces officeList with the first office whose distance is below its
     * allowed "distance" plus the fix accuracy, so the list holds one office or none. Allowed 200
     * m and accuracy 25 m admit an office 210 m away. Here coordinates sit under "location".
     */
    private void detectOfficeNearby(Location currentLocation) {
        officeList = new ArrayList<>();
        int distance;
        JSONObject officeLoc;
        JSONArray locArray;
        for (int i = 0; i < swipeOfficeLocations.length(); i++) {
            officeLoc = swipeOfficeLocations.optJSONObject(i);
            locArray = officeLoc.optJSONObject("location").optJSONArray("coordinates");
            float[] results = new float[1];
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    locArray.optDouble(1), locArray.optDouble(0), results);
            distance = officeLoc.optInt("distance");
            if (results[0] < (distance + currentLocation.getAccuracy())) {
                officeList.add(officeLoc);
                break;
            }
        }
    }

    private void setClickListeners() {
        toolbar.setNavigationOnClickListener(view -> {
            returnToStart(view);
        });
        settingsButton.setOnClickListener(this);
        tripMeterWarningLayout.setOnClickListener(this);
    }

    /**
     * True when the account's entry has no attendance_history_present flag or the flag is true;
     * false when the flag is false or the account is not listed. A first run therefore assumes
     * history exists and triggers one server sync.
     */
    private boolean hasAttendanceHistory() {
        JSONArray accounts = PrefsHelper.getArrayPref(getApplicationContext(), "accountDetails");
        boolean hasHistory = false;
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("accountId").equals(getAccountId())) {
                hasHistory = !accounts.optJSONObject(i).has("attendance_history_present") ||
                        accounts.optJSONObject(i).optBoolean("attendance_history_present");
                break;
            }
        }
        return hasHistory;
    }

    /**
     * currentLocation must be set first because checkFakeLocation and updateMarkerForState read
     * the field, and the mock check must run before the marker so the fake icon is chosen.
     */
    private void onLocationUpdate(Location location, boolean forMapLoad) {
        currentLocation = location;
        checkFakeLocation();
        LatLng currentLocLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        updateMarkerForState(currentLocLatLng);
        updateLocationInfo(location);
        loginState.refresh();
        workSession.onLocationUpdated();
        // Mock fixes stop here: they are not cached, followed by the camera, matched to offices or
        // geocoded.
        if (!fakeLocation) {
            cacheLocation();
            if (forMapLoad) {
                moveCameraTo(currentLocLatLng);
            } else {
                animateCameraTo(currentLocLatLng);
                updateOfficeList(currentLocation);
            }
            // With offices listed, the label keeps the office name; offline without offices it
            // shows coordinates; online without offices the address is looked up.
            if (officeList.size() != 0 || !NetworkUtils.isOnline(getApplicationContext())) {
                showCoordinatesIfNoOffices(location);
            } else {
                reverseGeocode(currentLocation);
            }
        }
    }

    /**
     * loginState and workSession must exist before refreshAttendanceData and the first location
     * update reach them.
     */
    private void initHelpers() {
        permissionHelper = new PermissionHelper(this);
        displayMetrics = new DisplayMetrics();
        loginState = new LoginState(this);
        workSession = new WorkSessionState(this);
        resumeState = new ResumeState(this);
        // Broadcasts with this action name reach actionReceiver.
        actionFilter = new IntentFilter("reverAttendanceActionBroadcastReceiver");
        locationProvidersFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        tripMeterManager = new AttendanceCalculator(this, getAccountId());
    }

    private void setMapGesturesEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setScrollGesturesEnabled(enabled);
            map.getUiSettings().setZoomGesturesEnabled(enabled);
            map.getUiSettings().setRotateGesturesEnabled(enabled);
            map.getUiSettings().setTiltGesturesEnabled(enabled);
        }
    }

    private void bindViews() {
        settingsButton = findViewById(R.id.settings_btn);
        toolbar = findViewById(R.id.tool_bar);
        leaveAlertText = findViewById(R.id.leave_alert);
        headerTitle = findViewById(R.id.header_title);
        lastCheckinText = findViewById(R.id.lastCheckinTxt);
        account_name = findViewById(R.id.account_name);
        rootPulseView = findViewById(R.id.view1);
        circleView1 = findViewById(R.id.circle1);
        circleView2 = findViewById(R.id.circle2);
        circleView3 = findViewById(R.id.circle3);
        pulseView = findViewById(R.id.pulseAnimationView);
        firstLayer = findViewById(R.id.first_layer);
        secondLayer = findViewById(R.id.second_layer);
        locationText = findViewById(R.id.geoLocationTxt);
        dropDownList = findViewById(R.id.dropDown);
        dropDownAdapter = new DropDownAdapter(this, officeList);
        dropDownList.setAdapter(dropDownAdapter);
        locationSettings = new SettingsPrompt(this);
        attndPageLayout = findViewById(R.id.attnd_page_layout);
        fontProvider = FontProvider.getInstance(getApplicationContext());
        locationText.setText(R.string.searching_for_location);
        tripMeterWarningLayout = findViewById(R.id.ll_tripmetre_warning);
        mapFragmentView = findViewById(R.id.mapFragment);
        checkInButton = findViewById(R.id.checkInBtn);
        checkInButton.setOnClickListener(this);
        locationText.setOnClickListener(this);
        dropDownList.setOnItemClickListener(this);
        // Read per account for the manager check in setButtonStateUpdate.
        userDetails = PrefsHelper.getObjectPref(this, "userDetails_" + getAccountId());
        batteryDialog = JsonUtils.buildDialog(this,
                R.string.enable_battery_restrictions_msg,
                R.string.take_me_there,
                R.string.cancel,
                (dialogInterface, i) -> onBatteryOk(dialogInterface, i),
                (dialogInterface, i) -> onBatterySettings(dialogInterface, i),
                false);
        tripMeterEnabled = JsonUtils.isTripMeterEnabled(getAccountId(), this);
    }

    /**
     * The inbox shows only when the stored userDetails have a non-zero isManager, and missing
     * details count as 0; history is always visible. Must run after onCreateOptionsMenu has found
     * the menu items.
     */
    private void setButtonStateUpdate(boolean isManager) {
        int isManagerInt = (userDetails != null) ? userDetails.optInt("isManager", 0) : 0;
        if (isManagerInt == 0) {
            inboxMenuItem.setVisible(false);
        } else {
            inboxMenuItem.setVisible(true);
        }
        historyMenuItem.setVisible(true);
    }

    /**
     * When background location is among the missing permissions, an explanatory dialog is shown
     * first and its answer arrives in onPermissionResult; otherwise the missing permissions are
     * requested directly.
     */
    private void setupPermissions() {
        permissionRequester = new GeoFenceLocator(this, locationListener,
                "AttendanceMainActivity", false, getAccountId(), false);
        if (permissionRequester.getMissingPermissions().size() > 0) {
            if (permissionRequester.getMissingPermissions().contains("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                PermissionDialog dialogFragment = PermissionDialog.newInstance();
                dialogFragment.show(getSupportFragmentManager(), "PERM_DIAL");
            } else {
                requestLocationPermissions();
            }
        }
    }

    /**
     * Called by AddressLookupTask and AddressCallback. The address is shown only when no office is
     * listed, but it is always kept in locationInfo, which buildActionJson and the action log
     * read. Without an address, coordinates are shown when no office is listed. Relies on
     * updateLocationInfo having created locationInfo first.
     */
    final void onAddressResolved(JSONObject addressInfo, Location location) {
        if (addressInfo != null && !addressInfo.optString("address").equals("")) {
            if (officeList.size() == 0) {
                locationText.setText(addressInfo.optString("address"));
            }
            JsonUtils.putJson(locationInfo, "address", addressInfo.optString("address"));
        } else {
            showCoordinatesIfNoOffices(location);
        }
    }

    /**
     * When offline at startup, networkReceiver is invoked directly with an empty intent.
     */
    private void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);
        if (!NetworkUtils.isOnline(getApplicationContext())) {
            networkReceiver.onReceive(getApplicationContext(), new Intent());
        }
    }

    private void applyTextColors() {
        headerTitle.setTextColor(appTheme.primaryColor);
        lastCheckinText.setTextColor(appTheme.secondaryTextColor);
        account_name.setTextColor(appTheme.primaryColor);
    }

    /**
     * Back and outside touches cannot close the dialog; its cancel button closes the activity. The
     * upload starts right away, and its result dismisses the dialog.
     */
    private void showSyncDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        View dialog = getLayoutInflater().inflate(R.layout.attendance_sync_dialog, null);
        final TextView cancelBtn = dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(view -> onCancelSync(view));
        builder.setView(dialog);
        syncDialog = builder.create();
        syncDialog.setCanceledOnTouchOutside(false);
        syncDialog.show();
        sendBulkData();
    }

    /**
     * Returns false and shows the settings prompt when GPS is unavailable.
     */
    private boolean checkLocationSettings() {
        if (!JsonUtils.isGpsAvailable(this)) {
            locationSettings.show(250);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Three circles each scale from 0 to full size over 3000 ms, starting at 0, 1000 and 2000 ms;
     * the second and third become visible as they start.
     */
    private void startPulseAnimation() {
        pulseView.setVisibility(View.VISIBLE);

        CreationSaver.animateScale(circleView1, 0.0f, 0.0f, 1.0f, 1.0f, 3000);

        circleView2.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleView2.setVisibility(View.VISIBLE);
                CreationSaver.animateScale(circleView2, 0.0f, 0.0f, 1.0f, 1.0f, 3000);
            }
        }, 1000);

        circleView3.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleView3.setVisibility(View.VISIBLE);
                CreationSaver.animateScale(circleView3, 0.0f, 0.0f, 1.0f, 1.0f, 3000);
            }
        }, 2000);
    }

    /**
     * Used when no office is near. On HTTP 200 with status "OK", only the first result is taken
     * and shaped like an office entry, with coordinates as [lng, lat] and type "google_places".
     * showOfficeList runs in every case and does nothing when the list stayed empty.
     */
    private void onNearbyResults(String response, int status) {
        if (status == 200) {
            JSONObject resObj = JsonUtils.parseJson(response);
            if (resObj.optString("status").equals("OK")) {
                JSONArray results = resObj.optJSONArray("results");
                if (results != null) {
                    JSONObject poi = results.optJSONObject(0);
                    JSONObject geometry = poi.optJSONObject("geometry")
                            .optJSONObject("location");
                    JSONObject place = JsonUtils.jsonOf(
                            "name", poi.optString("name"),
                            "address", poi.optString("vicinity"));
                    JSONArray coords = new JSONArray();
                    try {
                        coords.put(geometry.optDouble("lng"));
                        coords.put(geometry.optDouble("lat"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JsonUtils.putJson(place, "coordinates", coords);
                    JsonUtils.putJson(place, "_id", poi.optString("place_id"));
                    JsonUtils.putJson(place, "type", "google_places");
                    JsonUtils.putJson(place, "sub_type", poi.optJSONArray("types"));
                    officeList.add(place);
                }
            }
        }
        showOfficeList();
    }

    /**
     * Clears trip tracking data when the trip meter is on for the account.
     */
    private void prefetchOffices() {
        boolean enabled = JsonUtils.isTripMeterEnabled(getAccountId(), getApplicationContext());
        if (enabled) {
            attendanceDb.cleanupTrackingData();
        }
    }

    /**
     * Sets the flag on the first matching account and writes the whole array back; nothing is
     * written when the account is absent.
     */
    private void setAttendanceHistoryFlag(String accountId, boolean hasHistory) {
        JSONArray accountDetails = PrefsHelper.getArrayPref(getApplicationContext(), "accountDetails");
        if (accountDetails != null) {
            JSONObject accountObj;
            for (int i = 0; i < accountDetails.length(); i++) {
                accountObj = accountDetails.optJSONObject(i);
                if (accountObj.optString("accountId").equals(accountId)) {
                    JsonUtils.putJson(accountObj, "attendance_history_present", hasHistory);
                    PrefsHelper.putArrayPref(getApplicationContext(), "accountDetails", accountDetails);
                    break;
                }
            }
        }
    }

    /**
     * Created on the first fix; later fixes overwrite the coordinates but keep any address stored
     * for an earlier fix until a new one is resolved.
     */
    private void updateLocationInfo(Location location) {
        if (locationInfo == null) {
            locationInfo = new JSONObject();
        }
        JsonUtils.putJson(locationInfo, "latitude", location.getLatitude());
        JsonUtils.putJson(locationInfo, "longitude", location.getLongitude());
        JsonUtils.putJson(locationInfo, "accuracy", location.getAccuracy());
    }

    private void onBatteryOk(DialogInterface dialogInterface, int i) {
        BatteryOptimizer.markBatteryOk(getApplicationContext());
        dismissBatteryDialog();
    }

    /**
     * For a WorkSessionState setRunning(false) is called, and for a ResumeState bind(false).
     */
    private void resumeStateUpdates() {
        if (currentState instanceof WorkSessionState) {
            ((WorkSessionState) currentState).setRunning(false);
        } else if (currentState instanceof ResumeState) {
            ((ResumeState) currentState).bind(false);
        }
    }

    private void openDayBreakup() {
        Intent dayIntent = new Intent(this, DayBreakup.class);
        dayIntent.putExtra("accountDetailsDto", accountDetailsDto.toString());
        dayIntent.putExtra("viewType", Attnd.AppViewType.USER_VIEW);
        dayIntent.putExtra("checkIn", checkinEnabled);
        startActivity(dayIntent);
        openMainScreen();
    }

    private void onBatterySettings(DialogInterface dialogInterface, int i) {
        BatteryOptimizer.openBatterySettings(getApplicationContext());
        dismissBatteryDialog();
    }

    private void sendHeartbeats() {
        Intent gtalkIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        Intent mcsIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
        getApplicationContext().sendBroadcast(gtalkIntent);
        getApplicationContext().sendBroadcast(mcsIntent);
    }

    private void openLocationSettings(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        locationSettingsDialog.dismiss();
    }

    /**
     * Request code 201 matches requestLocationPermissions.
     */
    boolean hasLocationPermission() {
        return permissionHelper.checkPermission("android.permission.ACCESS_FINE_LOCATION", 201);
    }

    /**
     * Rebuilds the theme and toolbar and restyles the bound views, so it must follow bindViews.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        appTheme = new AppTheme(this, AppTheme.TYPE_LIGHT);
        toolbarController = new ToolbarController(toolbar, appTheme);
        setupStatusBar();
        toolbarController.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.shape_rounded_filled_top));
        applyTypefaces();
        applyTextColors();
    }

    /**
     * On reconnect, locationFixed is cleared so the next fix is treated as the first again, and
     * the map is requested if it never loaded; offline, gestures are turned off.
     */
    @Override
    protected void onConnectivityChanged(boolean connected) {
        super.onConnectivityChanged(connected);
        if (connected) {
            locationFixed = false;
            setMapGesturesEnabled(true);
            if (map == null) {
                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
                mapFragment.getMapAsync(this);
            }
        } else {
            setMapGesturesEnabled(false);
        }
    }

    /**
     * Only builds the dialog; checkLocationMode shows it. The message is bold from the last
     * occurrence of the "under" string to its end. The positive button opens location settings and
     * dismisses the dialog; the negative one only dismisses it.
     */
    public void showHighAccuracyDialog() {
        highAccuracyDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View dialog = getLayoutInflater().inflate(R.layout.switch_to_high_accuracy_dialog, null);
        Button positiveBtn = dialog.findViewById(R.id.positiveBtn);
        Button negativeBtn = dialog.findViewById(R.id.negativeBtn);
        TextView message = dialog.findViewById(R.id.message);
        SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.switch_location_mode_txt));
        int startIndex = str.toString().lastIndexOf(getString(R.string.under));
        int endIndex = str.length();
        str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        highAccuracyDialogBuilder.setView(dialog);
        message.setText(str);
        locationSettingsDialog = highAccuracyDialogBuilder.create();
        if (locationSettingsDialog.getWindow() != null) {
            locationSettingsDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        locationSettingsDialog.setCancelable(false);
        positiveBtn.setOnClickListener(view -> openLocationSettings(view));
        negativeBtn.setOnClickListener(view -> locationSettingsDialog.dismiss());
    }

    /**
     * Answer from PermissionDialog: accepting requests the missing permissions, and declining
     * closes the screen.
     */
    @Override
    public void onPermissionResult(boolean success) {
        if (success) {
            requestLocationPermissions();
        } else {
            finish();
        }
    }

    /**
     * Switches the visible state view for a broadcast action; unknown actions are ignored.
     */
    public void handleAction(String action) {
        if (Attnd.Action.LOGIN.getAction().equals(action)) {
            loginState.hide();
            workSession.show();
            workSession.setRunning(true);
        } else if (Attnd.Action.PAUSE.getAction().equals(action)) {
            workSession.hide();
            resumeState.show();
            resumeState.bind(true);
        } else if (Attnd.Action.RESUME.getAction().equals(action)) {
            resumeState.hide();
            resumeState.reset();
            workSession.show();
            resumeState.onReportResult(true);
        } else if (Attnd.Action.LOGOUT.getAction().equals(action)) {
            workSession.hide();
            loginState.show();
            workSession.animateStop(true);
        }
    }

    /**
     * The first layer shows the current button's gradient and the second holds the next one, which
     * stays invisible here. Alpha is restored after startAction set it to 0.
     */
    void setButtonState(Attnd.Btn state) {
        firstLayer.setAlpha(1);
        switch (state) {
            case START_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_start_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                break;
            case STOP_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_start_gradient);
                break;
            case PAUSE_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_resume_gradient);
                break;
            case RESUME_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_resume_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                break;
        }
        secondLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * map is set before the permission check, so when neither fine nor coarse location is granted
     * this stops without loading offices, and onResume later starts updates because map is set.
     * Otherwise the camera starts wide, the offices load and then start updates, and the map is
     * padded 120 dp at the top and by the bottom layout's height.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        map = googleMap;
        // checkSelfPermission returns 0 when a permission is granted; stopping requires both to be
        // missing.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0 &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return;
        }
        // default camera position until a location is known
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(22.424852, 77.110673), 3));
        loadOfficeLocations();
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setPadding(0, JsonUtils.dpToPx(120, this), 0, attndPageLayout.getHeight());
        map.setOnMarkerClickListener(this);
        setMapGesturesEnabled(false);
        // The pulse runs only while no fix has arrived.
        if (!locationFixed) showCachedLocation();
        adjustMapLayout();
    }

    /**
     * Hides the button's first layer while the action is checked. A biometric account is refused
     * first; otherwise the prerequisites, GPS and a known locationInfo are all required.
     * checkLocationSettings runs only when the prerequisites pass, and it runs before the
     * biometric check, so its prompt can appear even before a biometric refusal.
     */
    public void startAction(String action, AttendanceViewBase actionView) {
        firstLayer.setAlpha(0);
        boolean val = Attnd.checkPrerequisites(this) && checkLocationSettings();
        if (attendanceType != null && attendanceType.equals("biometric")) {
            actionView.onActionFailed();
            Toast.makeText(getApplicationContext(), "Only Biometric enabled for this account", Toast.LENGTH_SHORT).show();
        } else if (val && locationInfo != null) {
            handleAttendanceAction(action, actionView);
        } else {
            actionView.onActionFailed();
            Toast.makeText(getApplicationContext(), "Location Unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when the first of up to 10 running tasks holds one activity and that activity is
     * this class; any exception gives false.
     */
    public boolean isTopActivity() {
        boolean isTopActivity = false;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
            if (tasks.get(0).numActivities == 1 &&
                    tasks.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
                isTopActivity = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTopActivity;
    }

    /**
     * Like returnToStart, but finishing goes through the normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (isTopActivity()) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
        leaveAttendanceFlow();
    }

    /**
     * The location label toggles the office drop-down only when there is more than one office,
     * switching between the rounded and semi-rounded backgrounds.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_tripmetre_warning) {
            BatteryOptimizer.showTripMeterHelp(this);
        } else if (id == R.id.settings_btn) {
            SnoozeDialog builder = new SnoozeDialog(this, new DefaultSettingsPanel(),
                    getAccountId(), appTheme);
            builder.show();
        } else if (id == R.id.geoLocationTxt) {
            if (officeList.size() > 1) {
                if (dropDownList.getVisibility() == View.VISIBLE) {
                    dropDownList.setVisibility(View.GONE);
                    locationText.setBackgroundResource(R.drawable.attendance_rounded_rect_text_bg);
                } else {
                    dropDownList.setVisibility(View.VISIBLE);
                    locationText.setBackgroundResource(R.drawable.attendance_semi_round_text_bg);
                }
            }
        }
    }

    /**
     * The order matters: the database before bindViews, the views before onRefresh styles them,
     * the high-accuracy dialog before onResume's checkLocationMode, and initHelpers before
     * refreshAttendanceData, whose result shows loginState or workSession.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("appcore", "AttendanceMainActivity.onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attnd_main_layout);
        attendanceDb = AppDatabase.getInstance(getApplicationContext());
        bindViews();
        onRefresh();
        readIntentExtras();
        showHighAccuracyDialog();
        sendHeartbeats();
        loadAccountName();
        initHelpers();
        setupPermissions();
        measureScreen();
        setupToolbar();
        setClickListeners();
        refreshAttendanceData();
        loadLeaveStatus();
        setupMap();
        loadWorkdayProfile();
        startBackgroundSync();
        // When opened from a notification, the trip notification is shown for the account.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            JsonUtils.showTripNotification(this, getAccountId(), getUserId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attnd_main_menu, menu);
        getMenuStyler().styleMenu(menu);
        inboxMenuItem = menu.findItem(R.id.action_inbox);
        historyMenuItem = menu.findItem(R.id.action_history);
        setButtonStateUpdate(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        workSession.pauseUpdates();
    }

    /**
     * Choosing an office replaces currentLocation with a point at the office coordinates; no
     * accuracy is set, so it reads as 0. The listener measures later 100 m moves from this point,
     * and buildActionJson sends it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectedIndex = i;
        JSONObject officeLoc = officeList.get(selectedIndex);
        locationText.setText(officeList.get(selectedIndex).optString("name"));
        dropDownList.setVisibility(View.GONE);
        locationText.setBackgroundResource(R.drawable.attendance_rounded_rect_text_bg);
        String locProvider = "fused";
        JSONArray locArray = officeLoc.optJSONArray("coordinates");
        Location loc = new Location(locProvider);
        loc.setLatitude(locArray.optDouble(1));
        loc.setLongitude(locArray.optDouble(0));
        currentLocation = loc;
        updateMarkerForState(new LatLng(locArray.optDouble(1), locArray.optDouble(0)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_history) {
            openDayBreakup();
            return true;
        } else if (itemId == R.id.action_inbox) {
            openUserBreakup();
            return true;
        } else if (itemId == R.id.action_tracking_log) {
            startActivity(new Intent(this, RawTrackingPointsActivity.class).putExtra("accountId", getAccountId()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops state timers and location updates. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, which is caught here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseStateUpdates();
        permissionRequester.stopUpdates();
        try {
            unregisterReceiver(actionReceiver);
            unregisterReceiver(locationReceiver);
            unregisterReceiver(autoLogoutReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, null, permissions, grantResults);
    }

    /**
     * An auto logout is applied before the receivers are registered. Location updates restart here
     * only once the map is ready; before that, loadOfficeLocations starts them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("appcore", "AttendanceMainActivity.onResume()");
        if (tripMeterManager.isAutoLoggedOut()) {
            performLogout();
        }
        registerReceivers();
        resumeStateUpdates();
        checkLocationMode();
        updateTripMeterWarning();
        if (map != null) {
            sessionStart = new DateTime();
            permissionRequester.startUpdates();
        }
        Attnd.checkPendingActions(getApplicationContext(), getAccountId());
    }

    /**
     * Cancelling first keeps a single pending refresh, which first runs 60 s after the state
     * change.
     */
    public void setCurrentState(AttendanceViewBase state) {
        currentState = state;
        cancelRefresh();
        handler.postDelayed(refreshRunnable, 60000L);
    }

    public void cancelRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Posts the user and account as form part "bulkData". Any network, server or parse failure
     * shows a toast and closes the screen. On success with attendance_data, break-ups and a true
     * history flag are saved when history is present, and otherwise only a false flag; both paths
     * then dismiss the sync dialog and reload the actions.
     */
    public void sendBulkData() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.putJson(jsonObject, "user", getUserId());
        JsonUtils.putJson(jsonObject, "accountId", getAccountId());
        JsonUtils.putJson(jsonObject, "newAttendanceAction", 1);
        okhttp3.MultipartBody body = new okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("bulkData", jsonObject.toString())
                .build();
        ApiClient.getInstance(getApplicationContext())
                .create(ApiService.class)
                .postBulk(body)
                .enqueue(new ApiCallback<okhttp3.ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {
                        Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onErrorMessage(String message) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onSuccess(okhttp3.ResponseBody body) {
                        // An unreadable body becomes an empty object, which fails the success
                        // check.
                        JSONObject bulkDataResponse = null;
                        try {
                            bulkDataResponse = JsonUtils.parseJson(body.string());
                        } catch (Exception e) {
                            bulkDataResponse = new JSONObject();
                        }
                        if (bulkDataResponse.optBoolean("success")) {
                            if (bulkDataResponse.optJSONObject("result") != null && bulkDataResponse.optJSONObject("result").optJSONObject("attendance_data") != null) {
                                if (bulkDataResponse.optJSONObject("result").optBoolean("attendance_history_present")) {
                                    JSONObject finalJsonObject = bulkDataResponse;
                                    new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {
                                        @Override
                                        public Boolean run(Void... voids) {
                                            // The account id is taken from the response, not from
                                            // getAccountId.
                                            AppDatabase.getInstance(getApplicationContext()).saveBreakups(finalJsonObject.optJSONObject("result").optJSONObject("attendance_data")
                                                    .optJSONArray("break_ups"), finalJsonObject.optString("accountId"), true);
                                            setAttendanceHistoryFlag(finalJsonObject.optString("accountId"), true);
                                            return true;
                                        }

                                        @Override
                                        public void onResult(Boolean result) {
                                            if (syncDialog != null) {
                                                syncDialog.dismiss();
                                            }
                                            refreshAttendanceData();
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {

                                        }
                                    }, new Void[0]);
                                } else {
                                    JSONObject finalJsonObject1 = bulkDataResponse;
                                    new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {
                                        @Override
                                        public Boolean run(Void... voids) {
                                            setAttendanceHistoryFlag(finalJsonObject1.optString("accountId"), false);
                                            return true;
                                        }

                                        @Override
                                        public void onResult(Boolean result) {
                                            if (syncDialog != null) {
                                                syncDialog.dismiss();
                                            }
                                            refreshAttendanceData();
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {

                                        }
                                    }, new Void[0]);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Public entry used to show the last check-in text; always returns null.
     */
    public JSONArray applyLastCheckinAddress(String time, Double lat, Double lng, Object response) {
        setLastCheckinText(time, lat, lng, response);
        return null;
    }

    /**
     * Empty subclass of AttendanceController, passed to SnoozeDialog from the settings button.
     */
    private class DefaultSettingsPanel extends AttendanceController {

    }
}
