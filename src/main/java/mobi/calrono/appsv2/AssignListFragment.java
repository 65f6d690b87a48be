/*
 * Shows a searchable list of users for one action and collects the rows the user ticks, keyed by
 * their id. On creation it reads the action, mode and reassign flag from its arguments, and takes
 * an assign level from the host's current page. It then loads the list from the get-assign-list
 * endpoint, and reloads it 400 ms after the search text stops changing. Ticked users live in the
 * adapter's selectedUsers map. submitSelection turns that map into JSON, passes it to the target
 * fragment and pops the back stack. In "oneOf" mode the first tick submits at once, and the filter
 * menu item, which otherwise acts as the submit button, is hidden.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.util.Iterator;

import mobi.calrono.app.AssignUserAdapter;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick people to assign an action to and hands the picked users back to the target
 * fragment, an ActionInputsFragment, through its onAssign.
 */
public class AssignListFragment extends Fragment {

    AppReportActivity host;
    View rootView;
    EditText searchInput;
    ImageView clearButton;
    AssignUserAdapter adapter;
    ProgressBar progressBar;
    ApiRequestTask fetchTask;
    TextView selectedCountView;
    /**
     * Parsed from the "action" argument; its "_id" is the key for the assign-level lookup and is
     * sent as actionId.
     */
    JSONObject action;
    boolean reassign;
    /**
     * Set from getTargetFragment() with a cast, so the target must be an ActionInputsFragment or
     * readArguments throws a ClassCastException.
     */
    ActionInputsFragment listener;
    String mode;
    /**
     * -1 means no level applies, and the request then leaves "assignLevel" out.
     */
    int assignLevel;


