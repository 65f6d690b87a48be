package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.LeaveListAdapter;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that displays the user's leave balance for each leave type
 * and allows selecting a leave type for the application flow.
 * Can optionally fetch fresh balance data from the API via apply_leave_shortcut.
 */
public class UserLeaveBalance extends BaseActivity {
    ThemeHelper theme;
    Toolbar toolbar;
    JSONArray leaveBalances = new JSONArray();
    private ApiCall<ResponseBody> balanceCall;
    LeaveListAdapter adapter;
    ProgressBar progressBar;
    @Override
    public String getScreenName() {
        ApiConfig.ApiConfigGroup group = null;
        return group.screenName;
    }

    /**
     * Fetches the user's leave balance from the server API.
     * Parses the response, updates the adapter, and hands the data
     * to a background task for storing.
     */
    private void fetchBalances() {
        progressBar.setVisibility(View.VISIBLE);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", (new JSONObject()).toString())
                .build();

        // The request sends an empty JSON object, "{}", as the bulkData form part.
        balanceCall = ApiClient.getInstance(getApplicationContext()).create(LeaveApi.class).getLeaveBalance(body);
        balanceCall.enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onIoError(IOException e) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(UserLeaveBalance.this, R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(UserLeaveBalance.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseBody response) {
                progressBar.setVisibility(View.GONE);
                JSONObject obj;
                // A body that cannot be read is treated as an empty object. Then "success" is
                // false and the error toast is shown.
                try { obj = JsonUtils.parseJsonObject(response.string()); } catch (IOException e) {e.printStackTrace(); obj = new JSONObject();}

                if (obj.optBoolean("success")) {
                    //Get balances from the response
                    JSONArray balances = obj.optJSONArray("leave_profiles")
                            .optJSONObject(0)
                            .optJSONArray("leaves");

                    updateAdapter(balances);

                    //Save the balances in the background
                    LeaveLandingActivity.LeaveBalanceSaveTask task = new LeaveLandingActivity.LeaveBalanceSaveTask(getApplicationContext());
                    task.execute(balances);
                } else {
                    Toast.makeText(UserLeaveBalance.this, R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Creates a copy of a leave type JSON object with only essential fields.
     * Strips out unnecessary API response fields for cleaner intent data.
     *
     * @param leave the original leave type JSON object
     * @return condensed copy containing _id, type, balance, sub_type, and no_balance when set
     */
    private JSONObject copyLeaveType(JSONObject leave) {
        JSONObject obj = new JSONObject();
        JsonUtils.putValue(obj, "_id", leave.optString("_id"));
        JsonUtils.putValue(obj, "type", leave.optString("type"));
        // optDouble yields NaN when "balance" is missing.
        JsonUtils.putValue(obj, "balance", leave.optDouble("balance"));
        JsonUtils.putValue(obj, "sub_type", leave.optString("sub_type"));
        // no_balance is written only when it is true, so readers should treat its absence as
        // false.
        if (leave.optBoolean("no_balance")) {
            JsonUtils.putValue(obj, "no_balance", leave.optBoolean("no_balance"));

        }
        return obj;

    }

    /**
     * List item click handler that returns the selected leave type.
     * Packages the selected leave type into an intent result and finishes the activity.
     */
    private void onLeaveTypeSelected(AdapterView<?> parent, View view, int position, long id) {
        JSONObject leave = adapter.items.optJSONObject(position);
        Intent intent = new Intent();
        intent.putExtra("selected_leave_type", copyLeaveType(leave).toString());
        // The result code is 1, not RESULT_OK. The selected type comes back as a JSON string in
        // "selected_leave_type".
        setResult(1, intent);
        finish();
        // The exit animation is overridden after finish, and the same pair is used on back and on
        // toolbar navigation.
        overridePendingTransition(R.anim.apply_activti_going_backanmi3, R.anim.apply_activity_going_backanmi4);
    }

    /**
     * Sets up the leave balance list view with the given data
     * and registers the item click listener for selection.
     *
     * @param leaves array of leave type JSON objects with balance info
     */
    private void setupList(JSONArray leaves) {
        ListView listView = findViewById(R.id.rv_applied_leave);
        adapter = new LeaveListAdapter(this, "apply", leaves);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onLeaveTypeSelected(parent, view, position, id));
    }
    public void setupTheme() {
        //Initialise theme helper object
        theme = new ThemeHelper(getApplicationContext());
        this.toolbarController = new ToolbarController(toolbar, theme);
    }

    /**
     * Replaces the adapter's data and refreshes the list display.
     *
     * @param balances updated leave balance array
     */
    public void updateAdapter(JSONArray balances) {
        if (adapter == null) {
            setupList(balances);
            return;
        }
        adapter.items = balances;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Default back handling finishes the activity first. The transition is then replaced with
        // the shared exit animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.apply_activti_going_backanmi3, R.anim.apply_activity_going_backanmi4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_leave_balance);

        //Check if we need to fetch fresh data from the API
        boolean fetchBalances = getIntent().getBooleanExtra("apply_leave_shortcut", false);

        toolbar = findViewById(R.id.tool_bar);
        progressBar = findViewById(R.id.progress_bar);

        AppDatabase db = AppDatabase.getInstance(getApplicationContext());

        // The shortcut path fetches from the API. Otherwise cached leaves come from the local
        // database, and any exception there is logged and leaves the list unset.
        if (fetchBalances) {
            //Fetch fresh data from the API
            this.fetchBalances();
        } else {
            //Load cached data from the local database
            try {
                // The caller hands its balances over as "balance"; without them the stored ones show.
                String given = getIntent().getStringExtra("balance");
                setupList(given != null ? JsonUtils.parseArray(given) : db.getUserLeaves());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The theme is set up after findViewById, so the ToolbarController gets the real toolbar.
        setupTheme();
        applyThemeColor(theme.getPrimaryColor());
        getToolbarController().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        getToolbarController().setTitle(getString(R.string.leave_type));
        getToolbarController().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing waits 50 ms after the navigation tap.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.apply_activti_going_backanmi3, R.anim.apply_activity_going_backanmi4);
                    }
                },50);
                
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // balanceCall exists only on the shortcut path. It is cancelled here when the activity is
        // destroyed.
        if (balanceCall != null) {
            balanceCall.cancel();
        }
    }
}
