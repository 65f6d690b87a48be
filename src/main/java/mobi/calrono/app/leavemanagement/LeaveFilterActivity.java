/*
 * Shows checkboxes for leave types and five approval statuses, and turns the checked ones into a
 * filter query for the caller. onCreate reads the "action", "leave" and "status" extras.
 * loadLeaveTypes then fills leaveTypes in a background task, and buildFilterViews adds a header
 * and a checkbox row for each type and each status, pre-checking those named in the incoming
 * extras. Apply runs applyFilter, which gathers the checked labels through collectChecked, builds
 * an OR-joined condition string and returns it together with both selections under result code 1.
 * Reset unchecks every box, while toolbar back and the back key return RESULT_CANCELED.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that presents leave and status filter options for the
 * leave inbox. Displays checkboxes for each leave type and approval
 * status, and returns a filter query string to the caller.
 */
public class LeaveFilterActivity extends BaseActivity {
    /** Available leave types */
    JSONArray leaveTypes = new JSONArray();
    /** Leave types selected by the user */
    JSONArray selectedLeaves = new JSONArray();
    /** Status filters selected by the user (Pending, Approved, etc.) */
    JSONArray selectedStatuses = new JSONArray();

    /**
     * The vertical container that buildFilterViews appends headers and rows to; the header width
     * code relies on it handing out LinearLayout params.
     */
    LinearLayout filterContainer;
    Toolbar toolbar;
    Button applyButton;
    /**
     * Chooses where loadLeaveTypes gets the leave types: "ManagerLeaveInbox" or "UserLeaveInbox",
     * compared ignoring case.
     */
    String action;
    ThemeHelper theme;
    /** Checkboxes for each leave type */
    CheckBox[] typeCheckBoxes;
    /** Checkboxes for each approval status */
    CheckBox[] statusCheckBoxes;
    @Override
    public String getScreenName() {
        ApiConfig.ApiConfigGroup group = null;
        return group.screenName;
    }

    /**
     * Click handler for the Apply button.
     * Delegates to {@link #applyFilter()} to build and return the query result.
     */
    private void onApplyClick(View view) {
        // Both arrays stay null until buildFilterViews runs after the background load, so an Apply
        // tap before then does nothing.
        if (typeCheckBoxes == null || statusCheckBoxes == null) {
            return;
        }
        applyFilter();
    }

    /**
     * Click handler for the Reset button.
     * Delegates to {@link #clearChecks()} to uncheck all filter options.
     */
    private void onResetClick(View view) {
        clearChecks();
    }