    /**
     * Walks the selection map once and fills two parallel arrays in the map's iteration order, so
     * index i of selectedId belongs to index i of user; e.g. ids "a" and "b" give
     * {"selectedId":["a","b"],"user":[{…a},{…b}]}.
     */
    private JSONObject buildSelectionJson() {

        JSONObject data = new JSONObject();
        JSONArray selectedIds = new JSONArray();
        JSONArray selectedUsers = new JSONArray();
        Iterator i = adapter.selectedUsers.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            selectedIds.put(key);
            selectedUsers.put(adapter.selectedUsers.get(key));
        }
        JsonUtils.put(data, "selectedId", selectedIds);
        JsonUtils.put(data, "user", selectedUsers);
        return data;

    }


    /**
     * Posted runnables run on the looper of the thread that built the fragment, so the search
     * timer fires on that thread.
     */
    private Handler handler = new Handler();

    private TextWatcher searchWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            Log.v("test", start + "  " + count + "  " + after);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // user is typing: reset already started timer (if existing)

            handler.removeCallbacksAndMessages(null);
            // Debounces the search. Each keystroke clears everything pending on this handler and
            // starts a fresh 400 ms wait, so typing "abc" quickly sends a single request 400 ms
            // after the "c".
            handler.postDelayed(searchRunnable, 400);

            // The clear button shows only when the text holds something other than whitespace.
            if (searchInput.getText().toString().trim().length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }

        public void afterTextChanged(Editable s) {
        }


        // fetchAssignList reads the search field itself, so this runnable only has to show the
        // progress bar and start the request.
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                JSONObject querySelector = new JSONObject();
                JsonUtils.put(querySelector, "name", searchInput.getText().toString());
                fetchAssignList();
            }
        };


    };

    /**
     * Needs at least one ticked user; otherwise it only shows a toast and the fragment stays open.
     * After a successful hand-off, popping the back stack closes this screen.
     */
    private void submitSelection() {

        if (adapter != null && adapter.selectedUsers.size() > 0) {
            listener.onAssign(buildSelectionJson());
            host.getSupportFragmentManager().popBackStack();
        } else {
            Toast.makeText(host.getApplicationContext(), R.string.assign_list_select_user, Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Needs an arguments bundle that holds an "action" string. The level is looked up in the
     * page's "assignLevels" object by the action's _id, e.g. {"x1":2} with _id "x1" gives 2. It
     * becomes -1 when that object is missing or has no such key.
     */
    private void readArguments() {
        listener = (ActionInputsFragment) getTargetFragment();
        Bundle bundle = this.getArguments();
        action = JsonUtils.parseObject(bundle.getString("action"));
        if (host.getCurrentPage().optJSONObject("assignLevels") != null) {
            assignLevel = host.getCurrentPage().optJSONObject("assignLevels").optInt(action.optString("_id"), -1);
        } else {
            assignLevel = -1;
        }
        mode = bundle.getString("mode");
        reassign = bundle.getBoolean("reassign");
    }


    /**
     * Builds {url, data} for ApiRequestTask. Any earlier task is cancelled before a new one
     * starts, so a fresh search replaces an older request.
     */
    public void fetchAssignList() {

        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        JsonUtils.put(data, "accountId", host.getAccountId());
        JsonUtils.put(data, "userId", host.getUserId());
        JsonUtils.put(data, "appId", host.getAppId());
        JsonUtils.put(data, "reassign", reassign);

        // nodeId and assignLevel are sent only outside "create" page mode, when a report already
        // exists.
        if (!host.pageMode.equals("create")) {
            JsonUtils.put(data, "nodeId", host.getReport().optString("_id"));
            if (assignLevel != -1) JsonUtils.put(data, "assignLevel", assignLevel);
        }
        if (action != null) {
            JsonUtils.put(data, "actionId", action.optString("_id"));
        }
        // The name filter is sent only when the trimmed search text is not empty, so an empty box
        // asks for the full list.
        if (!searchInput.getText().toString().trim().equals("")) {
            JsonUtils.put(data, "name", searchInput.getText().toString().trim());
        }

        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "calrono/get-assign-list/");


        JsonUtils.put(request, "data", data);
        if (fetchTask != null) fetchTask.cancel(false);
        fetchTask = new ApiRequestTask(host.getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                // The list is replaced only on HTTP 200 with "success" true and a "result" array.
                // The progress bar is hidden in every case, including errors.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseObj = JsonUtils.parseObject(response);
                    if (responseObj.optBoolean("success")) {
                        JSONArray usersArray = responseObj.optJSONArray("result");
                        if (usersArray != null && adapter != null) {
                            adapter.items = usersArray;
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, 2, host.getAccountId());
        fetchTask.execute(request);
    }

    /**
     * Reuses the app_landing menu. It hides search and turns the filter item, with a bookmark
     * icon, into the submit control, which onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_landing, menu);

        MenuItem search = menu.findItem(R.id.menu_item_search);
        search.setVisible(false);

        // Assign an icon to the action item (MenuItem)
        MenuItem bookmarks = menu.findItem(R.id.menu_item_filter);
        bookmarks.setIcon(R.drawable.ic_filter_bookmark);


        host.getActionBarHelper().setBackIcon(ContextCompat.getDrawable(host, R.drawable.ic_arrow_back));

        host.getActionBarHelper().setTitle(host.getString(R.string.select_user));
        host.getActionBarHelper().setupMenu(menu);
        host.getToolbar().setNavigationIcon(ContextCompat.getDrawable(host, R.drawable.ic_arrow_back));
        // The toolbar's back arrow pops this fragment without handing any selection back.
        host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getSupportFragmentManager().popBackStack();
            }
        });

        // In "oneOf" mode the first tick submits, so the submit item would have nothing left to
        // do.
        if (mode.equals("oneOf")) {
            bookmarks.setVisible(false);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.task_assign_fragment, container, false);
        // host has to be set before readArguments, which reads the host's current page.
        host = (AppReportActivity) getActivity();
        ListView listView = (ListView) rootView
                .findViewById(R.id.listView1);
        searchInput = (EditText) rootView.findViewById(R.id.search);
        clearButton = (ImageView) rootView.findViewById(R.id.ivClose);
        progressBar = rootView.findViewById(R.id.progressBar1);
        selectedCountView = (TextView) rootView.findViewById(R.id.selectedCount);
        readArguments();
        setHasOptionsMenu(true);
        listView.setAdapter(adapter = new AssignUserAdapter(host, new JSONArray()));
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setCursorVisible(true);
        progressBar.setVisibility(View.VISIBLE);
        // Must follow the view lookups and the adapter setup, because the fetch and its callback
        // use searchInput, progressBar and adapter.
        fetchAssignList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose adapter id is 0 respond. Rows whose item has "selected" true are
                // also skipped.
                if (id == 0) {

                    // Flips the row's checkbox and keeps the map in step, keyed by the item's
                    // "_id", so a second tap removes that user again.
                    if (!adapter.items.optJSONObject(position).optBoolean("selected")) {
                        RelativeLayout layout = (RelativeLayout) view;
                        CheckBox checkBox = (CheckBox) layout.findViewById(
                                R.id.checkBox);
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                            adapter.selectedUsers.remove(adapter.items.optJSONObject(position).optString("_id"));
                        } else {
                            checkBox.setChecked(true);
                            adapter.selectedUsers.put(adapter.items.optJSONObject(position).optString("_id"), adapter.items.optJSONObject(position));
                        }
                        // Refreshes the count shown on screen after every toggle.
                        selectedCountView.setText(adapter.selectedUsers.size() + "");
                        if (mode.equals("oneOf")) {
                            submitSelection();
                        }
                    }
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        return rootView;
    }


    /**
     * Only the filter item has its own action here, and super still gets every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_filter:
                submitSelection();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
