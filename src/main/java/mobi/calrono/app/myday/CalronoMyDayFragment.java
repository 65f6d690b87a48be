/*
 * Shows the My Day card list for the current account, fed by a network fetch and a local database
 * cache. When the view is created, the fragment observes the cached JSON for the account, then
 * fetches the cards and their saved order in parallel. It sorts the cards and writes the result to
 * the cache, whose observer parses it off the main thread into the adapter. Attendance cards are
 * refreshed on resume and on an auto-logout broadcast. Results returned from launched screens
 * patch single cards in place instead of triggering a refetch.
 */
package mobi.calrono.app.myday;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.SingleObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.calrono.app.StartActivity;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.adapter.MyDayAdapter;
import mobi.calrono.app.myday.data.models.MyDayAttendenceModel;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEditProfileModel;
import mobi.calrono.app.myday.data.models.MyDayLeaveModel;
import mobi.calrono.app.myday.data.models.MyDayReimbursementModel;
import mobi.calrono.app.myday.data.pojo.MyDayOrderResponse;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.systemapps.attendance.AttendanceCalculator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalronoMyDayFragment extends Fragment {

    /**
     * Holds the subscription to the combined fetch so onDestroy can cancel a request still in
     * flight. Each fetchMyDay call overwrites it, so only the latest request is tracked.
     */
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Created in setupRecyclerView. Most methods below use it without a null check, so they depend
     * on onCreateView having run first.
     */
    public MyDayAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    CalronoLandingFragmentActivity landingActivity;
    /**
     * Built in onCreateView after landingActivity is bound. reloadAttendance skips the status
     * refresh while it is still null.
     */
    private AttendanceCalculator attendanceHelper;
    /**
     * Set in onAttach and used for database access, the network clients and receiver registration.
     */
    Context context;

    /**
     * This broadcast receiver listens to auto logout broadcast of attendance module
     */
    BroadcastReceiver autoLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only between onResume and onPause, so a broadcast
            // triggers a reload only while the fragment is resumed.
            reloadAttendance();
        }
    };

    /**
     * Both requests run together on the io scheduler, and zip waits for both before parseResponse
     * merges them. A failure of either one goes to onError, and nothing is cached. The flag is
     * true for pull-to-refresh and false for the first load from onCreateView.
     */
    private void fetchMyDay(final boolean requestFromPullToRefresh) {
        io.reactivex.Single
                .zip(
                        ApiClient.getClient(context).create(ApiService.class).getMyDay(),
                        ApiClient.getClient(context).create(ApiService.class).getMyDayOrder(),
                        (responseBody, myDayOrderResponse) -> parseResponse(responseBody, myDayOrderResponse)
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<JSONArray>() {

                    @Override
                    public void onError(Throwable e) {
                        // Network failures and other failures alike only stop the spinner;
                        // whatever the cache already shows stays on screen.
                        if (e instanceof IOException)
                            swipeRefreshLayout.setRefreshing(false);
                        else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    public void b() {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                        disposable = d;
                    }

                    @Override
                    public void onSuccess(JSONArray list) {

                        // An empty list means parsing failed or the server sent nothing, so the
                        // stored cards are kept rather than overwritten. isAdded prevents a write
                        // after the fragment is detached. The insert invalidates myDayTable, and
                        // the observer from onCreateView then redraws the list from the new JSON.
                        if (isAdded() && list.length() > 0) {
                            CalronoDBTools.getInstance(context).myDayDao().insert(new MyDayEntity(landingActivity.getAccountId(), list.toString()));
                        }

                        try {
                            // Only the first load starts the adapter's listeners, so later pulls
                            // to refresh don't start them again.
                            if (!requestFromPullToRefresh) {
                                adapter.listenToMyDay();
                            }

                            // Runs even for an empty list. It pushes profile cards and feed-type
                            // cards into their own stores in the background.
                            listenToDayCache(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

    }

    // Compares two items by their position in the saved order.
    private int compareByOrder(MyDayOrderResponse orderJson, JSONObject a, JSONObject b) {

        int order1 = orderOf(a, orderJson.getResult());

        int order2 = orderOf(b, orderJson.getResult());

        // Integer.compare keeps the result correct when one side is Integer.MIN_VALUE for a
        // shortcut, where subtracting the two values would overflow.
        return Integer.compare(order1, order2);
    }

    // Shortcuts always come first; items missing from the saved order fall back to their own order field.
    private Integer orderOf(JSONObject item, List<MyDayOrderResponse.Result> result) {
        if (item.optString("type").equals("shortcut")) {
            return Integer.MIN_VALUE;
        }
        // This is a linear search over the saved order, so every comparison during the sort scans
        // the whole result list.
        for (MyDayOrderResponse.Result orderItem : result) {
            if (orderItem.getId().equals(item.optString("_id"))) {
                return orderItem.getOrder();
            }
        }
        // The 5000 offset places unsaved cards ahead of saved ones with small orders. For example,
        // an unsaved card with order 3 gets -4997 and sorts before a saved card at order 2, while
        // a shortcut at Integer.MIN_VALUE still sorts before both.
        return item.optInt("order") - 5000;
    }


    /**
     * Must run before setupRecyclerView and the AttendanceCalculator, which both read
     * landingActivity. The cast assumes the host is CalronoLandingFragmentActivity.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.main_recyclerview);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        landingActivity = (CalronoLandingFragmentActivity) getActivity();
    }


    /**
     * Runs inside zip on the io thread, so reading the body blocks there, and the error toast has
     * to be posted to the main thread. The cards are reordered only when both responses report
     * success. With an empty saved order they keep the server's sequence, and on any failure an
     * empty array comes back.
     */
    private JSONArray parseResponse(okhttp3.ResponseBody responseBody, MyDayOrderResponse response) throws IOException {
        JSONObject async_json_data = JsonUtils.toJSONObject(responseBody == null ? null : responseBody.string());

        if (response != null && response.getSuccess() && async_json_data != null && async_json_data.optBoolean("success")) {
            if (response.getResult().isEmpty()) {
                return async_json_data.optJSONArray("result");
            } else {
                // The cards are copied into a list because a JSONArray can't be sorted in place.
                // Collections.sort is stable, so cards with equal order keep their server
                // sequence.
                List<JSONObject> objects = new ArrayList<>();
                for (int i = 0; i < async_json_data.optJSONArray("result").length(); i++) {
                    objects.add(async_json_data.optJSONArray("result").optJSONObject(i));
                }
                Collections.sort(objects, (o1, o2) -> compareByOrder(response, o1, o2));
                JSONArray sorted = new JSONArray();
                for (JSONObject object : objects) {
                    sorted.put(object);
                }
                return sorted;
            }
        } else if (async_json_data != null && !async_json_data.optString("error").equals("")) {
            // Posted to the main thread because a Toast can't be shown from the io thread this
            // method runs on.
            io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(
                    () -> Toast.makeText(context, async_json_data.optString("error"), Toast.LENGTH_LONG).show());
        }
        return new JSONArray();

    }

    /**
     * Called by the cache observer. An empty list means nothing is stored for the account yet, so
     * the spinner keeps running until the network fetch ends. Only the first stored value is
     * shown.
     */
    private void loadCachedDay(List<String> value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        swipeRefreshLayout.setRefreshing(false);

        loadFromJson(value.get(0));

    }

    /**
     * Pull-to-refresh handler: it flushes pending analytics, then refetches without restarting the
     * adapter listeners.
     */
    private void refreshData() {
        AnalyticsTracker.getInstance().flush();
        fetchMyDay(true);
    }

    /**
     * Replaces the profile card's results with the single latest profile from the database. It
     * does nothing until the card exists and holds at least one result, so a stored profile alone
     * can't add a card.
     */
    private void updateProfileCompletion(UserProfileModel model) {
        MyDayBaseModel baseModel = adapter.modelsById.get("user_profile_completion");

        if (baseModel == null || model == null)
            return;

        MyDayEditProfileModel editProfileModel = (MyDayEditProfileModel) baseModel;
        if (editProfileModel.results == null || editProfileModel.results.size() <= 0)
            return;

        List<UserProfileModel> secondModel = new ArrayList<>();
        secondModel.add(model);
        editProfileModel.results = secondModel;
        adapter.notifyDataSetChanged();
    }

    /**
     * Prefetching 10 items, caching 30 off-screen views and the layout manager's large extra
     * layout space trade memory for smoother scrolling. landingActivity must already be bound,
     * because the adapter takes its account details.
     */
    private void setupRecyclerView() {
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(context);
        layoutManager.setItemPrefetchEnabled(true);
        layoutManager.setInitialPrefetchItemCount(10);
        recyclerView.setItemViewCacheSize(30);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300);
        itemAnimator.setRemoveDuration(300);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(layoutManager);


        adapter = new MyDayAdapter(getActivity(), this, landingActivity.accountDetails);

        recyclerView.setAdapter(adapter);


    }


    /**
     * Refreshes the attendance calculator's status and notification on a pool thread. Separately,
     * it reloads the attendance card in the background and then redraws on the main thread. The
     * two tasks are independent and may finish in either order, and each part is skipped when its
     * object is missing.
     */
    private void reloadAttendance() {
        if (attendanceHelper != null) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    attendanceHelper.refreshStatus();
                    attendanceHelper.refreshNotification();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (adapter != null) {
            MyDayBaseModel baseModel = adapter.getModelMap().get("attendance_notification");
            if (baseModel != null) {
                final MyDayAttendenceModel attendance = (MyDayAttendenceModel) baseModel;
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        adapter.loadAttendance(attendance);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // onPostExecute runs on the main thread, where it is safe to notify the
                        // adapter.
                        adapter.notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Parses the cached JSON into card models on a pool thread and hands them to the adapter on
     * the main thread. Several calls can overlap, and each one replaces the adapter's models when
     * it finishes.
     */
    private void loadFromJson(String responseString) {
        new AsyncTask<String, Void, ArrayList<MyDayBaseModel>>() {

            @Override
            protected ArrayList<MyDayBaseModel> doInBackground(String... strings) {
                JSONArray data = JsonUtils.toJSONArray(strings[0]);

                return adapter.parseModels(data, context, true);
            }

            @Override
            protected void onPostExecute(ArrayList<MyDayBaseModel> groupModels) {
                super.onPostExecute(groupModels);

                adapter.setModels(groupModels);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseString);
    }

    /**
     * Registered even before a profile card exists; updateProfileCompletion skips updates while
     * there is no card. The observer is tied to the view lifecycle.
     */
    private void observeProfileCompletion() {
        CalronoDBTools.getInstance(getContext()).feedsDao().observeUserProfile(landingActivity.getUserId())
                .observe(getViewLifecycleOwner(), model -> updateProfileCompletion(model));

    }

    /**
     * Splits the fresh cards by type on a pool thread. The profile-completion card's first profile
     * is written to the feeds database, where observeProfileCompletion picks it up. Channel
     * suggestion, poll, post and event cards are passed to MyDayModelFactory.cacheModels in one
     * batch. Other types, and cards the factory returns null for, are skipped.
     */
    private void listenToDayCache(final JSONArray cards) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<MyDayBaseModel> myDayBaseModels = new ArrayList<>();
                if (cards != null) {
                    for (int i = 0; i < cards.length(); i++) {
                        MyDayBaseModel baseModelItem = MyDayModelFactory.fromJson(cards.optJSONObject(i));

                        if (baseModelItem != null) {
                            switch (cards.optJSONObject(i).optString("type")) {
                                case "user_profile_completion":
                                    MyDayEditProfileModel model = (MyDayEditProfileModel) baseModelItem;
                                    if (!model.results.isEmpty())
                                        CalronoDBTools.getInstance(context).feedsDao().insertUserProfile(model.results.get(0));
                                    break;

                                case "channel_suggestion":
                                case "poll":
                                case "post":
                                case "event":
                                    myDayBaseModels.add(baseModelItem);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    // Skips the cache write when no feed-type card was present.
                    if (myDayBaseModels.size() > 0) {
                        MyDayModelFactory.cacheModels(context, myDayBaseModels);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Patches a single card in place from a launched screen's result instead of refetching.
     * Request 79 updates a leave's status, 85 updates a reimbursement report's status, and 14 with
     * result code 1 writes a feed item's comment count to the database.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 79 && resultCode == Activity.RESULT_OK) {
            // The returned leave is matched by _id; the first match gets the new status, and the
            // loop stops there.
            String id = JsonUtils.toJSONObject(data.getStringExtra("data")).optString("_id");
            MyDayBaseModel model = adapter.getModelMap().get("leaves");
            if (model != null) {
                for (int i = 0; i < ((MyDayLeaveModel) model).leaves.length(); i++) {
                    if (((MyDayLeaveModel) model).leaves.optJSONObject(i).optString("_id").equals(id)) {
                        JsonUtils.putValue(((MyDayLeaveModel) model).leaves.optJSONObject(i), "status", data.getStringExtra("status"));
                        break;
                    }
                }
            }
            // The list is redrawn even when no leave matched.
            adapter.notifyDataSetChanged();
        } else if (requestCode == 85 && resultCode == Activity.RESULT_OK) {
            // Without a reportId, nothing is changed or redrawn.
            if (data != null && data.getStringExtra("reportId") != null) {
                String id = data.getStringExtra("reportId");
                MyDayBaseModel model = adapter.getModelMap().get("reimbursements");
                if (model != null) {
                    for (int i = 0; i < ((MyDayReimbursementModel) model).reports.length(); i++) {
                        if (((MyDayReimbursementModel) model).reports.optJSONObject(i).optString("_id").equals(id)) {
                            JsonUtils.putValue(((MyDayReimbursementModel) model).reports.optJSONObject(i), "status", data.getStringExtra("status"));
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 10) {

        } else if (requestCode == 14) {
            if (resultCode == 1) {
                int addedCommentCount = data.getIntExtra("comment_count", 0);
                String feedId = data.getStringExtra("_id");
                String type = data.getStringExtra("type");

                // Without a type, the comment count is not written.
                if (type != null) {
                    CalronoDBTools.getInstance(getContext()).feedsDao().updateCommentCount(
                            feedId,
                            type,
                            addedCommentCount
                    );
                }


                CalronoDBTools.getInstance(getContext()).feedsDao().observeFeed(feedId)
                        .removeObservers(this);

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is recreated from saved state, the app restarts through StartActivity
        // in a fresh task instead of restoring this screen. CLEAR_TASK together with NEW_TASK
        // removes the existing activities first.
        if (savedInstanceState != null) {
            Intent intent = new Intent(getActivity(), StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Order matters here. Views and landingActivity are bound before the adapter and the
     * attendance calculator use them. The spinner is turned on before the cache observer can turn
     * it off. The cache is observed before the network fetch starts, so stored cards can show
     * while the fetch runs.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_day, container, false);
        bindViews(view);

        setupRecyclerView();

        attendanceHelper = new AttendanceCalculator(context, landingActivity.getAccountId());

        swipeRefreshLayout.setRefreshing(true);
        CalronoDBTools.getInstance(context).myDayDao().observeValues(landingActivity.getAccountId()).observe(getViewLifecycleOwner(), myDayValues -> {
            loadCachedDay(myDayValues);
        });

        fetchMyDay(false);

        observeProfileCompletion();


        swipeRefreshLayout.setOnRefreshListener(this::refreshData);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) is true once the list has scrolled away from the top,
                // and the toolbar shadow shows only then.
                if (recyclerView.canScrollVertically(-1)) {
                    landingActivity.toolbarShadow.setVisibility(View.VISIBLE);
                } else {
                    landingActivity.toolbarShadow.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    /**
     * Stops the adapter's listeners and cancels an unfinished fetch, so its callbacks don't reach
     * a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null)
            adapter.removeListeners();

        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().flush();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that isn't registered throws IllegalArgumentException.
        context.unregisterReceiver(autoLogoutReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Attendance is refreshed each time the fragment resumes, in addition to the
        // broadcast-driven reloads.
        reloadAttendance();
        IntentFilter filter = new IntentFilter("broadcast_attnd_autologout");
        context.registerReceiver(autoLogoutReceiver, filter);
    }

    /**
     * Makes LinearLayoutManager lay out extra pixels beyond the viewport, so more cards are bound
     * ahead of scrolling. With the field at 10000, that is the value returned; 600 is used only
     * when the field is zero or less.
     */
    public class PreCachingLayoutManager extends LinearLayoutManager {
        private int extraLayoutSpace = 10000;

        public PreCachingLayoutManager(Context context) {
            super(context);
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            if (extraLayoutSpace > 0) {
                return extraLayoutSpace;
            }
            return 600;
        }
    }
}