    /**
     * Unchecks all leave type and status checkboxes, resetting the filter UI.
     */
    private void clearChecks() {

        //clearing leaves checkboxes
        for (int i = 0; i < typeCheckBoxes.length; i++) {
            typeCheckBoxes[i].setChecked(false);
        }

        //clearing leaves status checkboxes
        for (int i = 0; i < statusCheckBoxes.length; i++) {
            statusCheckBoxes[i].setChecked(false);
        }

    }
    public void applyFilter() {
        //re initialise arrays
        selectedLeaves = new JSONArray();
        // Both arrays are rebuilt so that the returned "leave" and "status" extras hold only what
        // is checked now, not what came in.
        selectedStatuses = new JSONArray();

        //collecting the checked leave types
        List<String> leaveType = collectChecked(typeCheckBoxes, selectedLeaves);

        //collecting the checked leave status
        List<String> leaveStatuses = collectChecked(statusCheckBoxes, selectedStatuses);
        // builds the filter query from the checked leave types and statuses
        String query = "";
        // When both lists are non-empty, every type is paired with every status. For example,
        // types A and B with status Pending give " (type='A' AND status='pending') OR  (type='B'
        // AND status='pending')". Statuses are lower-cased, types keep their case, and any single
        // quote is doubled so it stays inside the quoted literal.
        if (leaveType.size() > 0 && leaveStatuses.size() > 0) {

            for (int i = 0; i < leaveType.size(); i++) {
                // This outer OR joins each type's group to the one before it; the inner loop adds
                // OR between statuses but not after the last one.
                if (!query.equalsIgnoreCase("")) {
                    query += " OR ";
                }
                for (int j = 0; j < leaveStatuses.size(); j++) {

                    if (j == leaveStatuses.size() - 1) {
                        query += " (" + "type=" + "'" + leaveType.get(i).replace("'", "''") + "'" + " AND " + "status=" + "'" + leaveStatuses.get(j).toLowerCase().replace("'", "''") + "')";

                    } else {

                        query += " (" + "type=" + "'" + leaveType.get(i).replace("'", "''") + "'" + " AND " + "status=" + "'" + leaveStatuses.get(j).toLowerCase().replace("'", "''") + "')" + " OR ";

                    }

                }


            }

        } else if (leaveType.size() == 0 && leaveStatuses.size() == 0) {
            // When nothing is checked, the "query" extra is null rather than an empty string.
            query = null;

        } else if (leaveType.size() > 0) {

            // With only types checked, each type adds one (type='X') term joined by OR, for
            // example " (type='A') OR  (type='B')".
            for (int i = 0; i < leaveType.size(); i++) {

                if (i == leaveType.size() - 1) {
                    query += " (" + "type=" + "'" + leaveType.get(i).replace("'", "''") + "')";

                } else {
                    query += " (" + "type=" + "'" + leaveType.get(i).replace("'", "''") + "')" + " OR ";
                }

            }

        } else if (leaveStatuses.size() > 0) {

            for (int i = 0; i < leaveStatuses.size(); i++) {

                // With only statuses checked, a label equal to "All" adds no term.
                if (!leaveStatuses.get(i).equals("All")) {
                    if (i == leaveStatuses.size() - 1) {
                        query += " (" + "status=" + "'" + leaveStatuses.get(i).toLowerCase().replace("'", "''") + "')";

                    } else {
                        query += " (" + "status=" + "'" + leaveStatuses.get(i).toLowerCase().replace("'", "''") + "')" + " OR ";

                    }

                }

            }


        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("query", query);
        resultIntent.putExtra("leave", selectedLeaves.toString());
        resultIntent.putExtra("status", selectedStatuses.toString());
        // Result code 1 marks an applied filter, while both back paths use RESULT_CANCELED.
        setResult(1, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super so that the cancelled result is already in place when the default back
        // handling finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Initializes the toolbar with back navigation and theme colors.
     * Back press cancels the result and finishes the activity.
     */
    public void setupToolbar() {
        //Initialise theme helper object
        theme = new ThemeHelper(getApplicationContext());
        // Needs the toolbar, which onCreate finds and installs as the action bar before calling
        // this.
        this.toolbarController = new ToolbarController(toolbar, theme);
        getToolbarController().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        getToolbarController().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();

            }
        });
        applyThemeColor(theme.getPrimaryColor());

    }

    /**
        Method that build the filter view for the leaves
     */
    public void buildFilterViews() {

        // Sized to the loaded types so that index i in the array matches entry i of leaveTypes.
        typeCheckBoxes = new CheckBox[leaveTypes.length()];
        final TextView leaveCategory = new TextView(LeaveFilterActivity.this);
        leaveCategory.setText(R.string.leave);
        leaveCategory.setPadding(JsonUtils.dpToPx(10, getApplicationContext()), JsonUtils.dpToPx(5, getApplicationContext()), 15, JsonUtils.dpToPx(5, getApplicationContext()));
        leaveCategory.setTextColor(Color.BLACK);
        this.filterContainer.addView(leaveCategory);
        leaveCategory.setGravity(Gravity.START);
        // getLayoutParams is read only after addView, because that is when the container assigns
        // LinearLayout params; before it the cast would get null.
        LinearLayout.LayoutParams categoryParams = (LinearLayout.LayoutParams) leaveCategory.getLayoutParams();
        categoryParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        leaveCategory.setLayoutParams(categoryParams);
        leaveCategory.setTextSize(17);
        leaveCategory.setBackgroundColor(Color.parseColor("#50E0E0E0"));
        leaveCategory.setTypeface(theme.typefaces.getTitleTypeface());

        //adding leave to the list
        for (int i = 0; i < leaveTypes.length(); i++) {
            JSONObject object = leaveTypes.optJSONObject(i);
            //creating view for the filter view
            View filterCheckBox = getLayoutInflater().inflate(R.layout.leave_filter_view, null);
            //adding to the linear layout
            this.filterContainer.addView(filterCheckBox);

            CheckBox checkBox = filterCheckBox.findViewById(R.id.checkBox);
            // The shown label is the type name, which is also what collectChecked returns and what
            // the query matches on; the tag holds the entry's _id.
            checkBox.setText(object.optString("type"));
            checkBox.setTag(object.optString("_id"));
            checkBox.setTypeface(theme.typefaces.getBodyTypeface());


            //adding to the array containing all the checkbox
            typeCheckBoxes[i] = checkBox;
            //checking the checkbox if it is preselected

            for (int j = 0; j < selectedLeaves.length(); j++) {

                // Pre-checking compares type names exactly against the incoming "leave" entries,
                // which are the strings applyFilter returned earlier.
                if (object.optString("type").equals(selectedLeaves.optString(j))) {

                    typeCheckBoxes[i].setChecked(true);
                }

            }

        }
        //text containing status
        final TextView leaveStatus = new TextView(LeaveFilterActivity.this);
        leaveStatus.setText(R.string.status);
        leaveStatus.setPadding(JsonUtils.dpToPx(10, getApplicationContext()), JsonUtils.dpToPx(5, getApplicationContext()), 15, JsonUtils.dpToPx(5, getApplicationContext()));
        leaveStatus.setTextColor(Color.BLACK);
        this.filterContainer.addView(leaveStatus);
        leaveStatus.setGravity(Gravity.START);
        LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) leaveStatus.getLayoutParams();
        statusParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        leaveStatus.setLayoutParams(statusParams);
        leaveStatus.setTextSize(17);
        leaveStatus.setBackgroundColor(Color.parseColor("#50E0E0E0"));
        leaveStatus.setTypeface(theme.typefaces.getTitleTypeface());

