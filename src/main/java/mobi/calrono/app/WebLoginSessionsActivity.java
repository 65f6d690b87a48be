/*
 * Shows the account's web sessions as a plain text list inside the shared fragment-host layout.
 * onCreate sets up the toolbar, adds a ListView backed by an ArrayAdapter over the sessions list,
 * then calls loadSessions. The request's callback rebuilds that list and notifies the adapter.
 */
package mobi.calrono.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.landing.JsonRequestTask;
import mobi.calrono.app.landing.ResponseCallback;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * Lists the web sessions signed in with the account: each session's device and the time it
 * signed in, as the server returns them under "result".
 */
public class WebLoginSessionsActivity extends BaseActivity {

    private ArrayAdapter<String> adapter;
    /**
     * Backs the adapter directly: it renders whatever this list holds, so each change must be
     * followed by notifyDataSetChanged.
     */
    private final List<String> sessions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        toolbarController.setTitle(R.string.web_sessions);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbarController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The list is built in code and added to fragment_container instead of coming from a
        // layout of its own.
        ListView sessionList = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sessions);
        sessionList.setAdapter(adapter);
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(sessionList);
        // Runs after the adapter exists, since the callback refreshes it.
        loadSessions();
    }

    private void loadSessions() {
        JSONObject request = new JSONObject();
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "calrono/web-sessions/");
        // Runs on AsyncTask.THREAD_POOL_EXECUTOR, so the request does not wait behind other
        // AsyncTasks on the serial executor.
        new JsonRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(JSONObject result, int responseCode) {
                // A reply arriving after the screen began closing is dropped.
                if (isFinishing()) return;
                JSONArray list = result.optJSONArray("result");
                // A non-200 code, a false "success" or a missing "result" array each show the
                // server error toast and leave the list as it was.
                if (responseCode != 200 || !result.optBoolean("success") || list == null) {
                    Toast.makeText(getApplicationContext(), R.string.server_error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // Cleared before refilling so a second load replaces the rows rather than
                // appending to them.
                sessions.clear();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject session = list.optJSONObject(i);
                    if (session != null) {
                        // Each row is two lines, the device above the sign-in time; entries that
                        // are not objects are skipped.
                        sessions.add(session.optString("device") + "\n" + session.optString("login_time"));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }, 1, getAccountId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
