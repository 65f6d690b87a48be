/*
 * Drives the apply-leave form inside ApplyLeaveActivity. The user picks a leave type through
 * UserLeaveBalance, then a FROM date and session, then a TO date and session. Each choice is
 * written into the activity, which holds the leave data, booked dates and half-day markers. Date
 * picks are checked against booked dates before a session picker opens. The picker results arrive
 * in onActivityResult under request codes 3 (FROM) and 4 (TO), where the display and duration are
 * refreshed. Submitting checks the network, then validateForm, then returns the activity's leave
 * data as a string result before finishing.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Date;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity;
import mobi.calrono.app.leavemanagement.LeaveUtils;
import mobi.calrono.app.leavemanagement.UserLeaveBalance;

import org.json.JSONObject;

/**
 * Keeps local Date copies of the chosen range, while the activity holds the dd-MM-yyyy strings
 * that validation and submission read.
 */
public class ApplyLeaveFragment extends Fragment {
    /**
     * Set when a picked TO date passes the picker checks, or copied from fromDate when a FROM
     * session arrives before any TO; read back when a session result is handled.
     */
    Date toDate;
    /**
     * Set by selectFromDate before the FROM session picker opens; setFromDateDisplay and
     * setToDateDisplay both format this value.
     */
    Date fromDate;
    /**
     * Loaded from preferences; when no range is stored, both stay null and isWithinBusinessYear
     * rejects every submission.
     */
    Date businessYearStart;
    Date businessYearEnd;

    CaldroidFragment calendar;
    ApplyLeaveActivity activity;
    View rootView;
    RelativeLayout absenceTypeLayout;
    RelativeLayout fromDateLayout;
    RelativeLayout toDateLayout;
    TextView fromDateHeadText;
    TextView leaveTypeText;
    TextView fromSessionText;
    TextView toSessionText;
    TextView durationText;
    TextView fromDateText;
    TextView toDateText;
    Button submitButton;
    Button cancelButton;
    EditText noteEditText;
    ImageView resetButton;
    ImageView fromClearButton;
    ImageView noteClearButton;

    /**
     * Set in onCreateView from the leaves module setting apply_note_required; when true, an empty
     * note blocks submission.
     */
    Boolean noteRequired = false;


