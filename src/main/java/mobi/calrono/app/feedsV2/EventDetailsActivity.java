/*
 * Shows one event's detail screen and keeps the event's status, counts and check-in state in step
 * between the server, three local tables and the views. The event comes either from a stored row
 * watched through LiveData (sources "event" and "main_feed") or from a server fetch that is stored
 * and then watched the same way, so each database write re-runs bindFeedToViews. Status changes,
 * check-ins, invites, cancel and delete first change the shared feeds object, then post to the
 * server and save through saveFeedToDb. onCreate binds the views, reads the extras and builds the
 * theme before loadFeed, because binding needs all three. Typing in the toolbar search is
 * debounced and routed to the About and Post tabs.
 */
package mobi.calrono.app.feedsV2;

import androidx.core.view.MenuItemCompat;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.GeoFenceLocator;
import mobi.calrono.app.systemapps.attendance.GeoFenceResult;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.GeoFenceListener;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailsActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, ContactsConfig, BundleCallback {
    /**
     * Passed to ThemeConfig.create in setupToolbar as the selection the screen's theme is built
     * from.
     */
    final int defaultSelection = 1;
    private String logTag = EventDetailsActivity.class.getCanonicalName();
    /**
     * Raw array from the "pins" extra; it is handed to the About tab as a string argument, so
     * readIntentExtras must fill it before setupViewPager builds the tabs.
     */
    JSONArray pins = null;
    AppBarLayout appBar;
    Toolbar toolbar;
    /**
     * The event on screen. Each LiveData emission in loadFeed replaces it, and the status,
     * check-in, invite and count handlers change it in place before saving. Most methods read it
     * without a null check, so they expect an event to be bound already.
     */
    BaseFeeds feeds;
    ImageView imageView, eventImage;
    TextView eventNameView, locationView, eventMonthView, eventDayView, actionView;
    /**
     * Assigned only in onCreateOptionsMenu, so it is null until the options menu has been created.
     */
    EditText searchEditText; // holds the search text
    /**
     * Lets setupViewPager build the adapter and tabs once, even though every LiveData emission
     * calls it again.
     */
    boolean tabsPending = true;
    TabLayout tabLayout;
    /**
     * Picks how loadFeed gets the event: "event", "main_feed", "normal_post" or "notification". It
     * becomes "event" once a fetched event has been stored.
     */
    String source, eventId, searchKey;
    AboutFragment aboutFragment;
    FeedsFragment postsFragment;
    ViewPager viewPager;
    /**
     * True only when the stored account details hold isManager "1". It is one of the conditions
     * for showing the checked-in users row.
     */
    boolean isManager;
    LinearLayout statusLayout, goingLayout;
    View layout, checkinButton;
    /**
     * Takes the location fix of a check-in.
     */
    GeoFenceLocator geoFenceLocator;
    TextView titleView, waitlistView;
    CollapsingToolbarLayout collapsingToolbar;
    ImageView inviteButton, settingButton;
    /**
     * Replaced on each showProgress call; hideProgress and the check-in callbacks dismiss
     * whichever dialog is current.
     */
    ProgressDialog progressDialog;
    CardView cardView;
    ProgressBar loader;
    /**
     * Built in setupToolbar. setupViewPager and the page listener read its colours, so
     * setupToolbar has to run before the first event is bound.
     */
    mobi.calrono.appsv2.theme.ThemeConfig theme;
    String[] tabTitles;
    /**
     * Runs the debounced search. It is created while the activity is constructed, so it posts to
     * that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Attached to the search field in onCreateOptionsMenu; only onTextChanged does anything.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Clearing every pending callback before reposting means only the last keystroke in a
            // burst starts a search. For example, three letters typed 100 ms apart give one
            // search, 200 ms after the third letter.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(tabSelectRunnable, 200);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    Runnable tabSelectRunnable = new Runnable() {
        @Override
        public void run() {
            // Searches in the tab that is selected now. getSelectedTabPosition returns -1 when no
            // tab is selected, and onTabSelected returns early on that value.
            onTabSelected(tabLayout.getSelectedTabPosition());
        }
    };
    /**
     * Records whether the collapsed-bar title is faded in, so onOffsetChanged animates only when
     * the state changes and not on every offset callback.
     */
    boolean titleShown;

    /**
     * Takes the JSON returned by the checked-in users screen and copies its four counts onto
     * feeds, using 0 for any missing key. It then saves them in the background.
     */
    private void updateCounts(String result) {
        JSONObject jsonObject = JsonUtils.parseObject(result);
        feeds.setGoing_count(jsonObject.optJSONObject("result").optInt("going_count", 0));
        feeds.setMaybe_count(jsonObject.optJSONObject("result").optInt("maybe_count", 0));
        feeds.setNot_going_count(jsonObject.optJSONObject("result").optInt("not_going_count", 0));
        feeds.setWaiting_list_count(jsonObject.optJSONObject("result").optInt("waiting_list_count", 0));
        // Runs on the shared thread pool and not on Schedulers.single(), so this save has no fixed
        // order with the CalronoAsyncCall saves.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Log.i(logTag, "doInBackground: ");
                saveFeedToDb(getApplicationContext(), feeds);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the row that opens the checked-in users list only when every one of these holds: an
     * event type other than "members_only", a manager user, an event that is not canceled, a
     * status of "going", and an end date that has not passed. A null event type keeps the row
     * hidden.
     */
    private void updateGoingLayout(BaseFeeds feeds) {
        boolean showUsersWhoHAveCheckedIn = false;
        if (feeds.getEvent_type() != null) {
            if (!feeds.getEvent_type().getType().equals("members_only"))
                showUsersWhoHAveCheckedIn = true;
        }
        if (showUsersWhoHAveCheckedIn && isManager && !feeds.getCanceled() && feeds.getStatus() != null && feeds.getStatus().equals("going") && !DialogUtils.isPast(DialogUtils.toDateTime(this.feeds.getEnd_date()))) {
            goingLayout.setVisibility(View.VISIBLE);
        } else goingLayout.setVisibility(View.GONE);
    }

    /**
     * Hides invite for canceled events and for events posted in a group or channel. Otherwise it
     * shows invite when the current user owns the event, and for anyone else it leaves the
     * visibility unchanged.
     */
    private void updateInviteVisibility() {
        if (feeds.getCanceled()) inviteButton.setVisibility(View.GONE);
        else {
            if (feeds.getPostedIn() != null && (feeds.getPostedIn().equals("group") || feeds.getPostedIn().equals("channel"))) {
                inviteButton.setVisibility(View.GONE);
            } else {
                if (feeds.getOwner().get_id().equals(getUserId())) {
                    inviteButton.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Wires all clicks and the page listener once, from onCreate. The lambdas read the feeds field
     * when clicked, so they act on the event bound most recently.
     */
    private void setupListeners() {
        eventImage.setOnClickListener(v -> {
            // Only the first image is handed to the viewer, opened at index 0.
            if (feeds.getImages() != null && feeds.getImages().size() > 0) {
                JSONArray array = new JSONArray();
                array.put(feeds.getImages().get(0));
                FeedNavigator.openImageViewer(EventDetailsActivity.this, array, 0);
            }
        });
        goingLayout.setOnClickListener(v -> {
            Intent intent = new Intent(EventDetailsActivity.this, EventUsersCheckinActivity.class);
            intent.putExtra("_id", eventId);
            // Request code 12. onActivityResult passes the returned "data" extra to updateCounts.
            startActivityForResult(intent, 12);
        });
        statusLayout.setOnClickListener(v -> {
            // No adapter is passed, so the menu skips notifyDataSetChanged for this screen.
            changeStatusMenu(getApplicationContext(), feeds, getAccountId(), v, null);
        });
        // Swiping to a page restyles its tab and runs the current search text again for that tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                TabStyler.Companion.selectTab(tabLayout, position, theme);
                onTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        settingButton.setOnClickListener(v -> {
            EventSettingsDialog eventSettingsDialog = new EventSettingsDialog(eventId, source, feeds);
            eventSettingsDialog.show(getSupportFragmentManager(), eventSettingsDialog.getTag());
        });
        inviteButton.setOnClickListener(view -> {
            openUserSelection();
        });
        checkinButton.setOnClickListener(v -> {
            // Check-in needs login, a "going" status and a current time inside the check-in
            // window. Otherwise the click does nothing beyond any dialog that ensureLoggedIn
            // schedules.
            if (ensureLoggedIn() && feeds.getStatus() != null && feeds.getStatus().equals("going")) {
                if (isWithinCheckinWindow(feeds.getStart_date(), DialogUtils.toDateTime(feeds.getEnd_date()))) {
                    // Permission is asked for only when neither fine nor coarse location is
                    // granted; holding either one goes straight to the location request. The
                    // request asks for fine location only, under code 201, and the answer comes
                    // back in onRequestPermissionsResult.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 201);
                    } else requestLocationCheckin();
                }
            }
        });
    }

    /**
     * ensureLoggedIn schedules its dialog as a side effect, so binding the event for a logged-out
     * user also brings up that dialog.
     */
    private void updateSettingVisibility() {
        // logged In && I am the owner of the event
        if (ensureLoggedIn() && feeds.getOwner().get_id().equals(getUserId())) {
            settingButton.setVisibility(View.VISIBLE);
        } else {
            settingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the status row. After a cancel or once the event has ended, the row is disabled and
     * greyed. Once checked in, the text reads checked in and the menu no longer opens. Otherwise
     * the row uses the link colour and shows its arrow image.
     */
    private void updateCheckinAction() {
        // if event is canceled or already over disable button
        if (feeds.getCanceled() || DialogUtils.isPast(DialogUtils.toDateTime(feeds.getEnd_date()))) {
            statusLayout.setEnabled(false);
            actionView.setTextColor(getResources().getColor(R.color.grey_text_clr));
            imageView.setVisibility(View.GONE);
        } else {
            if (feeds.getUser_checkin_status() != null && feeds.getUser_checkin_status().equals("checkin")) {
                // Removing the listener leaves the row enabled but stops the status menu from
                // opening after check-in.
                statusLayout.setOnClickListener(null);
                actionView.setText(getString(R.string.checked_in));
                imageView.setVisibility(View.GONE);
            } else {
                actionView.setTextColor(getResources().getColor(R.color.link_color));
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The button shows only when the user is not checked in, is logged in, has status "going", is
     * inside the check-in window and the event is not canceled. For example, a waiting list of 2
     * hides it even when all the other conditions hold.
     */
    private void updateCheckinButton() {
        if (feeds.getUser_checkin_status() != null && feeds.getUser_checkin_status().equals("checkin")) {
            checkinButton.setVisibility(View.GONE);
        } else if (ensureLoggedIn() && feeds.getStatus() != null && feeds.getStatus().equals("going") && isWithinCheckinWindow(feeds.getStart_date(), DialogUtils.toDateTime(feeds.getEnd_date())) && !feeds.getCanceled()) {
// if there are 0 people in the waiting list
            if (feeds.getWaiting_list_count() < 1) {
                checkinButton.setVisibility(View.VISIBLE);
            } else {
                checkinButton.setVisibility(View.GONE);
            }
        } else {
            checkinButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether a user is logged in. When none is, it also has Attnd show a dialog after 250
     * ms, so every caller that checks it can trigger that dialog.
     */
    private boolean ensureLoggedIn() {
        if (!JsonUtils.isLoggedIn(this)) {
            Attnd.delayedShowTimeDialog(this, 250);
            return false;
        }
        return true;
    }

    /**
     * Builds a new dialog on each call and overwrites the field. The dialog is cancelable, so the
     * user can dismiss it, which in the check-in flow fires the dismiss listener that stops the
     * locator.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Static, so it can be used with any BaseFeeds and an optional list adapter. Menu ids going,
     * maybe and notGoing map to the status strings "going", "maybe" and "ngoing". The adapter is
     * notified after changeStatus has already changed the counts in memory.
     */
    public static void changeStatusMenu(Context context, BaseFeeds feeds, String accountId, View v, RecyclerView.Adapter adapter) {
        PopupMenu menu = new PopupMenu(context, v);
        menu.setOnMenuItemClickListener(item -> {
            // The connection is checked first, so an offline tap leaves status and counts as they
            // are and only shows a toast.
            if (NetworkUtils.isConnected(context)) {
                int itemId = item.getItemId();
                if (itemId == R.id.going) {
                    changeStatus(context, "going", feeds, accountId);
                } else if (itemId == R.id.maybe) {
                    changeStatus(context, "maybe", feeds, accountId);
                } else if (itemId == R.id.notGoing) {
                    changeStatus(context, "ngoing", feeds, accountId);
                }
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, context.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            }
            // Returns true for every item, so the click is used up even when offline.
            return true;
        });
        menu.inflate(R.menu.feed_popup_event);
        menu.show();
    }

    /**
     * Shows a progress dialog, starts a GeoFenceLocator for an "event" check-in, and on each
     * location callback decides whether to check in. Dismissing the dialog, whether through
     * hideProgress or by the user, stops the locator.
     */
    private void requestLocationCheckin() {
        showProgress(getString(R.string.feching_location));
        geoFenceLocator = new GeoFenceLocator(getApplicationContext(), new GeoFenceListener() {
            @Override
            public void onLocationReceived(Location currentLocation) {
                if (currentLocation != null) {
                    // isFromMockProvider exists from API 18. A mocked fix, or an event with no
                    // location, ends without a check-in and without any message, and the dialog is
                    // still hidden below.
                    if ((Build.VERSION.SDK_INT >= 18 && currentLocation.isFromMockProvider()) || feeds.getLocation() == null) {
                        // do nothing, don't checkin
                    } else {
                        float distance = AppUtils.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                feeds.getLocation().getLatitude(), feeds.getLocation().getLongitude());
                        // The value from AppUtils.distanceBetween is compared with 1000. For
                        // example, 850 sends the check-in when online, and 1200 shows the distance
                        // error.
                        if (distance < 1000F) {
                            if (NetworkUtils.isConnected(getApplicationContext())) {
                                sendCheckin(currentLocation.getLatitude(), currentLocation.getLongitude(), "checkin");
                            } else
                                Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.distance_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Runs for every callback, including a null location. Dismissing here also fires
                // the dismiss listener set below, which stops the locator.
                hideProgress();
            }

            @Override
            public void onGeoFenceResult(GeoFenceResult geoFenceResult) {

            }
        }, "event", true, getAccountId());
        geoFenceLocator.start();
        // Attached after start. Any exception from stop is only printed.
        progressDialog.setOnDismissListener(dialog -> {
            try {
                geoFenceLocator.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the event id, coordinates and action as JSON in the multipart field "bulkData". On
     * success it marks feeds as checked in and saves it on Schedulers.single(). Every other
     * outcome only dismisses the dialog and leaves the state unchanged.
     */
    private void sendCheckin(final double latitude, final double longitude, String action) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "_id", eventId);
        JsonUtils.put(jsonObject, "latitude", latitude);
        JsonUtils.put(jsonObject, "longitude", longitude);
        JsonUtils.put(jsonObject, "action", action);
        okhttp3.MultipartBody requestBody = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("bulkData", jsonObject.toString()).build();
        updateProgressMessage("wait");
        ApiClient.getInstance(getApplicationContext())
                .create(ApiService.class)
                .checkin(requestBody)
                .enqueue(new ApiCallback<ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {
                        if (progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(ResponseBody response) {
                        if (progressDialog != null) progressDialog.dismiss();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // A body that can't be read or parsed becomes an empty object.
                            // optBoolean("success") then gives false, so nothing is marked or
                            // saved.
                            jsonObject = JsonUtils.parseObject(response.string());
                        } catch (Exception e) {
                            jsonObject = new JSONObject();
                        }
                        if (jsonObject.optBoolean("success")) {
                            Log.v("", "");
                            if (jsonObject.optBoolean("success")) {
                                feeds.setUser_checkin_status("checkin");
                            }
                            // Runs on Schedulers.single(), so this save lands in order with the
                            // status and invite saves from this screen.
                            new CalronoAsyncCall(Schedulers.single()).executeInBackground(new AsyncCallback<Boolean, Void>() {

                                @Override
                                public Boolean doInBackground(Void... voids) {
                                    saveFeedToDb(getApplicationContext(), feeds);
                                    return true;
                                }

                                @Override
                                public void onError(Throwable t) {

                                }

                                @Override
                                public void onComplete(Boolean aBoolean) {

                                }
                            });
                        }
                    }
                });
    }

    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Writes status, the canceled flag, all counts and the check-in state for this id into the
     * event, feed and unsynced-post tables, so every list showing the event reads the same values.
     * Every caller runs it in the background; the CalronoAsyncCall ones on Schedulers.single(), so
     * their saves land in the order they were asked for. An exception is only printed, and it
     * skips any tables not yet written.
     */
    static void saveFeedToDb(Context context, BaseFeeds event) {
        // save this in the db
        try {
            // The canceled flag is stored as 1 or 0. The same nine values go to each of the three
            // DAOs in the same argument order.
            CalronoDBTools.getInstance(context).eventDao().updateEventState(event.getId(), event.getCanceled() ? 1 : 0, event.getGoing_count(), event.getMaybe_count(), event.getNot_going_count(), event.getWaiting_list_count(), event.getInvited_count(), event.getUser_checkin_status(), event.getStatus());
            CalronoDBTools.getInstance(context).feedsDao().updateEventState(event.getId(), event.getCanceled() ? 1 : 0, event.getGoing_count(), event.getMaybe_count(), event.getNot_going_count(), event.getWaiting_list_count(), event.getInvited_count(), event.getUser_checkin_status(), event.getStatus());
            CalronoDBTools.getInstance(context).otherPostsDao().updateEventState(event.getId(), event.getCanceled() ? 1 : 0, event.getGoing_count(), event.getMaybe_count(), event.getNot_going_count(), event.getWaiting_list_count(), event.getInvited_count(), event.getUser_checkin_status(), event.getStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateProgressMessage(String message) {
        if (progressDialog != null) progressDialog.setMessage(message);
    }

    /**
     * Moves one count from the old status to the new one, saves locally, then posts the change.
     * For example, going 5, maybe 2 and status "going" changed to "maybe" gives going 4 and maybe
     * 3. "ngoing" has no counter here, so going to "ngoing" only lowers going_count. A null old
     * status skips the decrease.
     */
    public static void changeStatus(final Context context, String status, final BaseFeeds feeds, final String accountId) {
        // if it's the same as already existing do nothing
        if (status.equals(feeds.getStatus())) {
            // Returning before any count changes means picking the current status again never
            // counts twice.
            return;
        }
        if (feeds.getStatus() != null)
            switch (feeds.getStatus()) {
                case "ngoing":
                    break;
                case "going":
                    feeds.setGoing_count(feeds.getGoing_count() - 1);
                    break;
                case "maybe":
                    feeds.setMaybe_count(feeds.getMaybe_count() - 1);
                    break;
            }

        feeds.setStatus(status);
        // Any status other than these three is still stored but changes no count.
        switch (status) {
            case "ngoing":
                break;
            case "going":
                feeds.setGoing_count(feeds.getGoing_count() + 1);
                break;
            case "maybe":
                feeds.setMaybe_count(feeds.getMaybe_count() + 1);
                break;
        }
        // The local save is queued before the request is built, so the table shows the new status
        // and counts whatever the server later answers.
        new CalronoAsyncCall(Schedulers.single()).executeInBackground(new AsyncCallback<Boolean, Void>() {
            @Override
            public Boolean doInBackground(Void... voids) {
                saveFeedToDb(context, feeds);
                return true;
            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete(Boolean aBoolean) {

            }
        });
        JSONObject changeStatus = new JSONObject();
        JsonUtils.put(changeStatus, "_id", feeds.getId());
        JsonUtils.put(changeStatus, "action", status);
        okhttp3.MultipartBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("bulkData", changeStatus.toString()).build();
        // WaitingListCallback holds this same feeds object, so a waiting-list count in the reply
        // is written onto it and saved again.
        ApiClient.getInstance(context).create(ApiService.class).updateEventStatus(body).enqueue(new WaitingListCallback(feeds, context));
    }

    /**
     * The window opens checkin_open minutes before the start and closes checkin_close minutes
     * after the end, with 0 meaning 30. For example, a start of 10:00, an end of 12:00 and both
     * values 0 give a window from 09:30 to 12:30. Both strings are parsed as "dd-MM-yyyy
     * HH:mm:ss".
     */
    private boolean isWithinCheckinWindow(String event_start_date, String event_end_date) {
        Date ev_start_date = DateFormatter.parse(event_start_date, "dd-MM-yyyy HH:mm:ss");
        Date ev_end_date = DateFormatter.parse(event_end_date, "dd-MM-yyyy HH:mm:ss");
        Date currentDate = Calendar.getInstance().getTime();
        int checkin_opens = this.feeds.getCheckin_open() == 0 ? 30 : this.feeds.getCheckin_open();
        int checkin_closes = this.feeds.getCheckin_close() == 0 ? 30 : this.feeds.getCheckin_close();
        // Negated so that Calendar.add moves the start time back.
        checkin_opens *= -1;
        // date of event shifted backwards
        Calendar cal = Calendar.getInstance();
        cal.setTime(ev_start_date);
        cal.add(Calendar.MINUTE, checkin_opens);
        Date checkin_start = cal.getTime();
        // date of event shifted forward to indicate closing
        cal.setTime(ev_end_date);
        cal.add(Calendar.MINUTE, checkin_closes);
        Date checkin_end = cal.getTime();
        // Both comparisons are strict, so a current time exactly at the opening or closing instant
        // counts as outside.
        return currentDate.after(checkin_start) && currentDate.before(checkin_end);
    }

    /**
     * For "event" and "main_feed" it attaches a LiveData observer, so every write to that row
     * rebinds the views; tabsPending keeps the tabs from being rebuilt. For "normal_post" and
     * "notification" it fetches from the server. Any other source loads nothing.
     */
    private void loadFeed() {
        switch (source) {
            case "event":
                CalronoDBTools.getInstance(getApplicationContext()).eventDao().getEvent(eventId, source).observe(this, new Observer<Events>() {
                    @Override
                    public void onChanged(Events feeds) {
                        EventDetailsActivity.this.feeds = feeds;
                        // A null row only hides the loader. A later write to that row emits again
                        // and binds it.
                        if (feeds != null) {
                            appBar.setVisibility(View.VISIBLE);
                            setupViewPager();
                            bindFeedToViews(EventDetailsActivity.this.feeds);
                        } else loader.setVisibility(View.GONE);
                    }
                });
                break;
            case "normal_post":
            case "notification":
                fetchEvent(false);
                break;
            case "main_feed":
                CalronoDBTools.getInstance(getApplicationContext()).feedsDao().getFeed(eventId).observe(this, new Observer<Feeds>() {
                    @Override
                    public void onChanged(Feeds feeds) {
                        EventDetailsActivity.this.feeds = feeds;
                        if (EventDetailsActivity.this.feeds != null) {
                            appBar.setVisibility(View.VISIBLE);
                            setupViewPager();
                            bindFeedToViews(EventDetailsActivity.this.feeds);
                        } else loader.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    /**
     * With save true this is a refresh of an event already stored, and offline it does nothing.
     * With save false it is the first load of a post or notification, so offline it shows a toast
     * and closes the screen, because there is nothing to display.
     */
    private void fetchEvent(boolean save) {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            fetchFeed(save);
        } else {
            if (!save) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * The list order must match tabTitles: About, Post, Photos. The About and Post fragments are
     * kept in fields so that search can reach them. The global-search flag is set only for a
     * search key that is not blank, while the posts tab always gets search_key, even a null one.
     */
    private List<Fragment> buildTabFragments() {
        List<Fragment> tabFragments = new ArrayList<>();
        aboutFragment = new AboutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("_id", eventId);
        bundle.putString("source", source);
        if (pins != null)
            bundle.putString("pins", pins.toString());
        if (searchKey != null && !searchKey.trim().equals("")) {
            bundle.putBoolean("is_global_search", true);
            bundle.putString("global_search_text", searchKey);
        }
        aboutFragment.setArguments(bundle);
        tabFragments.add(aboutFragment);
        postsFragment = new FeedsFragment();
        Bundle postBundle = new Bundle();
        postBundle.putString("_id", eventId);
        postBundle.putString("type", "event");
        postBundle.putBoolean("newPost", true);
        postBundle.putString("newPostSource", source);
        postBundle.putString("search_key", searchKey);
        postsFragment.setArguments(postBundle);
        tabFragments.add(postsFragment);
        tabFragments.add(ProfileImagesFragment.newInstance(eventId, "event"));
        return tabFragments;
    }

    /**
     * A notification intent takes its event id from the notification_data JSON and sets the source
     * to "notification". Any intent takes its id from the "_id" extra. isManager and searchKey are
     * read here as well.
     */
    private void readIntentExtras() {
        if (getIntent().getBooleanExtra("notification", false)) {
            JSONObject notification = JsonUtils.parseObject(getIntent().getStringExtra("notification_data"));
            eventId = notification.optString("_id");
            source = "notification";
            // Opens comments on top of this screen when the notification's action is "commented",
            // in any letter case.
            openCommentsIfRequested(notification);
        } else {
            eventId = getIntent().getStringExtra("_id");
        }
        // Checked after the notification branch, so an explicit "source" extra replaces
        // "notification".
        if (getIntent().hasExtra("source"))
            source = getIntent().getStringExtra("source");
        if (getIntent().hasExtra("pins"))
            pins = JsonUtils.parseArray(getIntent().getStringExtra("pins"));
        JSONObject accountDetails = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + getAccountId());
        // optString gives "" for a missing key, so an absent flag means not a manager.
        isManager = accountDetails.optString("isManager").equals("1");
        if (getIntent().hasExtra("search_key"))
            searchKey = getIntent().getStringExtra("search_key");
    }

    /**
     * Must run before setupToolbar and setupListeners, which use the toolbar, the title and the
     * buttons found here.
     */
    private void bindViews() {
        imageView = findViewById(R.id.img);
        goingLayout = findViewById(R.id.ll_are_going);
        appBar = findViewById(R.id.app_bar);
        cardView = findViewById(R.id.card);
        tabLayout = findViewById(R.id.tabLayout);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        viewPager = findViewById(R.id.viewpager);
        eventNameView = findViewById(R.id.eventName);
        locationView = findViewById(R.id.location);
        eventDayView = findViewById(R.id.eventDay);
        eventMonthView = findViewById(R.id.eventMonth);
        statusLayout = findViewById(R.id.ll_status);
        actionView = findViewById(R.id.action);
        eventImage = findViewById(R.id.img_event);
        inviteButton = findViewById(R.id.invite);
        settingButton = findViewById(R.id.setting);
        checkinButton = findViewById(R.id.checkin_btn);
        waitlistView = findViewById(R.id.waitlist);
        titleView = findViewById(R.id.title);
        loader = findViewById(R.id.loader);
        layout = findViewById(R.id.layout);
        // onTabSelected matches on "Post" and "About", so search reaches the fragments only when
        // these strings resolve to those words.
        tabTitles = new String[]{getString(R.string.about), getString(R.string.post), getString(R.string.photos)};
    }


    /**
     * Target of the navigation back listener set in setupToolbar.
     */
    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Only a 200 status with success true changes anything. A cancel marks the event canceled and
     * saves it, and a delete removes its row from all three tables. Both then return RESULT_OK
     * with the event id and "canceled" true, and close the screen. The progress dialog is hidden
     * on every path, before the background work ends.
     */
    private void onCancelOrDeleteResult(final String action, String result, int status) {
        if (status == 200) {
            JSONObject jsonObject = JsonUtils.parseObject(result);
            if (jsonObject.optBoolean("success")) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (action.equals("cancel")) {
                            feeds.setCanceled(true);
                            saveFeedToDb(getApplicationContext(), feeds);
                        } else if (action.equals("delete")) {
                            CalronoDBTools.getInstance(getApplicationContext()).eventDao().deleteById(eventId);
                            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().deleteById(eventId);
                            CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().deleteById(eventId);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("event_id", eventId);
                        resultIntent.putExtra("canceled", true);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        hideProgress();
    }

    /**
     * Reads the reply into an Events object with Gson and tags it "event". It stores the object
     * (update when save is true, insert when false), writes the state columns to the other tables,
     * then on the main thread points loadFeed at the stored row. A reply with success false and a
     * "reason" closes the screen with RESULT_CANCELED.
     */
    private void onEventFetched(boolean save, String result, int status) {
        if (status == 200 && result != null) {
            JsonElement resultJson = new JsonParser().parse(result);
            if (resultJson.getAsJsonObject().get("success").getAsBoolean()) {
                Events event = new Gson().fromJson(resultJson.getAsJsonObject().get("result").getAsJsonObject(), Events.class);
                event.setSourceType("event");
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (save) {
                            CalronoDBTools.getInstance(getApplicationContext()).eventDao().update(event);
                        } else {
                            CalronoDBTools.getInstance(getApplicationContext()).eventDao().insert(event);
                        }
                        saveFeedToDb(getApplicationContext(), event);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // switch the source to the stored event and load it from the db
                        if (!source.equals("event")) {
                            source = "event";
                            loadFeed();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (resultJson.getAsJsonObject().get("reason") != null) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Only a "commented" action opens the comment screen for the notified id; any other action
     * does nothing.
     */
    private void openCommentsIfRequested(JSONObject data) {
        if (data.optString("action").equalsIgnoreCase("commented")) {
            Intent commentIntent = new Intent(this, FeedCommentsActivity.class);
            commentIntent.putExtra("accountDetailsDto", accountDetails.toString());
            commentIntent.putExtra("position", 0);
            commentIntent.putExtra("comment_count", 0);
            commentIntent.putExtra("_id", data.optString("_id"));
            commentIntent.putExtra("disabled", false);
            commentIntent.putExtra("source", "event");
            commentIntent.putExtra("source_id", data.optString("_id"));
            startActivity(commentIntent);
        }
    }

    /**
     * Request code 1. onActivityResult passes the result to inviteSelectedUsers.
     */
    private void openUserSelection() {
        Intent userSelection = new Intent(this, UserSelectionActivity.class);
        userSelection.putExtra("_id", eventId);
        userSelection.putExtra("type", "event");
        startActivityForResult(userSelection, 1);
    }

    /**
     * An offscreen limit of 4 keeps all three pages alive, so the About and Post fragments stay
     * attached for search. Tab 0 is styled as selected at first.
     */
    private void setupViewPager() {
        if (tabsPending) {
            viewPager.setOffscreenPageLimit(4);
            TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), buildTabFragments());
            viewPager.setAdapter(tabPagerAdapter);
            tabLayout.setSelectedTabIndicatorColor(theme.accentColor);
            tabLayout.setTabTextColors(theme.textColor, theme.accentColor);
            tabLayout.setBackgroundColor(theme.backgroundColor);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setupWithViewPager(viewPager);
            TabStyler.Companion.setupTabs(tabLayout, getApplicationContext(), tabTitles, 0, theme);
            tabsPending = false;
        }
    }

    /**
     * -1 means no tab is selected. The search text is trimmed, stored in searchKey, and routed by
     * the selected tab's title.
     */
    private void onTabSelected(int position) {
        if (position == -1 || tabTitles == null) return;
        searchKey = searchEditText.getText().toString().trim();
        String tab = tabTitles[position];
        // Photos, or any title other than "Post" and "About", matches no case, so text typed on
        // that tab runs no search.
        switch (tab) {
            case "Post":
                if (postsFragment != null)
                    postsFragment.updateSearchKey(searchKey);
                // falls through: the about tab is searched as well
            case "About":
                if (aboutFragment != null)
                    aboutFragment.search(searchKey);
                break;
        }
    }

    /**
     * Builds the theme, the toolbar controller and the back icon. At onCreate no event is bound
     * yet, so the title starts empty and bindFeedToViews sets it later.
     */
    public void setupToolbar() {
        theme = mobi.calrono.appsv2.theme.ThemeConfig.create(getApplicationContext(), defaultSelection);
        toolbarController = new ToolbarController(toolbar, theme);
        applyTheme(theme.primaryColor);
        toolbarController.setMode(0);
        toolbar.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_30));
        getNavigationHelper().setBackListener(v -> onBackClicked(v));
        if (feeds != null && feeds != null) {
            titleView.setText(feeds.getName());
        } else titleView.setText("");
    }

    @Override
    public void onBundle(Bundle data) {
        // A null bundle, or one with no "action" string, does nothing. Otherwise the action goes
        // to deleteOrCancelEvent, but only when online.
        if (data != null) {
            if (data.getString("action") != null) {
                if (NetworkUtils.isConnected(getApplicationContext())) {
                    deleteOrCancelEvent(data.getString("action"));
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * verticalOffset is 0 when the bar is fully expanded and minus the total scroll range when
     * fully collapsed. The back icon shows at both ends and is blank in between, and the title
     * fades in only at full collapse. For example, with a range of 300, an offset of -300 shows
     * the title, and -150 blanks the icon and hides the title.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
        if (Math.abs(verticalOffset) - appBar.getTotalScrollRange() == 0 || verticalOffset == 0) {
            if (toolbar != null) {
                toolbar.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_30));
            }
        } else {
            if (toolbar != null)
                toolbar.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.blank));

        }
        if (Math.abs(verticalOffset) - appBar.getTotalScrollRange() == 0) {
            if (!titleShown) {
                titleView.setVisibility(View.VISIBLE);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(300);
                titleView.startAnimation(anim);
                titleShown = true;
                if (searchEditText != null) {
                    searchEditText.setBackgroundColor(getResources().getColor(R.color.transparent));
                    searchEditText.setAlpha(1F);
                }
            }
        } else {
            if (titleShown) {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(300);
                titleView.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The title is set to GONE as the fade-out starts.
                        titleView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                titleShown = false;
                if (searchEditText != null) {
                    searchEditText.setBackground(getResources().getDrawable(R.drawable.rounded_rect_shape_greyish));
                    searchEditText.setAlpha(.7F);
                }
            }
        }
    }

    /**
     * Builds BASE_URL/feeds/accountId/userId/eventId/action/ and runs it as request type 1, and
     * the reply goes to onCancelOrDeleteResult. "delete" shows the deleting message, and any other
     * action shows the cancelling message.
     */
    public void deleteOrCancelEvent(String action) {
        JSONObject cancelEvent = new JSONObject();
        String url = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/" + eventId + "/" + action + "/";
        JsonUtils.put(cancelEvent, "url", url);
        if (action.equals("delete")) {
            showProgress("Deleting...");
        } else {
            showProgress("Cancelling...");
        }
        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext(), (result, status) -> {
            onCancelOrDeleteResult(action, result, status);
        }, 1, accountDetails.optString("accountId"));
        apiRequestTask.execute(cancelEvent);
    }

    /**
     * Request codes: 1 for invite selection and 12 for the checked-in users list. Each is acted on
     * only with RESULT_OK. The location permission (201) comes back in onRequestPermissionsResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                inviteSelectedUsers(data);
            }
        } else if (requestCode == 12 && resultCode == RESULT_OK) {
            updateCounts(data.getStringExtra("data"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single fine-location permission that
        // was requested.
        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocationCheckin();
        }
    }

    /**
     * Posts the selected users as members. The invited count goes up by the number selected and is
     * saved before the reply comes back, for example 4 plus 3 selected gives 7. On success the
     * event is fetched again with save true, so the stored row is replaced by the server copy.
     */
    private void inviteSelectedUsers(Intent data) {
        JSONArray array = JsonUtils.parseArray(data.getStringExtra("selected_users"));
        JSONObject postBody = new JSONObject();
        JsonUtils.put(postBody, "_id", feeds.getId());
        JsonUtils.put(postBody, "type", "event");
        JsonUtils.put(postBody, "members", array);
        okhttp3.MultipartBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("bulkData", postBody.toString()).build();
        ApiClient.getInstance(getApplicationContext()).create(ApiService.class).inviteMembers(body).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {

            }

            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject result = new JSONObject();
                try {
                    result = JsonUtils.parseObject(response.string());
                } catch (Exception e) {
                    result = new JSONObject();
                }
                if (result.optBoolean("success")) {
                    fetchFeed(true);
                }
            }
        });
        int count = feeds.getInvited_count() + array.length();
        feeds.setInvited_count(count);
        new CalronoAsyncCall(Schedulers.single()).executeInBackground(new AsyncCallback<Boolean, Void>() {

            @Override
            public Boolean doInBackground(Void... voids) {
                saveFeedToDb(getApplicationContext(), feeds);
                return true;
            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete(Boolean aBoolean) {

            }
        });
    }

    /**
     * Sets the current account, then posts the event id to feeds/get/ as request type 2. The reply
     * goes to onEventFetched with the same save flag.
     */
    private void fetchFeed(boolean save) {
        String url = ApiConfig.BASE_URL + "feeds/get/";
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        JsonUtils.put(obj, "url", url);
        JsonUtils.put(data, "_id", eventId);
        JsonUtils.put(obj, "data", data);
        JsonUtils.setCurrentAccount(this, accountDetails.optString("accountId"));
        ApiRequestTask getEventsTask = new ApiRequestTask(getApplicationContext(), (result, status) -> {
            onEventFetched(save, result, status);
        }, 2, accountDetails.optString("accountId"));
        getEventsTask.execute(obj);
    }

    /**
     * Binds the name, location, start day and month, status text, cover image and waiting list,
     * then runs the four update methods. The loader is hidden even when feeds is null.
     */
    private void bindFeedToViews(BaseFeeds feeds) {
        if (feeds != null) {
            eventNameView.setText(feeds.getName());
            if (feeds.getLocation() != null) {
                // With no location name only the address shows; otherwise it shows the name, a
                // comma and the address.
                if (feeds.getLocation().getName() == null) {
                    locationView.setText(feeds.getLocation().getAddress());
                } else {
                    locationView.setText(feeds.getLocation().getName() + ", " + feeds.getLocation().getAddress());
                }
            }
            titleView.setText(feeds.getName());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM", Locale.US);
            SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd", Locale.US);
            try {
                // The stored start "dd-MM-yyyy HH:mm:ss" is reformatted with Locale.US into a
                // two-digit day and an English three-letter month.
                String day = String.valueOf(dayDateFormat.format(simpleDateFormat.parse(feeds.getStart_date())));
                String month = monthDateFormat.format(simpleDateFormat.parse(feeds.getStart_date()));
                eventDayView.setText(day);
                eventMonthView.setText(month);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateGoingLayout(feeds);
            if (feeds.getStatus() != null && !feeds.getStatus().equals("")) {
                switch (feeds.getStatus()) {
                    case "maybe":
                        actionView.setText(getString(R.string.status_maybe));
                        break;
                    case "going":
                        actionView.setText(getString(R.string.status_going));
                        break;
                    case "ngoing":
                        actionView.setText(getString(R.string.status_not_going));
                        break;
                    default:
                        actionView.setText(getString(R.string.are_you_going));
                }
            } else {
                actionView.setText(getString(R.string.are_you_going));
            }
            List<String> images = feeds.getImages();
            if (images != null && images.size() > 0) {
                ImageLoader.loadPlain(images.get(0), eventImage);
            } else {
                eventImage.setImageResource(R.drawable.default_event_cover_pic);
            }
            // The waiting list shows only when a seat limit is enabled and at least one person is
            // waiting.
            if (feeds.getSeat_limit_enabled() && feeds.getWaiting_list_count() > 0) {
                waitlistView.setVisibility(View.VISIBLE);
                waitlistView.setText(getString(R.string.waiting_list_count, feeds.getWaiting_list_count()));
            } else {
                waitlistView.setVisibility(View.GONE);
            }
            // These read the feeds field and not the parameter; loadFeed assigns the field before
            // calling, so both are the same object.
            updateCheckinAction();
            updateCheckinButton();
            updateSettingVisibility();
            updateInviteVisibility();
        }
        loader.setVisibility(View.GONE);
    }

    /**
     * The order of calls matters: views, extras, toolbar and theme, listeners, then loadFeed. For
     * stored sources, the cached row binds first and the server refresh follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        bindViews();
        readIntentExtras();
        setupToolbar();
        setupListeners();
        loadFeed();
        appBar.addOnOffsetChangedListener(this);
        // The refresh uses save true, which updates the stored row. Offline, the cached copy
        // simply stays.
        if (source.equals("event") || source.equals("main_feed"))
            fetchEvent(true);
    }

    /**
     * Styles the search field and attaches the debounced watcher. A search key from the intent is
     * appended, which fires the watcher, and after layout the view is expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_detail_menu, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.search);
        toolbarController.styleMenu(menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            toolbarController.styleSearchItem(searchMenuItem);
            searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.transparent));
            searchEditText = searchView.findViewById(R.id.search_src_text);
            if (searchEditText != null) {
                searchEditText.setHint(getString(R.string.search));
                searchEditText.addTextChangedListener(searchTextWatcher);
                searchEditText.setBackground(getResources().getDrawable(R.drawable.rounded_rect_shape_greyish));
                searchEditText.setAlpha(.7F);
                if (searchKey != null && !searchKey.trim().equals("")) {
                    searchEditText.append(searchKey);
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.setIconified(false);
                        }
                    });
                }
            }
            toolbarController.styleSearchItem(searchMenuItem);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Shares only a link that is not empty, and in every case the call still goes on to super.
        if (id == R.id.share) {
            if (feeds != null &&
                    feeds.getShare_link() != null && feeds.getShare_link().length() != 0) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, feeds.getShare_link());
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, "Send To"));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The ContactsConfig methods pass this activity to IntentContactsConfig, except
     * getContactsFilter, which returns null.
     */
    @Override
    public boolean isFieldEnabled(String field) {
        return IntentContactsConfig.isFieldEnabled(this, field);
    }

    @Override
    public String getContactsFilter() {
        return null;
    }

    @Override
    public boolean canEditContacts() {
        return IntentContactsConfig.canEditContacts(this);
    }

    @Override
    public boolean hasContactsAccess() {
        return IntentContactsConfig.hasContactsAccess(this);
    }

    @Override
    public JSONArray getContactFields() {
        return IntentContactsConfig.getContactFields(this);
    }

    /**
     * Pages come in list order, and their titles come from tabTitles at the same index.
     */
    class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public List<Fragment> fragments;

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
