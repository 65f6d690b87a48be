/*
 * Shows the details of a single leave request, passed as a JSON string in the "data" argument, and
 * lets its owner cancel or withdraw it. onViewCreated binds the views, reads the arguments and
 * fills in the fields. The cancel button opens a confirm dialog, and confirming calls
 * performCancel. What happens next depends on the host found in onCreate. A
 * LeaveFragmentPreviewActivity receives the request JSON as its result. Any other host gets the
 * request sent through ApiRequestTask, and handleCancelResponse then refreshes or closes the host
 * and reports to the LeaveDataCallback.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.CancelPreviewActivity;
import mobi.calrono.app.leavemanagement.LeaveDataCallback;
import mobi.calrono.app.leavemanagement.LeaveDateUtils;
import mobi.calrono.app.leavemanagement.LeaveUtilsKt;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj;

import org.json.JSONObject;

public class CancelLeaveFragment extends Fragment {

    BaseActivity activity;
    Context context;
    TextView leaveTypeText, durationText, durationDayText, fromDateText, fromSessionText;
    TextView statusText, appliedDateText, toDateText, toSessionText, noteText, rejectText, balanceText;
    RelativeLayout approverNoteLayout;
    View rejectSection, cachedView;
    Button cancelButton;
    /**
     * Set only when the host is a LeaveLandingActivity; handleCancelResponse and onViewCreated use
     * it to choose their behaviour.
     */
    LeaveLandingActivity landingActivity;
    /**
     * Set only when the host is a CancelPreviewActivity; on a successful response it receives the
     * result when there is no landing host.
     */
    CancelPreviewActivity cancelPreviewActivity;
    private View toolbarDivider;
    private boolean isNotification;
    LeaveDataCallback cancelLeave;
    /**
     * Index of this leave in the caller's list, echoed back through cancelLeave; defaults to -1
     * when the argument is absent.
     */
    int position;
    /**
     * Stays null until onViewCreated parses the "data" argument; field binding is skipped while it
     * is null.
     */
    private JSONObject leaveData = null;
    Gson gson;

    private void bindViews(View rootView) {
        leaveTypeText = rootView.findViewById(R.id.txt_leave_type);
        durationText = rootView.findViewById(R.id.txt_duration);
        durationDayText = rootView.findViewById(R.id.txt_duration_day);
        fromDateText = rootView.findViewById(R.id.txt_from_date);
        fromSessionText = rootView.findViewById(R.id.txt_from_session);
        statusText = rootView.findViewById(R.id.txt_status);
        appliedDateText = rootView.findViewById(R.id.txt_applied_date);
        toDateText = rootView.findViewById(R.id.txt_todate);
        toSessionText = rootView.findViewById(R.id.txt_to_session);
        noteText = rootView.findViewById(R.id.txt_note);
        rejectText = rootView.findViewById(R.id.tv_reject);
        balanceText = rootView.findViewById(R.id.txtBalance);
        rejectSection = rootView.findViewById(R.id.rejectSection);

        approverNoteLayout = rootView.findViewById(R.id.approver_note_layout);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        toolbarDivider = rootView.findViewById(R.id.toolbarDivider);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() instanceof LeaveLandingActivity){
            landingActivity = (LeaveLandingActivity) getActivity();
        }
        if(getActivity() instanceof CancelPreviewActivity){
            cancelPreviewActivity = (CancelPreviewActivity) getActivity();
        }
        // Every host must be a BaseActivity, because the user id, account id and application
        // context all come from it.
        activity = (BaseActivity) getActivity();
        context = activity.getApplicationContext();
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once and reused, but onViewCreated still runs on each return, so
        // the views are looked up and filled in again.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.cancel_leave_fragment, container, false);
        }
        return cachedView;
    }

    /**
     * Acts only on status 200; any other status code leaves the screen unchanged. On 200 the host
     * is refreshed, or finished when opened from a notification, or the preview activity is closed
     * with result code 1 and "update_required". This happens before the success flag is checked.
     */
    private void handleCancelResponse(String output, int statusCode, String leaveId) {
        JsonUtils.putString(new JSONObject(), "leave_id", leaveId);
        JSONObject object = JsonUtils.parseObject(output);
        if (statusCode == 200) {
            JSONObject dataObject = object.optJSONObject("result");
            if (landingActivity != null) {
                landingActivity.refreshUserLeave();
                if (isNotification) {
                    landingActivity.finish();
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("update_required", true);
                cancelPreviewActivity.setResult(1, intent);
                cancelPreviewActivity.finish();
            }

            // The callback and the card counts are updated only when the body says success;
            // otherwise any non-empty "error" text is shown as a toast.
            if (object.optBoolean("success")) {

                if (cancelLeave != null)
                    cancelLeave.onResult(position, dataObject);

                // Parses the nested "leave_type" object of the result into a LeaveBalanceObj,
                // which is used to adjust the landing activity's counts.
                LeaveBalanceObj leaveBalanceObj = gson.fromJson(dataObject.optJSONObject("leave_type").toString(), LeaveBalanceObj.class);
                if (landingActivity != null) {
                    // A result status of "approved-canceled" adds 1 to the "My Request" card, and
                    // any other status, such as "canceled", subtracts 1.
                    if (dataObject.optString("status").equals("approved-canceled")) {
                        landingActivity.updateCardCounts(leaveBalanceObj, "My Request", 1);
                    } else
                        landingActivity.updateCardCounts(leaveBalanceObj, "My Request", -1);
                }

            } else if (!object.optString("error").isEmpty()) {
                Toast.makeText(context.getApplicationContext(), object.optString("error"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void performCancel(View rootView) {
        // Stops here when offline, so no request is built and the dialog is left as it is.
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
            return;
        }
        // Inside a LeaveFragmentPreviewActivity no network call is made here; the built request
        // JSON goes back as the "data" extra with RESULT_OK.
        if (getActivity() instanceof LeaveFragmentPreviewActivity) {
            LeaveFragmentPreviewActivity activity = (LeaveFragmentPreviewActivity) getActivity();

            Intent intent = new Intent();
            intent.putExtra("data", buildCancelRequest().toString());
            DialogUtils.dialog.hide();
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            // The fragment is popped before the request is sent, and the response arrives later
            // through the callback lambda.
            popBackStack();
            ApiRequestTask apiRequestTask = new ApiRequestTask(context, (output, statusCode, leaveId) -> {
                handleCancelResponse(output, statusCode, leaveId);
            }, 2, leaveData.optString("_id"), activity.getAccountId());
            apiRequestTask.execute(buildCancelRequest());
            DialogUtils.dialog.hide();
        }
    }

    private void showCancelConfirm(View rootView) {
        // The dialog text follows the leave status through getCancelMessage, and its confirm
        // action leads to performCancel.
        DialogUtils.showConfirmDialog(activity, getCancelMessage(leaveData.optString("status")), R.drawable.alert_vector, getResources().getColor(R.color.calrono_title), view -> performCancel(view), getString(R.string.no), getString(R.string.yes));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before setupListeners, because the listener is attached to
        // cancelButton.
        bindViews(view);
        setupListeners();
        if (landingActivity != null) {
            toolbarDivider.setVisibility(View.GONE);
        }

        // Requires arguments containing "data"; "is_notification" and "position" are optional and
        // default to false and -1.
        leaveData = JsonUtils.parseObject(getArguments().getString("data"));
        isNotification = getArguments().getBoolean("is_notification");
        position = getArguments().getInt("position", -1);
        if (leaveData != null) {
            bindLeaveData();
        }
    }

    /**
     * Hides the button for "canceled", "rejected" and "approved-canceled", but the return value
     * reflects only ownership. For example, the owner's canceled leave returns true with the
     * button hidden, while another user's leave returns false and also hides it.
     */
    private boolean canCancelLeave() {
        String status = leaveData.optString("status");
        if (status.equals("canceled") || status.equals("rejected") || status.equals("approved-canceled")) {
            cancelButton.setVisibility(View.GONE);
        }
        if (activity.getUserId().equals(leaveData.optString("user_id"))) {
            return true;
        } else {
            cancelButton.setVisibility(View.GONE);
            return false;
        }
    }

    private void setupListeners() {
        cancelButton.setOnClickListener(view -> showCancelConfirm(view));
    }

    /**
     * "pending" and "approved-canceled" show the cancel label, and "approved" shows the withdraw
     * label. Any other status keeps the text from the layout.
     */
    private void setCancelButtonText(String status) {

        switch (status) {
            case "approved-canceled":
            case "pending":
                cancelButton.setText(getString(R.string.cancel));
                break;
            case "approved":
                cancelButton.setText(getString(R.string.withdraw));
                break;
        }
    }

    /**
     * Pops the stack only when the fragment is still attached to a fragment manager.
     */
    private void popBackStack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Uses the same status mapping as setCancelButtonText; any status outside the three listed
     * gives null.
     */
    private String getCancelMessage(String status) {
        String message = null;
        switch (status) {
            case "approved-canceled":
            case "pending":
                message = getString(R.string.cancel_leave_msg);
                break;
            case "approved":
                message = getString(R.string.withdraw_leave_msg);
                break;
        }
        return message;
    }

    void bindLeaveData() {
        leaveTypeText.setText(leaveData.optJSONObject("type").optString("type"));
        // Parses "duration" from its string form, so a missing or non-numeric value makes
        // Double.valueOf throw NumberFormatException.
        double duration = Double.valueOf(leaveData.optString("duration"));

        durationText.setText(LeaveUtilsKt.formatDecimal(duration));

        String appliedDate = leaveData.optString("last_updated_on");
        // The applied date is read from "last_updated_on" in dd-MM-yyyy HH:mm:ss form.
        Date applied = JsonUtils.parseDate(appliedDate, "dd-MM-yyyy HH:mm:ss");
        appliedDateText.setText(DateFormatter.format(applied));

        String status = leaveData.optString("status");
        // canCancelLeave runs first, because it may hide the button; the text is set only for the
        // leave's owner.
        if (canCancelLeave()) {
            setCancelButtonText(status);
        }
        updateStatus(status);
        // Only durations strictly above 1 use the plural, so 1.5 shows "days" while 1 and 0.5 show
        // "day".
        if (leaveData.optDouble("duration") > 1) {
            durationDayText.setText(R.string.days);
        } else {
            durationDayText.setText(R.string.day);
        }

        String fromDateString = leaveData.optJSONObject("applied_from").optString("date");
        // The date string is normalized before it is parsed as dd-MM-yyyy and shown as a weekday
        // and short date.
        fromDateString = LeaveDateUtils.normalizeDate(fromDateString);
        Date fromDate = JsonUtils.parseDate(fromDateString, "dd-MM-yyyy");
        fromDateText.setText(JsonUtils.formatDate(fromDate, "EEE, dd MMM yy"));
        // The "half" code of the start date is turned into a session label through
        // getHalfDayLabel.
        fromSessionText.setText(getHalfDayLabel(leaveData.optJSONObject("applied_from").optString("half")));

        String toDateString = leaveData.optJSONObject("applied_to").optString("date");
        toDateString = LeaveDateUtils.normalizeDate(toDateString);
        Date toDate = JsonUtils.parseDate(toDateString, "dd-MM-yyyy");
        toDateText.setText(JsonUtils.formatDate(toDate, "EEE, dd MMM yy"));
        toSessionText.setText(getHalfDayLabel(leaveData.optJSONObject("applied_to").optString("half")));

        // A reason made only of whitespace counts as empty, so it hides the note layout.
        if (!leaveData.optString("leave_reason").trim().equals("")) {
            noteText.setText(leaveData.optString("leave_reason"));
            approverNoteLayout.setVisibility(View.VISIBLE);
        } else {
            approverNoteLayout.setVisibility(View.GONE);
        }

        // The reject section is hidden only when the reason is empty; otherwise its text is set
        // and the layout's own visibility is kept.
        String rejectReason = leaveData.optString("reject_reason");
        if (rejectReason.equals("")) {
            rejectSection.setVisibility(View.GONE);
        } else {
            rejectText.setText(rejectReason);
        }
    }


    /**
     * The listener is called with position and the response's "result" object after a successful
     * cancel.
     */
    public void setListener(LeaveDataCallback listener) {
        this.cancelLeave = listener;
    }

    /**
     * The label comes from DialogUtils first. "withdrawal" and "approved-canceled" then replace it
     * with the withdrawal string and share one colour.
     */
    public void updateStatus(String status) {
        statusText.setText(DialogUtils.getStatusLabel(status));
        switch (status) {
            case "approved":
                statusText.setTextColor(getResources().getColor(R.color.approved));
                break;
            case "pending":
                statusText.setTextColor(getResources().getColor(R.color.pending));
                break;
            case "rejected":
                statusText.setTextColor(getResources().getColor(R.color.rejected));
                break;
            case "withdrawal":
            case "approved-canceled":
                statusText.setTextColor(getResources().getColor(R.color.approved_canceled));
                statusText.setText(R.string.withdrawal);
                break;
            case "canceled":
                statusText.setTextColor(getResources().getColor(R.color.cancelled));
                break;
        }
    }

    /**
     * Wraps the target URL and the payload in one object. The payload carries the leave id, its
     * "version" (0 when absent), the current user and account, and the current time in dd-MM-yyyy
     * HH:mm:ss form. Returns null if building the JSON throws.
     */
    public JSONObject buildCancelRequest() {
        try {
            String updated_on = JsonUtils.formatDate(Calendar.getInstance().getTime(), "dd-MM-yyyy HH:mm:ss");
            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("leave_id", leaveData.optString("_id"));
            data.put("version", leaveData.optInt("version"));
            data.put("user_id", activity.getUserId());
            data.put("accountId", activity.getAccountId());
            data.put("date", updated_on);
            request.put("url", ApiConfig.baseUrl + "leave/cancel-leave/");
            request.put("data", data);
            return request;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps "first", "second" and "full" to their session labels; any other value returns null.
     */
    public String getHalfDayLabel(String date) {
        if (date.equals("first")) {
            return getString(R.string.first_half);
        } else if (date.equals("second")) {
            return getString(R.string.second_half);
        } else if (date.equals("full")) {
            return getString(R.string.full_day);
        }
        return null;
    }
}