        //adding the static status to the list
        String[] leaveProperties = {getString(R.string.pending), getString(R.string.approved), getString(R.string.Canceled),
                getString(R.string.rejected), getString(R.string.approved_cancel)};
        // Five slots, one per label in leaveProperties, so the array size, the loop bound and the
        // label list must change together.
        statusCheckBoxes = new CheckBox[5];
        for (int i = 0; i < 5; i++) {
            //creating view for the filter view
            View filterStatusCheckBox = getLayoutInflater().inflate(R.layout.leave_filter_view, null);
            //adding to the linear layout
            this.filterContainer.addView(filterStatusCheckBox);
            //finding checkbox
            CheckBox statusCheckBox = filterStatusCheckBox.findViewById(R.id.checkBox);
            statusCheckBox.setText(leaveProperties[i]);
            statusCheckBox.setTag(leaveProperties[i]);
            statusCheckBox.setTypeface(theme.typefaces.getBodyTypeface());
            statusCheckBoxes[i] = statusCheckBox;

            //checking the checkbox if it is preselected
            for (int j = 0; j < selectedStatuses.length(); j++) {
                // An incoming "approved-canceled" is the token collectChecked stores for the
                // approved_cancel label; it is turned into "Withdrawal" before the
                // case-insensitive comparison with the labels, while other stored labels are
                // compared as they are.
                String status = selectedStatuses.optString(j).equals("approved-canceled") ? "Withdrawal" : selectedStatuses.optString(j);
                if (leaveProperties[i].equalsIgnoreCase(status)) {
                    statusCheckBoxes[i].setChecked(true);
                }

            }
        }
        // Replaces the status header's earlier padding, giving 8dp at top and bottom.
        leaveStatus.setPadding(JsonUtils.dpToPx(10, getApplicationContext()), JsonUtils.dpToPx(8, getApplicationContext()), 10, JsonUtils.dpToPx(8, getApplicationContext()));


    }

    /**
     *  Collects the texts of the checked boxes and also stores each of them into the given array
     */
    public List<String> collectChecked(CheckBox[] array, JSONArray saveTo) {

        List<String> checkedData = new ArrayList<>();
        for (CheckBox c : array) {
            if (c.isChecked()) {

                // The approved_cancel label is stored as "approved-canceled" both in the returned
                // list and in saveTo, so the query and the "status" extra use that token; every
                // other label is stored unchanged.
                if (c.getText().toString().equals(getString(R.string.approved_cancel))) {
                    checkedData.add("approved-canceled");
                    saveTo.put("approved-canceled");
                } else {
                    checkedData.add(c.getText().toString());
                    saveTo.put(c.getText().toString());
                }
            }

        }
        return checkedData;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_filter_layout);
        filterContainer = findViewById(R.id.filerUserInbox);
        toolbar = findViewById(R.id.tool_bar);
        applyButton = findViewById(R.id.btn_apply);
        // Read before loadLeaveTypes, whose background work branches on it.
        action = getIntent().getStringExtra("action");

        //setup action bar
        setSupportActionBar(toolbar);

        //configure action bar
        setupToolbar();

        //Parse provided filters
        selectedLeaves = getIntent().getStringExtra("leave") == null ? new JSONArray() : JsonUtils.parseJsonArray(getIntent().getStringExtra("leave"));
        // A missing extra gives an empty array, so nothing starts checked.
        selectedStatuses = getIntent().getStringExtra("status") == null ? new JSONArray() : JsonUtils.parseJsonArray(getIntent().getStringExtra("status"));

        //Register listeners
        applyButton.setOnClickListener(this::onApplyClick);

        //Loading leave types
        this.loadLeaveTypes();

    }

    /**
     *  Method that gets the leave records based on the action
     */
    private void loadLeaveTypes() {

        CalronoAsyncCall asyncTask = new CalronoAsyncCall();
        // The task holds the activity only weakly, and each callback checks that it still exists
        // and is not finishing before touching it.
        WeakReference compReference = new WeakReference<LeaveFilterActivity>(this);
        asyncTask.executeInBackground(new AsyncCallback<WeakReference<LeaveFilterActivity>, WeakReference<LeaveFilterActivity>>() {
            @Override
            public WeakReference<LeaveFilterActivity> doInBackground(WeakReference<LeaveFilterActivity>... ref) {

                WeakReference<LeaveFilterActivity> reference = ref[0];
                if (reference.get() == null || reference.get().isFinishing()) {
                    return reference;
                }
                LeaveFilterActivity fragment = reference.get();
                // The manager inbox prefers a "balance" extra parsed as a JSON array and otherwise
                // reads the types stored for this action; the user inbox reads the stored user
                // leaves; any other action leaves leaveTypes as the empty array.
                if (fragment.action.equalsIgnoreCase("ManagerLeaveInbox")) {

                    if (reference.get().getIntent().hasExtra("balance")) {
                        fragment.leaveTypes = JsonUtils.parseJsonArray(reference.get().getIntent().getStringExtra("balance"));
                    } else {
                        fragment.leaveTypes = AppDatabase.getInstance(fragment.getApplicationContext()).getLeaveTypes(fragment.action);

                    }

                } else if (fragment.action.equalsIgnoreCase("UserLeaveInbox")) {

                    fragment.leaveTypes = AppDatabase.getInstance(fragment.getApplicationContext()).getUserLeaves();

                }

                // Only the data is loaded here; the views are built later in onSuccess.
                return reference;
            }

            @Override
            public void onSuccess(WeakReference<LeaveFilterActivity> reference) {
                if (reference.get() == null || reference.get().isFinishing()) {
                    return;
                }
                LeaveFilterActivity fragment = reference.get();
                //Build filter views
                fragment.buildFilterViews();
            }

            @Override
            public void onError(Throwable throwable) {
                // Uses the outer reference because no result is passed in. leaveTypes keeps
                // whatever was assigned before the failure, the empty array if nothing was, so at
                // least the status rows still appear.
                LeaveFilterActivity fragment = (LeaveFilterActivity) compReference.get();
                if (fragment == null || fragment.isFinishing()) {
                    return;
                }
                //Build filter views with whatever leave types are available
                fragment.buildFilterViews();
            }
        }, new WeakReference[]{compReference});

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leave_filter, menu);
        View view = menu.findItem(R.id.leave_filter).getActionView();
        // The Reset handler is attached only when the menu item has an action view.
        if(view != null) {
            ((TextView) view.findViewById(R.id.menuItemText)).setText(getString(R.string.reset));
            ((TextView) view.findViewById(R.id.menuItemText)).setTextColor(theme.toolbarTextColor);
            ((TextView) view.findViewById(R.id.menuItemText)).setTextSize(15);
            ((TextView) view.findViewById(R.id.menuItemText)).setTypeface(theme.typefaces.getBodyTypeface());

            view.setOnClickListener(this::onResetClick);
        }
        // The title is set here, after the menu is inflated, through the controller created in
        // setupToolbar.
        getToolbarController().setTitle(getString(R.string.filter));
        return true;

    }
}
