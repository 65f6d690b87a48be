package mobi.calrono.app.landing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.gcm.registration.GcmRegistry;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.MoreFragment;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.sync.SyncTask;
import mobi.calrono.app.systemapps.messaging.MessageInboxFragment;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * The home screen of the signed-in account: My Day, Feeds, Messages, Apps and More, one at a
 * time, picked from the bottom navigation. It starts on My Day.
 */
public class CalronoLandingFragmentActivity extends BaseActivity {

    /**
     * The line under the toolbar; lists show it once they are scrolled away from the top.
     */
    public View toolbarShadow;
    /**
     * The account's apps, sorted by name.
     */
    public List<JSONObject> sortedAppsList;
    /**
     * Whether the More page shows the MIS dashboard entry before its dashboards are loaded.
     */
    public boolean showMisDashboard;
    /**
     * Whether the Feeds tab is shown, the one whose bar has the search action.
     */
    private boolean feedsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_landing);
        Toolbar toolbar = findViewById(R.id.landing_toolbar);
        setSupportActionBar(toolbar);
        toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        toolbarShadow = findViewById(R.id.landing_toolbar_shadow);
        sortedAppsList = loadAppList(JsonUtils.getAccountPreferences(this, getAccountId()), this, getAccountId());
        if (sortedAppsList.isEmpty()) {
            // No apps stored yet, as on the first open after sign-in: the app list's sync fetches them.
            JSONObject versions = GcmRegistry.retrieveCachedResourcesOfAllAccounts(this);
            new SyncTask(this, 1, versions).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiConfig.SYNC_PARAM, versions.toString());
        }
        new LeaveSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, PrefsHelper.getJsonArray(this, "accountDetails"));

        BottomNavigationView navigation = findViewById(R.id.landing_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId(), item.getTitle());
                return true;
            }
        });
        if (savedInstanceState == null) {
            MenuItem first = navigation.getMenu().findItem(R.id.landing_tab_my_day);
            showTab(first.getItemId(), first.getTitle());
        } else {
            int shownId = savedInstanceState.getInt("landingTab", R.id.landing_tab_my_day);
            MenuItem shown = navigation.getMenu().findItem(shownId);
            feedsShown = shownId == R.id.landing_tab_feeds;
            if (shown != null) {
                toolbarController.setTitle(shown.getTitle());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        BottomNavigationView navigation = findViewById(R.id.landing_navigation);
        outState.putInt("landingTab", navigation.getSelectedItemId());
    }

    private void showTab(int itemId, CharSequence title) {
        Fragment fragment;
        if (itemId == R.id.landing_tab_feeds) {
            fragment = new FeedListFragment();
            fragment.getArguments().putBoolean("newPost", true);
        } else if (itemId == R.id.landing_tab_messages) {
            fragment = new MessageInboxFragment();
            Bundle args = new Bundle();
            args.putString("account", accountDetails.toString());
            fragment.setArguments(args);
        } else if (itemId == R.id.landing_tab_apps) {
            fragment = new AppListFragment();
        } else if (itemId == R.id.landing_tab_more) {
            fragment = new MoreFragment();
        } else {
            fragment = new CalronoMyDayFragment();
        }
        toolbarShadow.setVisibility(View.GONE);
        toolbarController.setTitle(title);
        feedsShown = itemId == R.id.landing_tab_feeds;
        invalidateOptionsMenu();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.landing_container, fragment)
                .commit();
    }

    /**
     * On the Feeds tab, one action, "Search", opens the search across the feed: people, posts,
     * events, polls, channels and groups.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (feedsShown) {
            MenuItem search = menu.add(R.string.search);
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            search.setOnMenuItemClickListener(item -> {
                startActivity(new Intent(this, CalronoSearchActivity.class).putExtra("action", "search"));
                return true;
            });
        }
        return true;
    }

    /**
     * The account's apps as the sync stored them in AppDatabase,
     * sorted by name, ignoring case.
     */
    public static List<JSONObject> loadAppList(SharedPreferences preferences, Context context, String accountKey) {
        List<JSONObject> apps = new ArrayList<>();
        JSONArray stored = AppDatabase.getInstance(context).getApps(accountKey);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject app = stored.optJSONObject(i);
            if (app != null) {
                apps.add(app);
            }
        }
        Collections.sort(apps, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("appname").compareToIgnoreCase(b.optString("appname"));
            }
        });
        return apps;
    }
}
