/*
 * Shows a two-column leaderboard grid for the signed-in account, loaded from the server when the
 * screen opens and again on pull-to-refresh. onCreate reads userId and accountId from the
 * session's user data, sets up the toolbar and the grid, then calls loadLeaderboard. The request
 * task reports back through onResponse, which stops the refresh spinner and passes the reply to
 * parseLeaderboard. parseLeaderboard builds a fresh adapter from the result array.
 */
package mobi.calrono.app.leaderboard;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FeedBaseActivity;
import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends FeedBaseActivity implements ResponseCallback {
    private Toolbar profileToolbar;
    private RecyclerView leaderboardList;
    private RecyclerView.Adapter adapter;
    private GridLayoutManager layoutManager;
    private String userId;

    private String accountId;

    /**
     * Sends userId and accountId as a JSON body to the leader-boards endpoint, with this activity
     * as the callback. If either value was absent from the user data, it is sent as an empty
     * string, because onCreate reads both with optString.
     */
    private void loadLeaderboard(boolean swipeRefresh) {
        String txtUrl = ApiConfig.baseUrl + "calrono/leader-boards/";

        JSONObject mainObject = new JSONObject();

        try {
            mainObject.put("userId", userId);
            mainObject.put("accountId", accountId);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        new LeaderboardRequestTask(this, 2, this).execute(txtUrl, accountId, mainObject.toString());
    }

    /**
     * A new adapter replaces the old one only when the reply has success set to true. When success
     * is not true, or the JSON cannot be parsed, the grid keeps its current contents.
     */
    private void parseLeaderboard(String json) {
        try {
            JSONObject job = new JSONObject(json);
            if (job.optBoolean("success")) {
                JSONArray array = job.optJSONArray("result");
                adapter = new LeaderboardGridAdapter(array, this);
                leaderboardList.setAdapter(adapter);

            }


        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupGrid() {

        layoutManager = new GridLayoutManager(this, 2);
        // The first item spans both columns
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With item 0 spanning both columns, rows come out as [0], [1, 2], [3, 4], so the
                // top entry takes the full width.
                return position == 0 ? 2 : 1;
            }
        });
        leaderboardList.setLayoutManager(layoutManager);
        leaderboardList.setHasFixedSize(true);
        leaderboardList.setSaveEnabled(true);
    }

    private void setupToolbar() {
        profileToolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        profileToolbar.setTitle(R.string.leaderboard_title);
        profileToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        profileToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setSupportActionBar(profileToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When shouldFinish returns true, the activity closes here before any theme, layout or
        // request is set up.
        if (FileUtils.shouldFinish(getApplicationContext(), getSessionData())) {
            finish();
            return;
        }

        // The theme is applied before setContentView so that the inflated views pick it up.
        setTheme(R.style.LeaderboardTheme);
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(getResources().getColor(R.color.leaderboard_grid_background));

        setContentView(R.layout.activity_leaderboard);
        accountId = userData.optString("accountId");
        userId = userData.optString("userId");
        setupToolbar();

        leaderboardList = (RecyclerView) findViewById(R.id.gridView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                loadLeaderboard(true);
            }
        });
        setupGrid();
        loadLeaderboard(false);
    }

    @Override
    public void onResponse(String o, int method) {
        // The spinner is stopped before parsing, so it also stops when the reply reports a failure
        // or cannot be parsed.
        if(swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        parseLeaderboard(o);

    }
}