    /**
     * Checks run in a fixed order and stop at the first failure, so at most one toast shows:
     * business year, leave type, FROM date, note, date order, then the activity's balance check,
     * whose result is returned.
     */
    private boolean validateForm() {
        if (!isWithinBusinessYear()) {
            return false;
        }

        if (activity.getLeaveTypeObject() == null || activity.getLeaveTypeObject().length() == 0) {
            Toast.makeText(activity, R.string.set_leave_type, Toast.LENGTH_SHORT).show();
            return false;
        }
        // An empty FROM string means no date has been chosen yet.
        if (activity.getAppliedFromDate().equals("")) {
            Toast.makeText(activity, R.string.set_from_to_date, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (noteRequired && noteEditText.getText().toString().equals("")) {
            Toast.makeText(activity, R.string.leave_reason_required, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFromBeforeTo()) {
            return false;
        }
        return activity.validateBalance();
    }

    /**
     * Compares the stored dd-MM-yyyy strings as dates; equal days pass, so a single-day leave is
     * accepted.
     */
    private boolean isFromBeforeTo() {
        Date fromDate = JsonUtils.parseDate(activity.getAppliedFromDate(), "dd-MM-yyyy");
        Date toDate = JsonUtils.parseDate(activity.getAppliedToDate(), "dd-MM-yyyy");
        if (fromDate.after(toDate)) {
            Toast.makeText(activity, R.string.from_date_should_be_before_to_date, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The network check comes before validation, so offline users see only the connection toast.
     * On success the note is stored first so that it is part of getLeaveData, which is returned as
     * a string extra named data with RESULT_OK.
     */
    private void submitLeave() {
        if (!NetworkUtils.isConnected(activity.getApplicationContext())) {
            Toast.makeText(activity, getString(R.string.please_check_your_internet_connection), Toast.LENGTH_SHORT).show();
        } else {

            if (validateForm()) {
                activity.setLeaveReason(noteEditText.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("data", activity.getLeaveData().toString());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    }


    /**
     * Clears both dates and the duration in the activity and on screen, shows 0 as the duration
     * and hides the FROM clear button; the leave type and the note are kept.
     */
    private void resetForm() {
        activity.removeAppliedDates();
        activity.removeDuration();
        fromDateText.setText("");
        toDateText.setText("");
        fromSessionText.setText("");
        toSessionText.setText("");
        durationText.setText("0");
        setFromClearButtonVisible(false);
    }


    // Builds the date/session body and returns the duration text computed from it
    private String buildRequestBody() {
        JSONObject body = new JSONObject();
        // ✅ Dates (dd-MM-yyyy)
        String appliedFromDate = activity.getAppliedFromDate();
        String appliedToDate = activity.getAppliedToDate();

        // Returns an empty string when either end is missing, so the duration view is blanked
        // rather than computed from half a range.
        if (appliedFromDate.isEmpty() || appliedToDate.isEmpty()) {
            return "";
        }

        JsonUtils.putString(body, "from-date", appliedFromDate);
        JsonUtils.putString(body, "to-date", appliedToDate);

        // ✅ Session fields (FIRSTHALF / SECONDHALF / FULLDAY)
        String fromSession = toApiSession(activity.getAppliedFromHalf());
        String toSession = toApiSession(activity.getAppliedToHalf());

        JsonUtils.putString(body, "from-session", fromSession);
        JsonUtils.putString(body, "to-session", toSession);

        // For example, halves first and full produce from-session FIRSTHALF and to-session FULLDAY
        // in the body that LeaveUtils.getDuration reads; an unknown half becomes an empty string.
        return LeaveUtils.getDuration(body, activity);
    }

    private String toApiSession(String session) {
        switch (session) {
            case "first":
                return "FIRSTHALF";
            case "second":
                return "SECONDHALF";
            case "full":
                return "FULLDAY";
            default:
                return "";
        }
    }

    /**
     * Reverse direction of toApiSession: it turns the API session names returned by the session
     * picker into localized labels, and any other value shows as blank.
     */
    private String toDisplaySession(String session) {
        switch (session) {
            case "SECONDHALF":
                return getContext().getString(R.string.second_half);
            case "FIRSTHALF":
                return getContext().getString(R.string.first_half);
            case "FULLDAY":
                return getContext().getString(R.string.full_day);

            default:
                return "";
        }
    }

    /**
     * Stores FROM in the activity as dd-MM-yyyy, the format every parse in this class expects, and
     * shows it in the longer EEE, dd MMM yy form.
     */
    private void setFromDateDisplay(String sessionType) {
        activity.setAppliedFromDate(JsonUtils.formatDate(fromDate, "dd-MM-yyyy"));
        fromDateText.setText(JsonUtils.formatDate(fromDate, "EEE, dd MMM yy"));
        activity.setHalfSession("applied_from", sessionType);
        fromSessionText.setText(toDisplaySession(sessionType));
    }

    /**
     * Writes the current FROM date as the TO date with the given session, so both ends sit on the
     * same day; the FROM session handler uses it when a range collapses to one day or no TO exists
     * yet.
     */
    private void setToDateDisplay(String sessionType) {
        toDateText.setText(JsonUtils.formatDate(fromDate, "EEE, dd MMM yy"));
        activity.setAppliedToDate(JsonUtils.formatDate(fromDate, "dd-MM-yyyy"));
        activity.setHalfSession("applied_to", sessionType);
        toSessionText.setText(toDisplaySession(sessionType));
    }


    /**
     * The range is stored per account under leaves_date_range_ plus the account id, with from and
     * to in dd-MM-yyyy; if it is absent, the fields keep their previous values.
     */
    private void loadBusinessYearRange() {
        JSONObject rangeObj = PrefsHelper.getJson(getContext(), "leaves_date_range_" + activity.accountInfo.optString("accountId"));
        if (rangeObj != null) {

            businessYearStart = JsonUtils.parseDate(rangeObj.optString("from"), "dd-MM-yyyy");
            businessYearEnd = JsonUtils.parseDate(rangeObj.optString("to"), "dd-MM-yyyy");
        }

    }

    /**
     * Both ends must lie inside the stored business year, and the first and last day count as
     * inside because before and after are strict. For example, a TO one day past the stored end
     * gets the beyond-business-year toast.
     */
    private boolean isWithinBusinessYear() {

        // Ensure business year dates are loaded
        if (businessYearStart == null || businessYearEnd == null) {
            Toast.makeText(getContext(), R.string.invalid_leave_profile, Toast.LENGTH_LONG).show();
            return false;
        }

        Date from = null;
        Date to = null;

        // Safely parse from date
        if (!activity.getAppliedFromDate().isEmpty()) {
            from = JsonUtils.parseDate(activity.getAppliedFromDate(), "dd-MM-yyyy");
        }

        // Safely parse to date
        if (!activity.getAppliedToDate().isEmpty()) {
            to = JsonUtils.parseDate(activity.getAppliedToDate(), "dd-MM-yyyy");
        }

        // FROM or TO missing → invalid
        if (from == null || to == null) {

            // A missing end returns false without a toast of its own.
            return false;
        }

        // FROM outside the business year → invalid
        if (from.before(businessYearStart) || from.after(businessYearEnd)) {
            Toast.makeText(getContext(), R.string.dates_are_beyond_business_year, Toast.LENGTH_LONG).show();
            return false;
        }

        // TO beyond business year end OR TO before business year start → invalid
        if (to.after(businessYearEnd) || to.before(businessYearStart)) {
            Toast.makeText(getContext(), R.string.dates_are_beyond_business_year, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused when the fragment's view is re-created,
        // so binding, listener setup and settings loading run once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_apply_leave, container, false);
            setHasOptionsMenu(true);
            // The cast ties the fragment to ApplyLeaveActivity, whose fields and helpers are used
            // throughout.
            activity = (ApplyLeaveActivity) getActivity();

            bindViews(rootView);
            calendar = new CaldroidFragment();
            calendar.setArguments(new Bundle()); calendar.getArguments().putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            // Must run after activity is assigned, because the preference key uses the activity's
            // account id.
            loadBusinessYearRange();
            setupListeners();
            // Leave module settings are read per account; a missing settings object or key leaves
            // noteRequired false.
            JSONObject tpPref = AppDatabase.getInstance(activity.getApplicationContext()).getModuleSettings("leaves", activity.getApplicationContext(), activity.getAccountId());
            if (tpPref != null && tpPref.has("apply_note_required")) {
                noteRequired = tpPref.optBoolean("apply_note_required");
            }

        }
        return rootView;
    }

    private void setupListeners() {
        setupAbsenceTypeListener();
        setupFromDateListener();
        setupToDateListener();
        setupClearFromButton();
        setupResetButton();
        setupNoteClearButton();
        setupSubmitListener();
        setupCancelButton();
        setupNoteWatcher();
    }

    /**
     * A TO date can only be picked after a FROM date; the short delay lets the click finish before
     * the picker opens.
     */
    private void onToDateClick(View v) {
        if (activity.getAppliedFromDate().equals("")) {
            Toast.makeText(activity, R.string.please_select_from_date_first, Toast.LENGTH_SHORT).show();
        } else if (activity.getAppliedFromHalf().equals("first")) {

        } else {
            v.postDelayed(() -> showToDatePicker(), 50);
        }
    }

    private void setupToDateListener() {
        toDateLayout.setOnClickListener(this::onToDateClick);
    }

    private void setupCancelButton() {
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    private void setupSubmitListener() {
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void setupNoteClearButton() {
        noteClearButton.setOnClickListener(this::onNoteClearClick);
    }

    private void onNoteClearClick(View v) {
        noteEditText.setText("");
    }

    private void onCancelClick(View v) {
        activity.exitWithConfirm();
    }

    /**
     * Submission runs after a 100 ms delay rather than inside the click callback.
     */
    private void onSubmitClick(View v) {
        v.postDelayed(() -> submitLeave(), 100);
    }

    private void setupResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * For optional leave, set the visibility of the toDateLayout to visible
                 * and set the fromDateHeadingText to default ("FROM")
                 */
                if (activity.getLeaveTypeObject().optString("sub_type").equals("optional")) {
                    toDateLayout.setVisibility(View.VISIBLE);
                    fromDateHeadText.setText(R.string.from);
                }
                // Only the leave type is cleared; dates and sessions chosen earlier remain.
                activity.removeLeaveType();
                leaveTypeText.setText("");
                setResetButtonVisible(false);
            }
        });
    }


    private void setupClearFromButton() {
        fromClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });
    }

    private void setupFromDateListener() {
        fromDateLayout.setOnClickListener(this::onFromDateClick);
    }

    private void onFromDateClick(View v) {
        v.postDelayed(() -> showFromDatePicker(), 50);
    }

    /**
     * Optional leave types use the activity's optional-leave chooser, which resets the form before
     * taking the new date. Other types use the calendar picker, with true marking it as the FROM
     * pick.
     */
    private void showFromDatePicker() {
        if (activity.getLeaveTypeObject() != null && activity.getLeaveTypeObject().optString("sub_type").equals("optional")) {
            activity.showOptionalLeave(new OptionalLeaveSelectFragment.DateSelectListener() {
                @Override
                public void onDateSelected(Date date) {
                    resetForm();
                    selectFromDate(date);
                }
            });
        } else {
            activity.showDatePicker(new CaldroidListener() {
                @Override
                public void onSelectDate(Date date, View view) {
                    selectFromDate(date);
                }
            }, true);
        }
    }

    /**
     * Returns session type for a given date if it is half-day.
     * Returns null if date is not half-day.
     */
    private String getHalfDaySession(Date date) {
        // Half-days are recognised by the drawable the activity set for the date. The lookup uses
        // Date equality, so the key must match to the millisecond, unlike isDateBooked, which
        // compares formatted day strings.
        if (activity.dateDrawables.containsKey(date)) {
            int drawableRes = activity.dateDrawables.get(date);
            if (drawableRes == R.drawable.firsthalf_vector) {
                return "first";
            } else if (drawableRes == R.drawable.secondhalf_vector) {
                return "second";
            }
        }
        return null; // not a half-day
    }


    /**
     * A booked date is refused unless it carries a half-day marker, in which case its session is
     * passed to the picker. When a TO date already exists, any booked date strictly between the
     * new FROM and that TO also refuses the pick. Otherwise fromDate is kept and the session
     * picker opens with request code 3.
     */
    private void selectFromDate(Date date) {
        String sessionType = getHalfDaySession(date);

        if (isDateBooked(date) && sessionType == null) {
            Toast.makeText(activity.getApplicationContext(),
                    getString(R.string.already_applied_leave_selectedDate),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!activity.getAppliedToDate().equals("")) {
            if (hasLeaveBetween(date, JsonUtils.parseDate(activity.getAppliedToDate(), "dd-MM-yyyy"))) {
                Toast.makeText(activity, R.string.already_applied_leave,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        fromDate = date;
        activity.showSessionPicker(ApplyLeaveFragment.this, 3, true,
                false, sessionType, date);
    }

    /**
     * A picked TO date is checked in order: LeaveUtils.isValidRange against fromDate, then the
     * booked-date rules, then booked leave strictly inside the range. A date that passes is stored
     * in toDate, and the session picker opens with code 4, told whether TO equals the FROM Date.
     */
    private void showToDatePicker() {
        activity.showDatePicker(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                if (!LeaveUtils.isValidRange(fromDate, date)) {
                    Toast.makeText(activity, R.string.to_date_is_less_than_from, Toast.LENGTH_SHORT).show();
                    return;
                }
                String sessionType = getHalfDaySession(date);
                if (isDateBooked(date)) {
                    // Allow only if it's a different date and half-day session
                    if (!activity.getAppliedFromDate().equals("")) {
                        String fromDateStr = activity.getAppliedFromDate();
                        Date fromDate = JsonUtils.parseDate(fromDateStr, "dd-MM-yyyy");
                        if (hasLeaveBetween(fromDate, date)) {
                            Toast.makeText(activity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Comparing dd-MM-yyyy strings decides whether TO falls on the FROM day,
                        // whatever the time parts.
                        boolean isDifferentDay = !fromDateStr.equals(JsonUtils.formatDate(date, "dd-MM-yyyy"));
                        String fromSession = getHalfDaySession(date);
                        if (isDifferentDay && fromSession == null) {
                            Toast.makeText(activity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (fromSession != null && fromSession.equals("first")) {
                            if (isDifferentDay) {
                                Toast.makeText(activity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    sessionType = getHalfDaySession(date);
                    if (sessionType == null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (!activity.getAppliedFromDate().equals("")) {
                    String fromDateStr = activity.getAppliedFromDate();
                    Date fromDate = JsonUtils.parseDate(fromDateStr, "dd-MM-yyyy");
                    if (hasLeaveBetween(fromDate, date)) {
                        Toast.makeText(activity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }


                toDate = date;
                // All good → open session picker for TO
                activity.showSessionPicker(ApplyLeaveFragment.this, 4, false, fromDate.equals(date), sessionType, toDate);
            }
        }, false);
    }


    /**
     * Matches by dd-MM-yyyy string, so the time part of the Date does not matter.
     */
    private boolean isDateBooked(Date date) {
        String dateStr = JsonUtils.formatDate(date, "dd-MM-yyyy");
        return activity.bookedDates.contains(dateStr);
    }

    /**
     * Both bounds are exclusive. With FROM on the 10th and TO on the 15th, a booking on the 12th
     * is found, while bookings on the 10th or 15th are not; the endpoints are left to the
     * isDateBooked checks.
     */
    private boolean hasLeaveBetween(Date from, Date to) {
        // Check if any booked date lies between from and to
        for (int i = 0; i < activity.bookedDates.size(); i++) {
            String bookedDateStr = activity.bookedDates.get(i);
            Date bookedDate = JsonUtils.parseDate(bookedDateStr, "dd-MM-yyyy");
            if (from.before(bookedDate) && to.after(bookedDate)) {
                return true; // Leave overlaps inside range
            }
        }
        return false;
    }

    // Handles the leave type selection and the FROM / TO session picker results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The toolbar title is reset on every result, including cancelled ones.
        activity.getToolbarController().setTitle(getString(R.string.apply_leave));
        if (requestCode == ApplyLeaveActivity.requestCode) {
            // The leave balance screen reports a chosen type with result code 1 and passes the
            // type as a JSON string in selected_leave_type.
            if (resultCode == 1) {
                JSONObject leaveType = JsonUtils.toJsonObject(data.getStringExtra("selected_leave_type"));
                // Save leave type
                if (activity.getLeaveTypeObject() != null && activity.getLeaveTypeObject().optString("type").equals(leaveType.optString("type"))) {
                    // Picking the type already set returns here, leaving the form and the reset
                    // button untouched.
                    return;
                }
                activity.setLeaveType(leaveType);
                leaveTypeText.setText(leaveType.optString("type"));
                if (leaveType.optString("sub_type").equals("optional")) {
                    /**
                     * If the leave type is Optional Leave then
                     * Set the visibility of TO date layout to gone
                     * Set the heading of FROM to "Select Date"
                     * Reset the form
                     */
                    toDateLayout.setVisibility(View.GONE);
                    // Optional leave uses a single date, so the TO row is hidden and the form is
                    // cleared to drop any earlier range.
                    fromDateHeadText.setText("Select Date");
                    resetForm();
                } else {
                    /**
                     * If the leave type is not optional then
                     * Set the heading of FROM to "FROM" (default)
                     * Set the visibility of TO layout to visible
                     * validate balance
                     */
                    fromDateHeadText.setText(R.string.from);
                    toDateLayout.setVisibility(View.VISIBLE);
                    // For other types, the balance is checked again against the dates already set.
                    activity.validateBalance();
                }
                setResetButtonVisible(true);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {

                // Session names arrive in API form, for example FIRSTHALF.
                String sessionType = data.getStringExtra("sessionType");
                // --------------- CASE: No TO date chosen yet, it starts at the FROM date
                if (toDate == null) {
                    toDate = fromDate;
                }
                // --------------- CASE: TO date already chosen, read it from the activity
                else
                    toDate = JsonUtils.parseDate(activity.getAppliedToDate(), "dd-MM-yyyy");
                if (fromDate != null && toDate != null) {
                    // A range the helper rejects, a FIRSTHALF session or a single day collapses
                    // the leave onto the FROM day. Both ends get the chosen session, the duration
                    // is recomputed, and the handler returns before the balance check.
                    boolean isValidDateRange = LeaveUtils.isValidRange(fromDate, toDate);
                    if (!isValidDateRange || sessionType.equals("FIRSTHALF") || fromDate.equals(toDate)) {
                        setFromDateDisplay(sessionType);
                        setToDateDisplay(sessionType);
                        setFromClearButtonVisible(true);
                        durationText.setText(buildRequestBody());
                        return;
                    }
                    // In a multi-day range, a TO previously set to the second half becomes a full
                    // day.
                    if (isValidDateRange && activity.getAppliedToHalf().equals("second")) {
                        activity.setHalfSession("applied_to", "full");
                        toSessionText.setText(R.string.full_day);
                    }


                    // The TO date is re-read from the activity; if the new FROM now falls after
                    // it, both ends are moved onto the FROM day.
                    String toDateStr = activity.getAppliedToDate();
                    Date toDate = null;
                    if (!toDateStr.isEmpty()) {
                        toDate = JsonUtils.parseDate(toDateStr, "dd-MM-yyyy");
                    }
                    if(toDate!=null&&fromDate.after(toDate)){
                        setFromDateDisplay(sessionType);
                        setToDateDisplay(sessionType);
                    }
                }
                setFromDateDisplay(sessionType);
                setFromClearButtonVisible(true);

                // With no TO stored yet, TO is set to the FROM day so the range is never
                // half-filled.
                if (!activity.hasAppliedTo()) {
                    setToDateDisplay(sessionType);
                    setFromClearButtonVisible(true);
                }
                // Duration and balance are refreshed once both ends are final.
                durationText.setText(buildRequestBody());
                activity.validateBalance();
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                String sessionType = data.getStringExtra("sessionType");
                // The range is re-checked against the current FROM before anything is stored; if
                // rejected, the stored TO stays as it was.
                if (this.fromDate != null && toDate != null) {
                    if (!LeaveUtils.isValidRange(this.fromDate, toDate)) {
                        Toast.makeText(activity, R.string.to_date_is_less_than_from, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // TO is stored in dd-MM-yyyy for validation and in the longer form for display;
                // FROM is not touched here.
                activity.setAppliedToDate(JsonUtils.formatDate(toDate, "dd-MM-yyyy"));
                toDateText.setText(JsonUtils.formatDate(toDate, "EEE, dd MMM yy"));
                activity.setHalfSession("applied_to", sessionType);
                toSessionText.setText(toDisplaySession(sessionType));
                setFromClearButtonVisible(true);
                durationText.setText(buildRequestBody());
                activity.validateBalance();
            }
        }
    }


    /**
     * These lookups must run before the listener setup, because every listener uses these fields.
     */
    public void bindViews(View view) {
        fromDateHeadText = view.findViewById(R.id.txtFromdateHead);
        absenceTypeLayout = view.findViewById(R.id.absenceTypeLayout);
        fromDateLayout = view.findViewById(R.id.dateFromRL);
        toDateLayout = view.findViewById(R.id.dateToRL);
        leaveTypeText = view.findViewById(R.id.txt_leaveType);
        fromDateText = view.findViewById(R.id.txt_from_date);
        toDateText = view.findViewById(R.id.txt_todate);
        durationText = view.findViewById(R.id.txt_duration);
        fromSessionText = view.findViewById(R.id.txt_from_session);
        toSessionText = view.findViewById(R.id.txt_to_session);
        noteEditText = view.findViewById(R.id.note);
        resetButton = view.findViewById(R.id.imageView2);
        fromClearButton = view.findViewById(R.id.fromClearButtom);
        noteClearButton = view.findViewById(R.id.noteClearBtn);
        submitButton = view.findViewById(R.id.btn_Submit);
        cancelButton = view.findViewById(R.id.btn_cancel);
    }

    /**
     * Passes the activity's own data extra on as balance, along with the shortcut flag, and
     * expects the chosen type back under ApplyLeaveActivity.requestCode.
     */
    public void openLeaveBalance() {
        Intent intent = new Intent(getContext(), UserLeaveBalance.class);
        intent.putExtra("balance", activity.getIntent().getStringExtra("data"));
        intent.putExtra("apply_leave_shortcut", activity.getIntent().getBooleanExtra("apply_leave_shortcut", false));
        startActivityForResult(intent, ApplyLeaveActivity.requestCode);
        activity.overridePendingTransition(R.anim.apply_forward_animation_activity1, R.anim.apply_forward_animation_activity2);
    }

    private void setupAbsenceTypeListener() {
        absenceTypeLayout.setOnClickListener(this::onLeaveTypeClick);
    }

    private void onLeaveTypeClick(View v) {
        openLeaveBalance();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift.
     */
    public void setFromClearButtonVisible(boolean visible) {
        if (visible)
            fromClearButton.setVisibility(View.VISIBLE);
        else
            fromClearButton.setVisibility(View.INVISIBLE);
    }

    public void setResetButtonVisible(boolean visible) {
        if (visible)
            resetButton.setVisibility(View.VISIBLE);
        else
            resetButton.setVisibility(View.INVISIBLE);
    }

    public void setNoteClearButtonVisible(boolean visible) {
        if (visible)
            noteClearButton.setVisibility(View.VISIBLE);
        else
            noteClearButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The note clear button follows the note's length: it is hidden when the text becomes empty
     * and shown again once text appears.
     */
    private void setupNoteWatcher() {
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    setNoteClearButtonVisible(false);
                } else if (s.length() > 0) {
                    if (noteClearButton.getVisibility() == View.INVISIBLE)
                        setNoteClearButtonVisible(true);
                }
            }
        });
    }


    /**
     * Retitles the menu item with id title to the apply leave string; the item is looked up in the
     * menu passed in.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.title).setTitle(R.string.apply_leave);
        super.onCreateOptionsMenu(menu, inflater);

    }
}
