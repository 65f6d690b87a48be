/*
 * Lets the user pick options for product filters fetched from the server and returns the picks.
 * onCreate reads the starting picks into selectedOptions, wires two lists to a header and an
 * option adapter, and starts loadFilters, which fills the header list and selects the first
 * filter. selectFilter, toggleOption and confirmFilterChange are public, work on the shared
 * selectedOptions map and notify the adapters after each change. savedSelection holds a copy of
 * the current filter's picks, which confirmFilterChange restores on discard, and applyFilters
 * turns the non-empty picks into the result.
 */
package mobi.calrono.app.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the product filters: the filters on the left, the options of the selected one on the
 * right. The "filters" extra holds the picks to start from, and the result gives the picks back
 * under "filter", each as {_id, options: [option ids]}.
 */
public class InventoryFilterActivity extends BaseActivity {

    public JSONObject selectedFilter;
    /**
     * The picked option ids, by filter id.
     */
    public HashMap<String, ArrayList<String>> selectedOptions = new HashMap<>();
    /**
     * The filter whose picks savedSelection copied; set when the first filter is selected after
     * loading, and the id confirmFilterChange restores picks under.
     */
    public String currentFilterId;
    /**
     * The picks of the current filter when it was selected, to tell whether they changed.
     */
    public ArrayList<String> savedSelection;

    private JSONArray filters = new JSONArray();
    /**
     * True while the filter list is being fetched; every callback clears it.
     */
    private boolean busy;
    private InventoryHeaderAdapter headerAdapter;
    private InventoryOptionAdapter optionAdapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_filter_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        AppTheme colors = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
        toolbarController = new ToolbarController(toolbar, colors);
        setSupportActionBar(toolbar);
        applyStatusBarColor(colors.statusBarColor);
        toolbarController.setTitle("Filters");
        toolbarController.setNavigationOnClickListener(view -> finish());

        readSelection(JsonUtils.parseFilters(getIntent().getStringExtra("filters")));

        headerAdapter = new InventoryHeaderAdapter(this);
        optionAdapter = new InventoryOptionAdapter(this);
        RecyclerView headerList = findViewById(R.id.headerList);
        headerList.setLayoutManager(new LinearLayoutManager(this));
        headerList.setAdapter(headerAdapter);
        RecyclerView optionList = findViewById(R.id.optionList);
        optionList.setLayoutManager(new LinearLayoutManager(this));
        optionList.setAdapter(optionAdapter);
        progressBar = findViewById(R.id.progressBar);

        Button applyButton = findViewById(R.id.done);
        applyButton.setOnClickListener(view -> applyFilters());
        Button clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(view -> clearFilters());

