/*
 * Shows one compensatory-off request, either as a new request being built or as an existing leave
 * being viewed or acted on. For a new request, the user picks work dates in the CompOffDates
 * screen and a session for each date, then the payload goes back to the caller through setResult.
 * An existing leave comes from the "leaveDetails" extra or is fetched from the server when a
 * notification opens the screen; it is shown read-only, and a reportee's manager can approve or
 * reject it. The compensatoryDates array is the shared state that the render, session, removal,
 * duration and payload methods all read or replace. onCreate's call order matters because later
 * steps use views, the toolbar and the theme that earlier steps set up.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.leavemanagement.model.UserProfile;
import mobi.calrono.app.views.SemiBoldTextView;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyCompOffActivity extends BaseActivity {
    Toolbar toolBar;
    TextView title;
    RelativeLayout dateSelectSection;
    JSONObject leaveType;
    LinearLayout datesList;
    ImageView addButton;
    TextView noteLabel;
    EditText noteEdit;
    TextView statusText;
    Button rejectButton,approveButton;
    ProgressBar progressBar;
    SemiBoldTextView leaveTypeText;
    TextView selectDateLabel;
    LinearLayout dateHeader;
    TextView durationText;
    LinearLayout durationSection;
    TextView leaveTypeLabel;
    private UserProfile userProfile;
    TextView applicantNameText;
    /**
     * Spinner labels whose lowercased forms ("full", "first", "second") become each date's
     * "session" value, selected by position.
     */
    String[] sessionOptions = new String[]{"Full", "First", "Second"};
    boolean fromNotification;
    boolean isManager;
    JSONObject leaveDetails;
    /**
     * Set only when the "leaveDetails" extra is present; it switches the screen to read-only rows
     * and hides the submit item and date picker.
     */
    boolean hasLeaveDetails = false;
    /**
     * Objects holding a "date" string (parsed as dd-MM-yyyy when rendered) and a "session".
     * removeDate, onActivityResult and applyLeaveResponse replace the whole array, so row
     * listeners find entries by date string rather than holding references.
     */
    JSONArray compensatoryDates;
    View profileToolbar;
    View profileImgToolbar;
    ThemeHelper themeConfig;
    View profileSection;

    View bottomLayout;
    private boolean isReportee = false;

    ScrollView scrollView;

    View noteLayout;
    View statusLayout;

    View profileLayout;
    MenuItem filterItem;

    /**
     * Changes only the first entry whose date matches, in place, and does nothing when the array
     * is null or empty.
     */
    private void setSessionForDate(String date, String session) {
        if (this.compensatoryDates == null || this.compensatoryDates.length() <= 0) {
            return;
        }
        for (int i = 0; i < this.compensatoryDates.length(); i++) {
            JSONObject object = this.compensatoryDates.optJSONObject(i);
            if (object.optString("date").equals(date)) {
                JsonUtils.put(object,"session", session);
                return;
            }
        }
    }

    private void renderDateList() {
        this.dateHeader.setVisibility(View.GONE);
        this.datesList.removeAllViews();
        // With no dates, the method returns after clearing datesList and hiding the header.
        if (this.compensatoryDates == null || this.compensatoryDates.length() == 0) {
            return;
        }
        JSONArray array = this.compensatoryDates;
        this.datesList.removeAllViews();
        this.dateHeader.setVisibility(View.VISIBLE);

        // Maps each date to its row so a close tap can remove that one row without redrawing the
        // list; if a date repeats, the later row overwrites the earlier one.
        final HashMap<String,View> viewsByDate = new HashMap<String, View>();
        SimpleDateFormat  dateIn = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat  dateOut = new SimpleDateFormat("dd MMM (EE)",Locale.US);

        for (int i = 0; i < array.length(); i++) {

            View rowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.apply_compoff_list_item,null,false);
            final ImageView closeIcon = rowView.findViewById(R.id.ivClose);
            TextView dateText = rowView.findViewById(R.id.dateTxt);
            final TextView timeText = rowView.findViewById(R.id.timeTxt);
            TextView sessionTextView = rowView.findViewById(R.id.sessionTv);
            Spinner spinner = rowView.findViewById(R.id.session_spinner);
            dateText.setTypeface(themeConfig.typefaceProvider.getTypeface());
            timeText.setTypeface(themeConfig.typefaceProvider.getTypeface());
            sessionTextView.setTypeface(themeConfig.typefaceProvider.getTypeface());
            // The spinner is never set to the entry's stored session, so it starts on "Full"; any
            // selection writes back through setSessionForDate.
            setupSessionSpinner(spinner);
            final JSONObject obj = array.optJSONObject(i);
            try {
                // Shows the stored dd-MM-yyyy date as day, short month and weekday; if parsing
                // fails, the raw string is shown instead.
                dateText.setText(dateOut.format(dateIn.parse(obj.optString("date"))));
            } catch (ParseException e) {
                e.printStackTrace();
                dateText.setText(obj.optString("date"));
            }
            // Both the close icon and the spinner carry the date string, which their listeners use
            // to find the matching entry.
            closeIcon.setTag(obj.optString("date"));
            spinner.setTag(obj.optString("date"));
            timeText.setText(obj.optString("working_time_display"));
            viewsByDate.put(obj.optString("date"), rowView);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The entry is removed from the array before its row is removed, so the
                    // duration recomputed next already excludes it.
                    removeDate(closeIcon.getTag().toString());
                    datesList.removeView(viewsByDate.get(closeIcon.getTag()));
                    updateDurationText();
                }
            });

            // Existing or notification-opened leaves are read-only: the remove and session
            // controls are hidden and the stored session is shown as a label.
            if(hasLeaveDetails || fromNotification)
            {
                closeIcon.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                sessionTextView.setText(DialogUtils.getSessionLabel(obj.optString("session")));
                sessionTextView.setVisibility(View.VISIBLE);

            }
            datesList.addView(rowView);

        }
        // The displayed total is recomputed once after all rows are added.
        updateDurationText();

    }

    /**
     * Sums the displayed duration: "full" adds 1, "first" or "second" adds 0.5, and any other
     * session adds nothing. For example, full + first + empty gives 1.5. With no dates the section
     * is hidden and the text becomes "0.0".
     */
    private void updateDurationText() {
        double duration = 0;
        if (this.compensatoryDates != null && this.compensatoryDates.length() > 0) {
            this.durationSection.setVisibility(View.VISIBLE);
            for (int i = 0; i < this.compensatoryDates.length(); i++) {
                JSONObject date = this.compensatoryDates.optJSONObject(i);
                if (date != null) {

                    switch (date.optString("session")) {
                        case "full":
                            duration += 1;
                            break;
                        case "first":
                        case "second":
                            duration += 0.5;
                            break;
                        default:
                            break;
                    }

                }
            }
        } else {
            this.durationSection.setVisibility(View.GONE);
        }
        this.durationText.setText(String.valueOf(duration));
    }

    /**
     * Opens CompOffDates with request code 5, which onActivityResult matches. The current
     * selection is passed as JSON, or as "" when there is none.
     */
    private View.OnClickListener buildDatePickerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ApplyCompOffActivity.this, CompOffDates.class);
                intent.putExtra("leave_type", leaveType.toString());
                intent.putExtra("selectedDate", compensatoryDates==null ? "" : compensatoryDates.toString());
                startActivityForResult(intent, 5);

            }
        };
    }

    /**
     * The leave type is reduced to its _id and type. applied_on is the device's current time in
     * the default time zone, formatted dd-MM-yyyy HH:mm:ss.
     */
    private JSONObject buildCompOffPayload() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

        JSONObject json = new JSONObject();
        JsonUtils.put(json, "compensatory_dates", compensatoryDates);
        JSONObject leaveTypeJson = new JSONObject();
        JsonUtils.put(leaveTypeJson,"_id", leaveType.optString("_id"));
        JsonUtils.put(leaveTypeJson, "type", leaveType.optString("type"));
        JsonUtils.put(json,"type", leaveTypeJson);
        JsonUtils.put(json,"status", "pending");
        JsonUtils.put(json,"duration", calculateDuration());
        JsonUtils.put(json,"compensatory", 1);
        JsonUtils.put(json,"leave_reason", noteEdit.getText().toString().trim());
        JsonUtils.put(json,"applied_on", dateFormat.format(Calendar.getInstance().getTime()));
        return json;
    }

    /**
     * Unlike updateDurationText, any session other than "full" counts as 0.5 here, including an
     * empty one. For example, full + second + empty gives 2.0.
     */
    private double calculateDuration() {
        double sum = 0;
        if(compensatoryDates != null)
        {
            for (int i = 0; i < compensatoryDates.length(); i++) {
                JSONObject date = compensatoryDates.optJSONObject(i);
                if (date != null) {
                    sum += date.optString("session").equals("full") ? 1 : 0.5;
                }
            }
        }
        return sum;
    }

    /**
     * The user profile comes from the "user_profile_data" parcelable if present. Otherwise it
     * comes from the notification's "by" object, but only when "action_by" is "user".
     */
    private void readIntentExtras() {
        fromNotification = getIntent().getBooleanExtra("notification",false);
        if (getIntent().getExtras().getParcelable("user_profile_data") == null)
        {
            if (getIntent().getStringExtra("notification_data") != null)
            {
                JSONObject notificationData =JsonUtils.parseJson(getIntent().getStringExtra("notification_data"));
                if (notificationData != null && notificationData.optString(("action_by")).equals("user"))
                {
                    userProfile=new Gson().fromJson(notificationData.optJSONObject("by").toString(),UserProfile.class);
                }
            }
        }
        else {
            userProfile = getIntent().getExtras().getParcelable("user_profile_data");
        }

        // An existing leave supplies the type, dates and reportee flag itself. It must run after
        // bindViews because bindLeaveNote and scrollView need their views.
        if(getIntent().getStringExtra("leaveDetails") != null)
        {
            hasLeaveDetails = true;
            leaveDetails = JsonUtils.parseJson(getIntent().getStringExtra("leaveDetails"));
            leaveType = leaveDetails.optJSONObject("type");
            isReportee = leaveDetails.optBoolean("is_reportee");
            compensatoryDates = leaveDetails.optJSONArray("compensatory_dates");
            bindLeaveNote();
            scrollView.setVisibility(View.VISIBLE);
        }
        else{
            // For a new request, the type and any preselected dates come as JSON string extras.
            leaveType = JsonUtils.parseJson(getIntent().getStringExtra("leave_type"));
            compensatoryDates =JsonUtils.parseArray(getIntent().getStringExtra("selectedDate"));
        }

        // A notification without leave details triggers an asynchronous fetch, and the screen is
        // filled later by applyLeaveResponse.
        if (getIntent().getStringExtra("leaveDetails") == null && fromNotification) {
            loadLeaveFromNotification();
        }
        // The stored profile is keyed by the current account id, and only an "isManager" value of
        // "1" counts as manager.
        JSONObject me = PrefsHelper.getJsonObject(getApplication(),"userDetails_" + PrefsHelper.getStringValue(getApplication(), "currentAccountId"));
        isManager = me.optString("isManager").equals("1");

    }



    private void loadLeaveFromNotification()
    {
        progressBar.setVisibility(View.VISIBLE);
        fetchLeaveDetails();
    }

    /**
     * Runs when the fetch succeeds, after onCreate has already finished. It repeats the binding
     * steps onCreate did with empty data, and it overwrites isManager from the notification's
     * "action_by".
     */
    private void applyLeaveResponse(JSONObject response)
    {      isManager = JsonUtils.parseJson(getIntent().getStringExtra("notification_data")).optString("action_by").equals("user");
        leaveDetails = response.optJSONObject("result");
        leaveType = leaveDetails.optJSONObject("type");
        compensatoryDates = leaveDetails.optJSONArray("compensatory_dates");
        isReportee = leaveDetails.optBoolean("is_reportee");
        bindLeaveNote();
        bindLeaveType();
        selectDateLabel.setText(R.string.work_dates);
        renderDateList();
        setupListeners();
        // updateActionVisibility hides scrollView when opened from a notification, so scrollView
        // is shown again at the end of this method.
        updateActionVisibility();
        bindStatus();
        scrollView.setVisibility(View.VISIBLE);

    }

    private void bindViews()
    {
        title = findViewById(R.id.title);
        noteLabel = findViewById(R.id.lblNote);
        leaveTypeText = findViewById(R.id.leaveType);
        noteLayout = findViewById(R.id.layout_note);
        statusLayout = findViewById(R.id.layout_status);
        datesList = findViewById(R.id.datesList);
        bottomLayout = findViewById(R.id.bottomLayout);
        dateSelectSection = findViewById(R.id.dateSelectSection);
        noteEdit = findViewById(R.id.note);
        statusText = findViewById(R.id.txt_status);
        rejectButton = findViewById(R.id.reject_btn);
        approveButton = findViewById(R.id.approve_btn);
        dateHeader = findViewById(R.id.dateHeader);
        progressBar = findViewById(R.id.progress);
        scrollView = findViewById(R.id.scrollView);
        selectDateLabel = findViewById(R.id.selectDatelbl);
        durationText = findViewById(R.id.duration);
        durationSection = findViewById(R.id.durationSection);
        profileImgToolbar=findViewById(R.id.profile_img_toolbar);
        profileToolbar=findViewById(R.id.profile_toolbar);
        leaveTypeLabel = findViewById(R.id.leaveTypeLbl);
        addButton = findViewById(R.id.addBtn);
    }

    /**
     * With no applicant profile, the plain toolbar is used with a request title. Otherwise the
     * profile toolbar is used, and the applicant section is bound from the profile converted to
     * JSON with Gson. This must run before initTheme, which wraps toolBar.
     */
    private void setupToolbar()
    {
        if(userProfile ==null) {
            profileImgToolbar.setVisibility(View.GONE);
            toolBar = findViewById(R.id.tool_bar);
            toolBar.setTitle(getString(R.string.request_leave_balance));
        }else{
            profileImgToolbar.setVisibility(View.VISIBLE);
            toolBar = findViewById(R.id.profile_img_toolbar);
            toolBar.setTitle("");
            profileSection = findViewById(R.id.profileSection);
            profileLayout = findViewById(R.id.profileLayout);
            applicantNameText =findViewById(R.id.txtApplicantName);
            applicantNameText.setText(userProfile.getName());
            String response = new Gson().toJson(userProfile, UserProfile.class);
            JSONObject jsonObject = JsonUtils.parseJson(response);
            DialogUtils.bindProfileSection(profileSection, jsonObject);
        }
        setSupportActionBar(toolBar);
    }

    /**
     * Needs at least one date, otherwise it shows a toast and the screen stays open. On success
     * the payload goes to the caller with action "compoff_user", and the screen closes.
     */
    private void submitCompOff() {
        if (compensatoryDates != null && compensatoryDates.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("data", buildCompOffPayload().toString());
            intent.putExtra("action", "compoff_user");
            setResult(RESULT_OK,intent);
            finish();

        } else {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.select_date), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks connectivity, then submits after a 300 ms delay. When offline it only shows a toast.
     */
    private void onSubmitClicked(View view) {

        if (NetworkUtils.isConnected(getApplicationContext())) {
            view.postDelayed(() -> submitCompOff(),300);
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
    }


    private void onCloseClicked(View view) {
        finish();
    }

    private void onRejectClicked(View view)
    {
        submitManagerAction("rejected");
    }

    private void onApproveClicked(View view)
    {
        submitManagerAction("approved");
    }

    /**
     * Responses other than 200 only hide the progress bar. If the server reports failure with a
     * "reason", that text is shown and the screen finishes with RESULT_CANCELED. Any other failure
     * shows a generic error and leaves the screen open. The progress bar is hidden in every case.
     */
    private void handleLeaveResponse(String response, int statusCode) {

        if (statusCode == 200) {
            JSONObject res = JsonUtils.parseJson(response);
            if (res.optBoolean("success")) {
                applyLeaveResponse(res);
            } else {
                if (res.has("reason"))
                {
                    Toast.makeText(getApplicationContext(),res.optString("reason"),Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }

                else
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    private void setupSessionSpinner(final Spinner spinner) {
        final ArrayAdapter<String> s_adapter = new ArrayAdapter<String>(this,
                R.layout.leave_spinner_item, this.sessionOptions);
        s_adapter.setDropDownViewResource(R.layout.leave_spinner_item);
        spinner.setAdapter(s_adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 maps to "First", stored as "first"; the duration is then recomputed.
                setSessionForDate(spinner.getTag().toString(), ApplyCompOffActivity.this.sessionOptions[position].toLowerCase());
                updateDurationText();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.v("", "");
            }
        });
    }

    private void updateLabels() {

        // Managers and existing leaves see the work-dates label instead of the date-selection
        // prompt.
        if (this.isManager || hasLeaveDetails) {
            this.selectDateLabel.setText(R.string.work_dates);
        }
    }

    /**
     * Removes only the first entry with a matching date. JsonUtils.removeItems returns an array
     * that replaces the field.
     */
    private void removeDate(String dateStr)
    {
        if(compensatoryDates== null || compensatoryDates.length() <= 0)
            return;

        for (int i = 0; i < compensatoryDates.length(); i++) {
            JSONObject item = compensatoryDates.optJSONObject(i);
            if (item.optString("date").equals(dateStr))
            {
                List<Integer> indexes = new ArrayList<>();
                indexes.add(i);
                compensatoryDates = JsonUtils.removeItems(indexes, compensatoryDates);
                return;
            }

        }

    }


    /**
     * Posts the manager's decision to the update-leave endpoint. The callback ignores the
     * response, and the call is made while the screen is finishing.
     */
    private void sendLeaveUpdate(JSONObject leaveUpdates) {
        JSONObject requestObject = new JSONObject();
        JsonUtils.put(requestObject,"url", ApiConfig.baseUrl + "leave/update-leave/");
        JsonUtils.put(requestObject,"data", leaveUpdates);
        ApiRequestTask task = new ApiRequestTask(getApplicationContext(), (response, statusCode, tag) -> {
        }, 2, requestObject.optJSONObject("data").optString("_id"), userDetails.optString("accountId"));
        task.execute(requestObject);
    }

    /**
     * Must run after setupToolbar because ToolbarController wraps toolBar, and before
     * renderDateList, which reads typefaces from themeConfig.
     */
    public void initTheme() {
        themeConfig = new ThemeHelper(getApplicationContext());
        toolbarController = new ToolbarController(toolBar, themeConfig);
        setStatusBarColor(themeConfig.getToolbarColor());
        addButton.setColorFilter(themeConfig.getTintColor());
    }

    private void bindLeaveType() {
        if (leaveType != null) {
            leaveTypeText.setText(leaveType.optString("type"));
        }
    }

    /**
     * The date picker opens only for a new request, and approve/reject are wired only when the
     * leave belongs to a reportee.
     */
    private void setupListeners() {

        toolbarController.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_24dp));
        toolbarController.setNavigationOnClick((view) -> onCloseClicked(view));

        if (!hasLeaveDetails && !fromNotification)
            dateSelectSection.setOnClickListener(buildDatePickerListener());

        if (isReportee) {
            rejectButton.setOnClickListener((view) -> onRejectClicked(view));
            approveButton.setOnClickListener((view) -> onApproveClicked(view));
        }

    }


    /**
     * An empty reason hides the note block. Otherwise the reason is shown in a disabled field so
     * it cannot be edited.
     */
    private void bindLeaveNote() {

        if(leaveDetails.optString("leave_reason").equals(""))
        {
            noteLayout.setVisibility(View.GONE);
            return;
        }

        noteEdit.setText(leaveDetails.optString("leave_reason"));
        noteEdit.setEnabled(false);
    }


    /**
     * Marks the local notification record read by its "pk" extra (default -1, cast to int). It
     * then requests the leave by the notification's "_id" along with the user and account ids, and
     * the result goes to handleLeaveResponse.
     */
    private void fetchLeaveDetails()
    {
        long notificationPk = getIntent().getLongExtra("pk", -1);
        AppDatabase.getInstance(getApplicationContext()).markNotificationRead((int) notificationPk);
        String leaveId = JsonUtils.parseJson(getIntent().getStringExtra("notification_data")).optString("_id");

        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject data = new JSONObject();
            jsonObject.put("leave_id", leaveId);
            jsonObject.put(ApiConfig.userIdKey, userDetails.optString("userId"));
            jsonObject.put("accountId", userDetails.optString("accountId"));

            data.put("url", ApiConfig.baseUrl+"leave/get-leave/");
            data.put("data", jsonObject);

            ApiRequestTask task = new ApiRequestTask(getApplicationContext(), (response, code) -> handleLeaveResponse(response, code), 2, userDetails.optString("accountId"));
            task.execute(data);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Unknown statuses leave the text and color unchanged.
     */
    private void setStatusColor(String status)
    {
        switch (status)
        {
            case "pending":
                statusText.setText("pending");
                statusText.setTextColor(getResources().getColor(R.color.pending));
                break;
            case "rejected":
                statusText.setText("rejected");
                statusText.setTextColor(getResources().getColor(R.color.rejected));
                break;
            case "approved":
                statusText.setText("approved");
                statusText.setTextColor(getResources().getColor(R.color.calrono_blue));
                break;
        }
    }

    /**
     * The status row is shown in both branches. With an applicant profile, the raw status text is
     * set again, which also covers statuses setStatusColor does not recognise.
     */
    private void bindStatus()
    {
        if(leaveDetails!=null)
        {
            String status = leaveDetails.optString("status");
            setStatusColor(status);
            if(userProfile == null)
                statusLayout.setVisibility(View.VISIBLE);
            else{
                statusLayout.setVisibility(View.VISIBLE);
                statusText.setText(status);
            }

        }
    }

    /**
     * The local flag comes from the "action_allowed" extra, not the field of the same name.
     * Without leave details, for example before a notification fetch returns, nothing changes.
     */
    private void updateActionVisibility() {
        Boolean fromNotification = getIntent().getBooleanExtra("action_allowed", false);
        if (leaveDetails == null)
            return;
        if (hasLeaveDetails)
            setAddButtonVisible(false);


        // For a reportee's leave, actions show by default. A rejected leave hides both buttons,
        // while an approved one still shows reject.
        if (leaveDetails.optBoolean("is_reportee")) {
            setActionsVisible(true);
            switch (leaveDetails.optString("status")) {
                case "rejected":
                    setActionsVisible(false);
                    approveButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    break;
                case "approved":
                    approveButton.setVisibility(View.GONE);
                    break;
            }
            setAddButtonVisible(false);
        } else
            setActionsVisible(false);

        // Actions are hidden when the leave belongs to the current user.
        if(leaveDetails.optString("user_id").equals(getCurrentUserId()))
            setActionsVisible(false);


        // Opened from a notification, the content is hidden here, and applyLeaveResponse shows it
        // again after binding.
        if (this.fromNotification) {
            scrollView.setVisibility(View.GONE);
            setAddButtonVisible(false);
            return;
        }

        if(fromNotification) {
            setActionsVisible(false);
            this.addButton.setVisibility(View.INVISIBLE);
        }

    }

    private void setActionsVisible(boolean visible)
    {
        if (visible)
            this.bottomLayout.setVisibility(View.VISIBLE);
        else
            this.bottomLayout.setVisibility(View.GONE);
    }


    /**
     * Builds an update with a single leave entry carrying its id, version, new status and an empty
     * reject reason. It is returned to the caller with action "compoff_managerAction".
     */
    private void submitManagerAction(String action)
    {

        JSONArray leaves = new JSONArray();
        JSONObject leave = new JSONObject();
        JSONObject leaveUpdate = new JSONObject();
        JsonUtils.put(leave,"leave_id", leaveDetails.optString("_id"));
        JsonUtils.put(leave,"version", leaveDetails.opt("version").toString());
        JsonUtils.put(leave,"status", action);
        JsonUtils.put(leave,"reject_reason", "");
        leaves.put(leave);
        JsonUtils.put(leaveUpdate,"leaves", leaves);
        JsonUtils.put(leaveUpdate,"leave_id", leaveDetails.optString("_id"));
        JsonUtils.put(leaveUpdate,"user_id", getCurrentUserId());
        JsonUtils.put(leaveUpdate,"accountId", getCurrentAccountId());

        // When opened from a notification, the user and account ids come from userDetails instead,
        // and the update is also sent to the server directly before finishing.
        if(fromNotification)
        {
            JsonUtils.put(leaveUpdate, "user_id", userDetails.optString("userId"));
            JsonUtils.put(leaveUpdate,"accountId", userDetails.optString("accountId"));
        }
        Intent intent = new Intent();
        intent.putExtra("data", leaveUpdate.toString());
        intent.putExtra("action", "compoff_managerAction");
        setResult(RESULT_OK,intent);

        if(fromNotification)
            sendLeaveUpdate(leaveUpdate);

        finish();
    }

    @Override
    public String getAnalyticsScreenName() {
        return ApiConfig.AppConstants.SCREEN_NAME_LEAVE_MANAGEMENT_HOME;
    }

    /**
     * Order matters: views are bound before extras are read (bindLeaveNote uses them), the profile
     * is known before the toolbar is chosen, and the toolbar exists before the theme wraps it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_comp_off);
        bindViews();
        readIntentExtras();
        setupToolbar();
        initTheme();
        updateLabels();
        updateActionVisibility();
        bindLeaveType();
        setupListeners();
        renderDateList();
        bindStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leave_filter, menu);
        toolbarController.setupMenu(menu);
        filterItem = menu.findItem(R.id.leave_filter);
        View actionView = filterItem.getActionView();
        if (actionView != null) {

            if (!fromNotification) {
                ((TextView) actionView.findViewById(R.id.menuItemText)).setText(getString(R.string.submit));
                ((TextView) actionView.findViewById(R.id.menuItemText)).setTextColor(themeConfig.toolbarTextColor);

                this.scrollView.setVisibility(View.VISIBLE);
                actionView.setOnClickListener((view) -> onSubmitClicked(view));
            } else {
                ((TextView) actionView.findViewById(R.id.menuItemText)).setText("");
            }

        }

        if (this.hasLeaveDetails) {
            filterItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == 5 && resultCode ==RESULT_OK && data!=null && data.getStringExtra("dates")!=null) {
            compensatoryDates = JsonUtils.parseArray(data.getStringExtra("dates"));
            renderDateList();
            updateDurationText();
        }
    }

    public void setAddButtonVisible(boolean visible) {
        if (visible) {
            this.addButton.setVisibility(View.VISIBLE);
        } else {
            this.addButton.setVisibility(View.GONE);
        }
    }

}
