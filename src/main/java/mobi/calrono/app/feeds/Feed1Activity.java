/*
 * Shows a list of poll or event posts, picked by the intent's "type" extra. It fills the adapter
 * from the local cache first, then asks the server for fresh data, and a scroll listener loads
 * further pages. Event feeds get a title popup with Upcoming and Past tabs. Switching tabs flips
 * upcomingSelected, points the shared paging state at the other tab's URL and cache key, and
 * reloads. Results from screens opened for comments, polls, event details, creation and disabling
 * edit the adapter's JSON items in place and refresh the list. New posts are put at the top under
 * a temporary id and sent through ApiRequestTask.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class Feed1Activity extends FeedBaseActivity implements Animation.AnimationListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; details,
     * create and edit all share one branch there.
     */
    static int requestDetails = 3, requestCreateEvent = 4, requestEditEvent = 5, requestEventDetails = 7, requestComments = 1,
            requestPoll = 2, requestDisable = 9;

    ImageView upArrow, downArrow;
    TextView titleText, upcomingTab, pastTab;
    AppDatabase dataStore;
    Intent createEventIntent;
    Animation zoomInAnimation;
    RelativeLayout titleSection, eventPopupLayout;
    LinearLayout popupMenu;
    /**
     * Collects every post created here through addNewItem; items are only ever appended.
     */
    JSONArray addedItems = new JSONArray();
    FloatingActionButton floatingButton;

    /**
     * Paging state shared by the scroll listener and the tab clicks, which rewrite its url, its
     * loader's type and its finished flag.
     */
    private PagingScrollListener.ScrollLoadState scrollLoader;

    /**
     * Request code used when the floating button starts createEventIntent; loadEvents sets it to
     * requestCreateEvent.
     */
    int pendingRequestCode = 0;
    /**
     * popupOpen decides whether back and title taps close the popup; upcomingSelected picks both
     * the events URL and the cache key.
     */
    boolean popupOpen = false, upcomingSelected = true;

    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // popupOpen is read when the delayed action runs, 200 ms after the tap, not at the
                // moment of the tap.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupOpen) hidePopup();
                        else finish();
                    }
                }, 200);
            }
        };
    }

    private void hidePopup() {
        // The flag clears before the animation starts, so a title tap during the fade-out calls
        // showPopup right away.
        popupOpen = false;
        AlphaAnimation mainAnim = new AlphaAnimation(1f, 0f);
        mainAnim.setDuration(300);
        mainAnim.setFillAfter(true);
        // Pivot (1, 0) relative to self is the menu's top-right corner, so the menu shrinks
        // vertically toward its top edge in 200 ms while the overlay fades out over 300 ms.
        ScaleAnimation sAnim = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        sAnim.setFillAfter(true);
        sAnim.setDuration(200);
        mainAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE takes the overlay out of layout and touch handling. INVISIBLE keeps the
                // arrow's space in the title bar.
                eventPopupLayout.setVisibility(View.GONE);
                upArrow.setVisibility(View.INVISIBLE);

                // Clearing the animations drops the held fillAfter transform, so the next
                // showPopup starts from the views' plain state.
                eventPopupLayout.clearAnimation();
                upArrow.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        eventPopupLayout.startAnimation(mainAnim);
        upArrow.startAnimation(mainAnim);
        // popupMenu's scale is not cleared here; showPopup starts a new scale on it and clears it
        // when its fade ends.
        popupMenu.startAnimation(sAnim);
    }

    /**
     * Without refresh, the list is replaced by the cached feed for the selected tab, so stored
     * data shows before the fetch. With refresh, the current items are kept (or an empty array is
     * used if there are none), so pulling to refresh does not blank the list.
     */
    private void loadEvents(boolean refresh) {
        if (upcomingSelected) {
            // optString gives "" for a missing key. With accountId "a1" and userId "u9" the URL is
            // baseUrl + "feeds/a1/u9/events/upcoming/"; with both missing it becomes
            // "feeds///events/upcoming/".
            String url = ApiConfig.baseUrl + "feeds" + "/" + userJson.optString("accountId") + "/" + userJson.optString("userId") + "/events/upcoming/";
            if (!refresh)
                feedAdapter.items = dataStore.getCachedFeed("upcomingEvent", userJson.optString("userId"), userJson.optString("accountId"));
            else if (feedAdapter.items == null)
                feedAdapter.items = new JSONArray();
            else
                feedAdapter.items = feedAdapter.items;

            feedAdapter.notifyDataSetChanged();
            // The cache key passed here matches the one read above, so each tab has its own cached
            // list.
            DialogUtils.fetchFeed(this, url, "upcomingEvent", userJson.optString("userId"));
            // The title is posted to change 500 ms later, so the old tab name stays visible for
            // that long.
            titleText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(getString(R.string.upcoming_event));
                }
            }, 500);
        } else {
            String url = ApiConfig.baseUrl + "feeds" + "/" + userJson.optString("accountId") + "/" + userJson.optString("userId") + "/events/past/";
            if (!refresh)
                feedAdapter.items = dataStore.getCachedFeed("pastEvent", userJson.optString("userId"), userJson.optString("accountId"));
            else if (feedAdapter.items == null)
                feedAdapter.items = new JSONArray();
            else
                feedAdapter.items = feedAdapter.items;

            feedAdapter.notifyDataSetChanged();
            DialogUtils.fetchFeed(this, url, "pastEvent", userJson.optString("userId"));
            titleText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(getString(R.string.past_event));
                }
            }, 500);
        }

        // Each event load rebuilds the create intent with action "create". The floating button
        // therefore has nothing to launch until loadEvents has run at least once.
        createEventIntent = new Intent(this, NewEventActivity.class);
        createEventIntent.putExtra("action", "create");
        pendingRequestCode = requestCreateEvent;
    }

    private void setupTitleClicks() {
        // Only event feeds get the popup toggle. Other feeds hide both arrows and leave the title
        // without a click handler.
        if (feedType.equalsIgnoreCase("event")) {
            titleSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!popupOpen) showPopup();
                    else hidePopup();
                }
            });

            // A tap on the overlay around the menu also closes the popup.
            eventPopupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePopup();
                }
            });
        } else {
            upArrow.setVisibility(View.INVISIBLE);
            downArrow.setVisibility(View.INVISIBLE);
        }
    }

    private void showPopup() {
        // The views are made visible before their animations start, because animations on GONE
        // views do not draw.
        popupOpen = true;
        // The menu grows from zero to full height from its top-right pivot in 300 ms; the overlay
        // and arrow fade in over 500 ms.
        ScaleAnimation anim3 = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        anim3.setFillAfter(true);
        anim3.setDuration(300);
        AlphaAnimation anim4 = new AlphaAnimation(0f, 1f);
        anim4.setDuration(500);
        anim4.setFillAfter(true);
        anim4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade ends, all three views drop their held transforms and rest at their
                // normal, fully visible state.
                eventPopupLayout.clearAnimation();
                upArrow.clearAnimation();
                popupMenu.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        upArrow.setVisibility(View.VISIBLE);
        eventPopupLayout.setVisibility(View.VISIBLE);

        popupMenu.startAnimation(anim3);
        eventPopupLayout.startAnimation(anim4);
        upArrow.startAnimation(anim4);
    }

    @Override
    protected void setupToolbar(String title, View.OnClickListener clickListener) {
        // The base setup runs first, then the theme colors are applied to views bound in onCreate,
        // so this must run after those findViewById calls.
        super.setupToolbar(title, clickListener);

        titleText.setTextColor(themeConfig.textColor);
        floatingButton.setBackgroundTintList(ColorStateList.valueOf(themeConfig.tintColor));
        downArrow.setColorFilter(themeConfig.textColor);
        upArrow.setColorFilter(themeConfig.iconColor);
    }

    /**
     * The activity registers itself on zoomInAnimation, but its three listener callbacks do
     * nothing.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The refresh flag matters only for events; other feed types always fetch getFeedUrl() under
     * feedType as the cache key.
     */
    public void refreshFeed(boolean refresh) {
        // Events load the selected tab, which also arms the floating button; polls load their list.
        if (feedType.equalsIgnoreCase("event"))
            loadEvents(refresh);
        else
            DialogUtils.fetchFeed(this, getFeedUrl(), feedType, userJson.optString("userId"));
    }

    /**
     * Matching ignores case, so "Poll" gives the polls URL. "all" maps to the wall. Events follow
     * upcomingSelected, and any other type returns "".
     */
    public String getFeedUrl() {
        if (feedType.equalsIgnoreCase("all")) {
            return ApiConfig.baseUrl + "feeds" + "/" + userJson.optString("accountId") + "/" + userJson.optString("userId") + "/wall/";
        } else if (feedType.equalsIgnoreCase("poll")) {
            return ApiConfig.baseUrl + "feeds" + "/" + userJson.optString("accountId") + "/" + userJson.optString("userId") + "/polls/";
        } else if (feedType.equalsIgnoreCase("event")) {
            if (upcomingSelected) {
                return ApiConfig.baseUrl + "feeds" + "/" + userJson.optString("accountId") + "/" + userJson.optString("userId") + "/events/upcoming/";
            } else {
                return ApiConfig.baseUrl + "feeds" + "/" + userJson.optString("accountId") + "/" + userJson.optString("userId") + "/events/past/";
            }
        }
        return "";
    }

    /**
     * A successful reply is ignored because the post is already in the list; an error shows a
     * dialog with the server's response and status code.
     */
    public ResponseCallback createFeedCallback() {
        return new ResponseCallback() {
            @Override
            public void onResponse(String response, int responseCode) {
            }

            @Override
            public void onError(String response, int responseCode) {
                DialogUtils.showErrorDialog(Feed1Activity.this, response, responseCode);
            }
        };
    }

    /**
     * Expects a "data" extra holding a JSON string whose "data" object is the post. That object
     * gets a temp id from the database and zeroed like and comment counts, is stored in
     * pendingPosts under that id, and is put at the top of the list before the request is sent. If
     * the extra is not valid JSON, nothing is added and null is returned.
     */
    public JSONObject addNewItem(Intent data) {
        JSONObject newItem = null;
        try {
            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
            String id = db.nextTempId();

            newItem = new JSONObject(data.getStringExtra("data"));
            JsonUtils.putValue(newItem.optJSONObject("data"), "temp_id", id);
            JsonUtils.putValue(newItem.optJSONObject("data"), "liked_count", 0);
            JsonUtils.putValue(newItem.optJSONObject("data"), "comment_count", 0);
            pendingPosts.put(id, newItem.optJSONObject("data"));
            addedItems.put(newItem.optJSONObject("data"));

            // When no adapter exists yet, a new one is created holding only this post.
            if (feedAdapter == null)
                feedAdapter = new FeedListAdapter(this, new JSONArray().put(newItem.optJSONObject("data")), "", false);
            else
                feedAdapter.items = JsonUtils.prependToArray(feedAdapter.items, newItem.optJSONObject("data"));

            feedAdapter.notifyDataSetChanged();

            new ApiRequestTask(getApplicationContext(), createFeedCallback(), 2, userJson.optString("accountId")).execute(newItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newItem;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Each branch uses "position" as an index into feedAdapter.items; it defaults to 0 when
        // the extra is absent.
        super.onActivityResult(requestCode, resultCode, data);

        // The comments branch applies the returned count whatever the result code is.
        if (requestCode == requestComments) {
            int pos = data.getIntExtra("position", 0);
            JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "comment_count", data.getIntExtra("comment_count", 0));
            feedAdapter.notifyDataSetChanged();
        } // detect comments count ends here
        else if (requestCode == requestPoll) {
            // A result code of 0 is RESULT_CANCELED, so only non-cancelled poll screens change the
            // list.
            if (resultCode != 0) {
                int pos = data.getIntExtra("position", 0);
                // A full "pollData" JSON replaces the item at that position. Without it, only the
                // like and comment fields are patched.
                if (data.getStringExtra("pollData") != null) {
                    try {
                        feedAdapter.items.put(pos, JsonUtils.parseJson(data.getStringExtra("pollData")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "liked_count", data.getIntExtra("liked_count", 0));
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "liked", data.getBooleanExtra("liked", false));
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "comment_count", data.getIntExtra("comment_count", 0));
                }

                feedAdapter.notifyDataSetChanged();
            }
        } // detect poll info updates ends here
        else if (requestCode == requestDetails || requestCode == requestCreateEvent || requestCode == requestEditEvent) {
            // For details, create and edit, a result code of 2 means a new post was made; it is
            // added locally and the empty state is hidden.
            if (resultCode == 2) {
                addNewItem(data);
                hideEmptyState();
            }
        } // check request code ends here
        else if (requestCode == requestEventDetails) {
            if (resultCode != 0) {
                // A deleted event is removed by its position alone; otherwise its counts and flags
                // are overwritten from the extras.
                if (data.getBooleanExtra("event_deleted", false)) {
                    List<Integer> indexes = new ArrayList<>();
                    indexes.add(data.getIntExtra("position", 0));
                    feedAdapter.items = JsonUtils.removeIndices(indexes, feedAdapter.items);
                    feedAdapter.notifyDataSetChanged();
                } else {
                    int pos = data.getIntExtra("position", 0);
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "liked_count", data.getIntExtra("liked_count", 0));
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "liked", data.getBooleanExtra("liked", false));
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "comment_count", data.getIntExtra("comment_count", 0));

                    // An empty status leaves the stored one as it is.
                    if (!data.getStringExtra("status").equalsIgnoreCase(""))
                        JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "status", data.getStringExtra("status"));

                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "invited_count", data.getIntExtra("invited_count", 0));
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "maybe_count", data.getIntExtra("maybe_count", 0));
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "going_count", data.getIntExtra("going_count", 0));

                    // The canceled flag is only ever set to true here and is never cleared.
                    if (data.getBooleanExtra("canceled", false))
                        JsonUtils.putValue(feedAdapter.items.optJSONObject(pos), "canceled", true);

                    feedAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == requestDisable && resultCode == 1) {
            // Result code 1 is RESULT_FIRST_USER. The "data" extra carries arrays of "_id" values
            // under "disabled" and "removed". If parsing throws, both arrays stay empty and
            // nothing changes; optJSONArray gives null for a missing key, which is why the null
            // checks follow.
            JSONArray disabledIds = new JSONArray(), removedIds = new JSONArray();
            try {
                disabledIds = new JSONObject(data.getStringExtra("data")).optJSONArray("disabled");
                removedIds = new JSONObject(data.getStringExtra("data")).optJSONArray("removed");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (disabledIds != null) {
                // Each disabled id is compared without regard to case against every item, and all
                // matches are flagged.
                for (int i = 0; i < disabledIds.length(); i++) {
                    for (int j = 0; j < feedAdapter.items.length(); j++) {
                        if (feedAdapter.items.optJSONObject(j).optString("_id").equalsIgnoreCase(disabledIds.optString(i))) {
                            JsonUtils.putValue(feedAdapter.items.optJSONObject(j), "disabled", true);
                        }
                    }
                }
            }

            if (removedIds != null) {
                // Each removed id is searched and removed before the next id is handled, so the
                // collected indexes always refer to the current array. Example: ids [x, y, z] with
                // removed [y] collects [1] and leaves [x, z].
                for (int i = 0; i < removedIds.length(); i++) {
                    List<Integer> indexes = new ArrayList<>();
                    for (int j = 0; j < feedAdapter.items.length(); j++) {
                        if (feedAdapter.items.optJSONObject(j).optString("_id").equalsIgnoreCase(removedIds.optString(i))) {
                            indexes.add(j);
                        }
                    }
                    feedAdapter.items = JsonUtils.removeIndices(indexes, feedAdapter.items);
                }
            }

            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first and leaves the screen only when no popup is showing.
        if (popupOpen) hidePopup();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The finish check runs before any layout is set, and the return skips all setup for a
        // screen that is closing.
        if (FileUtils.shouldFinish(getApplicationContext(), getScreenKey())) {
            finish();
            return;
        }

        setContentView(R.layout.feed1_layout);

        dataStore = AppDatabase.getInstance(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        titleText = (TextView) findViewById(R.id.txtAppName);
        upArrow = (ImageView) findViewById(R.id.triangleUp);
        downArrow = (ImageView) findViewById(R.id.triangleDown);
        pastTab = (TextView) findViewById(R.id.tvPast);
        upcomingTab = (TextView) findViewById(R.id.tvUpcoming);
        popupMenu = (LinearLayout) findViewById(R.id.popupMenu);
        eventPopupLayout = (RelativeLayout) findViewById(R.id.eventPopupLayout);

        // feedType is matched throughout with equalsIgnoreCase.
        feedType = getIntent().getStringExtra("type");

        mainView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        feedList = (ListView) findViewById(R.id.feedsList);

        mainView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);

        emptyImage = (ImageView) findViewById(R.id.emptyImage);
        emptyTitle = (TextView) findViewById(R.id.info);
        emptyMessage = (TextView) findViewById(R.id.addInfo);

        errorView = findViewById(R.id.empty_list);
        titleSection = (RelativeLayout) findViewById(R.id.titleSection);

        floatingButton = (FloatingActionButton) findViewById(R.id.fab_btn);

        // Only "poll" and "event" build an adapter here, and events start from the upcoming cache,
        // matching upcomingSelected's initial value of true.
        if (feedType.equalsIgnoreCase("poll"))
            feedAdapter = new FeedListAdapter(this, dataStore.getCachedFeed("poll", userJson.optString("userId"), userJson.optString("accountId")), "poll", false);
        else if (feedType.equalsIgnoreCase("event"))
            feedAdapter = new FeedListAdapter(this, dataStore.getCachedFeed("upcomingEvent", userJson.optString("userId"), userJson.optString("accountId")), "event", false);

        errorView.setVisibility(View.GONE);

        // A 4-pixel, full-width spacer used as the list header.
        View dummy = new View(this);
        dummy.setLayoutParams(new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 4));

        showEmptyView();
        // The header and footer are added before setAdapter; older Android versions reject
        // addHeaderView after an adapter is set. mainView is the loading footer the paging
        // listener uses.
        feedList.addHeaderView(dummy);
        feedList.addFooterView(mainView);
        feedList.setAdapter(feedAdapter);

        refreshFeed(false);
        setupTitleClicks();

        // The status bar color can only be set from API 21 on, together with the flag that lets
        // the window draw the bar's background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.device_titlebar));
        }

        pastTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab colors change at once, and the switch itself runs 300 ms later.
                upcomingTab.setTextColor(getResources().getColor(R.color.event_unselected));
                pastTab.setTextColor(getResources().getColor(R.color.event_selected));

                pastTab.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                        // upcomingSelected must change before getFeedUrl() is read, because that
                        // method picks the URL from this flag. Resetting finished lets paging
                        // continue on the new tab.
                        upcomingSelected = false;
                        // Later pages come from this tab's list, kept under its cache key.
                        scrollLoader.url = getFeedUrl();
                        scrollLoader.pageLoader.type = "pastEvent";
                        scrollLoader.finished = false;
                        loadEvents(false);
                        hidePopup();
                    }
                }, 300);

            }
        });

        upcomingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upcomingTab.setTextColor(getResources().getColor(R.color.event_selected));
                pastTab.setTextColor(getResources().getColor(R.color.event_unselected));

                upcomingTab.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                        // Mirrors the Past tab handler, with the flag set before the URL is read
                        // and finished reset so paging resumes.
                        upcomingSelected = true;
                        // Later pages come from this tab's list, kept under its cache key.
                        scrollLoader.url = getFeedUrl();
                        scrollLoader.pageLoader.type = "upcomingEvent";
                        scrollLoader.finished = false;
                        loadEvents(false);
                        hidePopup();
                    }
                }, 300);
            }
        });

        // The spinner is turned on in a posted task, which runs after the layout is attached;
        // without a network connection a toast is shown instead.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isConnected(getApplicationContext()))
                    swipeRefresh.setRefreshing(true);
                else
                    Toast.makeText(getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
            }
        });

        // The first page loader's key matches the cache keys used elsewhere: "poll", or
        // "upcomingEvent" for events.
        String type = "poll";
        if (feedType.equalsIgnoreCase("event"))
            type = "upcomingEvent";

        PagedListLoader feedLoader = new PagedListLoader(feedAdapter, mainView, type, userJson.optString("userId"));
        // getFeedUrl() is read here for the first tab; the tab switches hand the paging state the
        // other tab's URL.
        scrollLoader = new PagingScrollListener.ScrollLoadState(feedLoader, isEndReached, feedList, feedAdapter, getFeedUrl(), userJson.optString("userId"));
        // The loader and the paging state refer to each other: the loader gets the state here
        // after the state was built with the loader.
        feedLoader.setLoadState(scrollLoader);
        feedList.setOnScrollListener(new PagingScrollListener(getApplicationContext(), scrollLoader, mainView));

        // The activity listens to this zoom animation, and its callbacks are empty.
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.apply_leave_zoom_in);
        zoomInAnimation.setAnimationListener(this);

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked at tap time. The launch runs 200 ms later, and only if
                // loadEvents has already built an intent.
                if (NetworkUtils.isConnected(Feed1Activity.this)) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (createEventIntent != null)
                                startActivityForResult(createEventIntent, pendingRequestCode);
                        }
                    }, 200);
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.noConnectionToast), Toast.LENGTH_LONG).show();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh calls refreshFeed(true), which keeps the shown items while the
                // fetch runs.
                swipeRefresh.setRefreshing(true);
                refreshFeed(true);
            }
        });

        // The toolbar is set up last with an empty title, once every view it colors is bound; its
        // back button closes the popup or the screen.
        setupToolbar("", createBackClickListener());
    }
}
