/*
 * Shows a searchable list of an app's users with check marks and hands the checked ones back to
 * the caller. onCreate wires the views, seeds the adapter's selectedUsers map from the
 * "selected_users" extra and starts a first fetchUsers; later fetches run 400 ms after the last
 * edit of the search box. Each fetch replaces the adapter's items with the server's "result"
 * array. selectedUsers, keyed by each user's "_id", survives across searches, so a user checked
 * under one query stays checked under another. returnSelection turns that map into the result
 * extra.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Iterator;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks users of an app for a report filter (created by, assigned by, ...). The users already in
 * the filter ("selected_users") start checked. Done returns the checked users, as a JSON array
 * of user objects, under "selected_users" with result code 1.
 */
public class UserSearchActivity extends Activity {
    ListView listView;
    EditText searchInput;
    ImageView clearButton;
    ProgressBar progressBar;
    TextView selectedCountView;
    /**
     * Holds both the rows now shown (items) and the checked users (selectedUsers); the click
     * listener, readSelectedUsers and returnSelection all read or change the same map.
     */
    AssignUserAdapter adapter;
    /**
     * The last request started; fetchUsers cancels it before starting the next one.
     */
    ApiRequestTask fetchTask;
    String appId;
    Handler handler = new Handler();

    /**
     * Posted through handler by the text watcher, so a burst of typing ends in a single fetch.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            fetchUsers();
        }
    };

    /**
     * Needs adapter to exist, which is why onCreate calls it right after setAdapter. A missing or
     * unparsable extra leaves the loop with nothing to do, entries that are not objects are
     * skipped, and two entries with the same "_id" keep only the later one.
     */
    private void readSelectedUsers() {
        JSONArray selected = JsonUtils.parseArray(getIntent().getStringExtra("selected_users"));
        for (int i = 0; selected != null && i < selected.length(); i++) {
            JSONObject user = selected.optJSONObject(i);
            if (user != null) adapter.selectedUsers.put(user.optString("_id"), user);
        }
        selectedCountView.setText(adapter.selectedUsers.size() + "");
    }

    public void fetchUsers() {
        progressBar.setVisibility(View.VISIBLE);
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        JsonUtils.put(data, "accountId", DialogUtils.getAccountId(getApplicationContext()));
        JsonUtils.put(data, "userId", DialogUtils.getUserId(getApplicationContext()));
        JsonUtils.put(data, "appId", appId);
        JsonUtils.put(data, "filter", getIntent().getStringExtra("select"));
        // The name key is sent only for a non-blank query: "  ann " is sent as "ann", while "   "
        // sends no name, so the server returns the list without a name filter.
        if (!searchInput.getText().toString().trim().equals("")) {
            JsonUtils.put(data, "name", searchInput.getText().toString().trim());
        }
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "calrono/get-assign-list/");
        JsonUtils.put(request, "data", data);
        // Asks the earlier request to stop without interrupting it, so a slow reply for an old
        // query is less likely to overwrite the newer one.
        if (fetchTask != null) fetchTask.cancel(false);
        fetchTask = new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseObj = JsonUtils.parseObject(response);
                    // Items are replaced only on a successful reply that has a "result" array;
                    // otherwise the previous list stays on screen, and the progress bar is hidden
                    // either way.
                    if (responseObj != null && responseObj.optBoolean("success") && responseObj.optJSONArray("result") != null) {
                        adapter.items = responseObj.optJSONArray("result");
                        adapter.notifyDataSetChanged();
                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, 2, DialogUtils.getAccountId(getApplicationContext()));
        fetchTask.execute(request);
    }

    /**
     * Returns one entry per distinct "_id", in the map's iteration order, which need not match the
     * order the users were checked.
     */
    private void returnSelection() {
        JSONArray users = new JSONArray();
        Iterator<String> ids = adapter.selectedUsers.keySet().iterator();
        while (ids.hasNext()) {
            users.put(adapter.selectedUsers.get(ids.next()));
        }
        Intent intent = new Intent();
        intent.putExtra("selected_users", users.toString());
        setResult(1, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_search_activity);
        listView = findViewById(R.id.listView1);
        searchInput = findViewById(R.id.search);
        clearButton = findViewById(R.id.ivClose);
        progressBar = findViewById(R.id.progressBar1);
        selectedCountView = findViewById(R.id.selectedCount);
        Button doneButton = findViewById(R.id.btDone);
        appId = getIntent().getStringExtra("appId");

        // The adapter must be set before readSelectedUsers, which writes into its map.
        listView.setAdapter(adapter = new AssignUserAdapter(this, new JSONArray()));
        readSelectedUsers();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the current items, so the toggle acts on the user from the
                // latest search.
                JSONObject user = adapter.items.optJSONObject(position);
                CheckBox checkBox = view.findViewById(R.id.checkBox);
                // Toggles by "_id": a user already in the map is removed and unchecked, otherwise
                // added and checked; the count shown is the map size after the change.
                if (adapter.selectedUsers.containsKey(user.optString("_id"))) {
                    adapter.selectedUsers.remove(user.optString("_id"));
                    checkBox.setChecked(false);
                } else {
                    adapter.selectedUsers.put(user.optString("_id"), user);
                    checkBox.setChecked(true);
                }
                selectedCountView.setText(adapter.selectedUsers.size() + "");
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dropping the pending run before posting a new one debounces: typing "a", "b",
                // "c" 100 ms apart gives one fetch, 400 ms after "c".
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 400);
                clearButton.setVisibility(s.toString().trim().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also goes through onTextChanged, so clearing hides this
                // button and schedules a fetch without a name filter.
                searchInput.setText("");
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        // Loads the first list at once rather than waiting for input.
        fetchUsers();
    }
}