        loadFilters();
    }

    /**
     * E.g. [{_id: "f1", options: ["o1", "o2"]}] maps f1 to [o1, o2]; a pick without options maps
     * its id to an empty list, and a repeated id keeps the later one.
     */
    private void readSelection(JSONArray picks) {
        if (picks == null) {
            return;
        }
        for (int i = 0; i < picks.length(); i++) {
            JSONObject pick = picks.optJSONObject(i);
            if (pick != null) {
                ArrayList<String> ids = new ArrayList<>();
                JSONArray options = pick.optJSONArray("options");
                for (int j = 0; options != null && j < options.length(); j++) {
                    ids.add(options.optString(j));
                }
                selectedOptions.put(pick.optString("_id"), ids);
            }
        }
    }

    private void loadFilters() {
        busy = true;
        progressBar.setVisibility(View.VISIBLE);
        JSONObject payload = new JSONObject();
        JsonUtils.put(payload, "accountId", getAccountId());
        JsonUtils.put(payload, "userId", getUserId());
        // The payload goes as one multipart form field, "bulkData", holding the account and user
        // ids as JSON text.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", payload.toString())
                .build();
        ApiClient.getInstance(getApplicationContext()).create(InventoryApi.class).fetchFiltersMeta(body).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                busy = false;
                progressBar.setVisibility(View.GONE);
                JSONObject json;
                try {
                    json = JsonUtils.parse(response.string());
                } catch (Exception e) {
                    json = null;
                }
                if (json != null && json.optBoolean("success") && json.optJSONArray("result") != null) {
                    filters = json.optJSONArray("result");
                    headerAdapter.setItems(filters);
                    // The first filter is shown at once and its picks copied, so toggles made
                    // afterwards do not change the copy that a discard restores.
                    if (filters.length() > 0) {
                        JSONObject first = filters.optJSONObject(0);
                        selectFilter(first);
                        currentFilterId = first.optString("_id");
                        savedSelection = copyOf(selectedOptions.get(currentFilterId));
                    }
                    headerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNetworkError(IOException e) {
                // Each failure path only clears busy and hides the progress bar; the lists keep
                // what they had.
                busy = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable t) {
                busy = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                busy = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Null and an empty list count as the same selection; otherwise the same ids in any order.
     */
    public boolean isSameSelection(ArrayList<String> first, ArrayList<String> second) {
        // E.g. [a, b] and [b, a] are the same; null and [] are the same; [a] and [a, b] differ in
        // size.
        if (first == null || first.isEmpty()) {
            return second == null || second.isEmpty();
        }
        return second != null && first.size() == second.size() && first.containsAll(second);
    }

    public void selectFilter(JSONObject filter) {
        selectedFilter = filter;
        optionAdapter.setFilter(filter);
        optionAdapter.notifyDataSetChanged();
        headerAdapter.notifyDataSetChanged();
    }

    /**
     * The picks of the current filter changed since it was selected: asks whether to keep them.
     * Discarding restores the picks it had; then, when switchFilter is set, the filter with the
     * given id is shown.
     */
    public void confirmFilterChange(boolean switchFilter, String filterId) {
        // Taken now so the dialog's buttons act on the filter and copy as they were when it
        // opened, whatever changes before a button is pressed.
        String changedFilterId = currentFilterId;
        ArrayList<String> previousSelection = savedSelection;
        new AlertDialog.Builder(this)
                .setMessage("Keep the options picked for this filter?")
                .setPositiveButton("Keep", (dialog, which) -> {
                    if (switchFilter) selectFilter(findFilter(filterId));
                })
                .setNegativeButton("Discard", (dialog, which) -> {
                    if (previousSelection == null) {
                        // No picks were saved for that filter, so discarding drops its entry
                        // altogether.
                        selectedOptions.remove(changedFilterId);
                    } else {
                        // A copy goes back, so later toggles leave the saved list intact.
                        selectedOptions.put(changedFilterId, copyOf(previousSelection));
                    }
                    if (switchFilter) selectFilter(findFilter(filterId));
                    optionAdapter.notifyDataSetChanged();
                    headerAdapter.notifyDataSetChanged();
                })
                .show();
    }

    private JSONObject findFilter(String filterId) {
        for (int i = 0; i < filters.length(); i++) {
            if (filters.optJSONObject(i).optString("_id").equals(filterId)) {
                return filters.optJSONObject(i);
            }
        }
        // An id not in the list keeps the current filter shown.
        return selectedFilter;
    }

    /**
     * Needs a selected filter, which exists only after loading returned at least one filter.
     */
    public void toggleOption(JSONObject option) {
        String filterId = selectedFilter.optString("_id");
        ArrayList<String> ids = selectedOptions.get(filterId);
        if (ids == null) {
            ids = new ArrayList<>();
            selectedOptions.put(filterId, ids);
        }
        // remove tells whether the id was there: e.g. with [o1], picking o1 leaves [], and picking
        // o2 then gives [o2]. An emptied list stays in the map.
        if (!ids.remove(option.optString("_id"))) {
            ids.add(option.optString("_id"));
        }
        headerAdapter.notifyDataSetChanged();
    }

    private ArrayList<String> copyOf(ArrayList<String> ids) {
        return ids == null ? null : new ArrayList<>(ids);
    }

    private void clearFilters() {
        selectedOptions.clear();
        // With no copy left, a later check compares against no picks.
        savedSelection = null;
        optionAdapter.notifyDataSetChanged();
        headerAdapter.notifyDataSetChanged();
    }

    private void applyFilters() {
        JSONArray picks = new JSONArray();
        for (Map.Entry<String, ArrayList<String>> entry : selectedOptions.entrySet()) {
            // Filters whose picks were all removed are left out, e.g. {f1: [o1], f2: []} returns
            // [{_id: f1, options: [o1]}]; the order of the picks follows the HashMap and is not
            // fixed.
            if (!entry.getValue().isEmpty()) {
                picks.put(JsonUtils.buildJson("_id", entry.getKey(), "options", new JSONArray(entry.getValue())));
            }
        }
        Intent data = new Intent();
        data.putExtra("filter", picks.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
