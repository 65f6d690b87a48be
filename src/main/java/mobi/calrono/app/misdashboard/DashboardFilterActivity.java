/*
 * Runs the filter editor for one dashboard widget. Each row picks a field, then an operator, then
 * a value, which is either typed text or entries from an options list fetched from the server;
 * some widgets also carry a frequency with an optional custom date range. onCreate reads the
 * intent extras and builds the views, then loads the field list from a per-app cache or the
 * server. It then either rebuilds the saved filters or adds one blank row. On Apply the rows are
 * checked and returned as a JSON string, while the per-row changed flags and frequency comparisons
 * decide whether Apply sends anything and whether Back asks before discarding.
 */
package mobi.calrono.app.misdashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leaderboard.LeaderboardRequestTask;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row state lives in two parallel places, the filterRows list and the children of filterContainer,
 * which are appended and removed together so that list index and child index match.
 */
public class DashboardFilterActivity extends BaseActivity {
    /**
     * Echoed back unchanged in both the Apply result and the Back result.
     */
    private String type;
    /**
     * Read with a default of -1 when the extra is absent, and returned as-is so the caller can
     * find the widget again.
     */
    private int position;
    /**
     * Recomputed from scratch on every collectFilters call; it ends up true if any row or the
     * frequency changed.
     */
    private boolean collectedChanged;
    /**
     * True only when the "data" extra exists and has a "filters" key; it decides between
     * applySavedFilters and a single blank row once the fields are loaded.
     */
    private boolean hasSavedFilters;
    /**
     * Set when any row is deleted and never cleared, so Apply is allowed even when none of the
     * remaining rows changed.
     */
    private boolean filterRemoved = false;
    /**
     * When false, the frequency views are hidden and frequencyView, fromDate and toDate are never
     * looked up, so every use of them sits behind this flag.
     */
    private boolean frequencyApplicable;
    /**
     * Hold the saved custom range; both stay null unless the saved frequency id is "custom".
     */
    private String savedFromDate;
    private String savedToDate;
    /**
     * Id of the frequency the widget had on entry, compared with the current pick to detect a
     * change.
     */
    private String frequency;
    /**
     * Shown beside inline errors on the value and date fields; its bounds are set in onCreate.
     */
    private Drawable errorIcon;
    private int viewHolderPosition;
    /**
     * Null until loaded. It is set to an empty array after a non-200 reply, which keeps the
     * connectivity receiver's reload condition true.
     */
    JSONArray fields;
    private JSONObject savedFilterData;
    private RelativeLayout frequenciesLayout;
    private TextView frequencyView;
    private LinearLayout frequencyLayout;
    private LinearLayout dateRangeLayout;
    /**
     * Parsed from the frequency.json asset; each entry has an id and a "name" label.
     */
    private JSONArray frequencies;
    private EditText fromDate;
    private EditText toDate;
    private ScrollView scrollView;
    /**
     * Replaced with a new list on every loadFilterFields call, so rows left from an earlier load
     * are no longer read by collectFilters.
     */
    private ArrayList<FilterRow> filterRows;
    private DashboardFilterDialog currentDialog;
    private LinearLayout filterContainer;
    /**
     * Count of rows on screen; it supplies the two-digit label of the next row and is lowered when
     * a row is removed.
     */
    private int filterCount;
    private Button addFilterButton;
    /**
     * Parsed from an asset; it maps the keys "number", "media", "dd" and "text" to the operator
     * arrays offered for each kind of field.
     */
    private JSONObject fieldTypeOptions;
    private String appId, id;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    AppTheme appTheme;
    /**
     * Last connectivity state seen, so the receiver can react only to transitions.
     */
    boolean connected;
    /**
     * True while saved filters are being restored. It makes option-list rows show their dropdown
     * and spinner at once, and a fresh field pick clears it.
     */
    boolean prefilled;

    private BroadcastReceiver connectivityReceiver= new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = NetworkUtils.isConnected(getApplicationContext());

            // Reloads only on a change from disconnected to connected, and only while the field
            // list has not loaded, so rows already on screen keep their edits. connected is set in
            // onCreate before the receiver is registered, so a first delivery with the same state
            // does not load the fields a second time.
            if (connected != isConnected) {
                if (isConnected && (fields == null || fields.length() == 0)) {
                    clearFilterRows();
                    loadFilterFields();
                }
            }
            // Stored even when nothing reloads, so the next broadcast is compared against the
            // latest state.
            connected = isConnected;
        }
    };

    /**
     * Empties the container and resets the counter so the next row is labelled 01;
     * loadFilterFields, which the receiver calls next, replaces the filterRows list.
     */
    private void clearFilterRows() {
        filterContainer.removeAllViews();
        filterCount = 0;
    }

    /**
     * Relabels every row from startIndex to the end using its position plus one. For example,
     * removing the second of four rows calls this with 1, so the old third row becomes "02" and
     * the old fourth becomes "03".
     */
    private void renumberFilters(int startIndex) {
        if (filterContainer.getChildCount() > 0) {
            for (int index = startIndex; index < filterContainer.getChildCount(); index++) {
                View filterRow = filterContainer.getChildAt(index);
                TextView filterCount = (TextView) filterRow.findViewById(R.id.filterCount);
                // Numbers below 10 get a leading zero; 10 and above are shown as they are.
                filterCount.setText(getString(R.string.filter_count, ((index + 1) < 10 ? "0" : "") + (index + 1)));
            }
        }
    }

    /**
     * Restores one saved filter onto a freshly inflated row: the field, its value or chosen
     * options, and the operator matched by id. A saved "value" is an array for option-list fields
     * and a plain string for the rest. Text fields flagged "number" are treated as numbers.
     */
    private void bindSavedFilter(final FilterRow row, JSONObject savedFilter, JSONObject matchedField, TextView filterCriteria, ImageView clearIcon, View view, EditText editText, TextView filterValueView, LinearLayout titleRow) {
                                 
        clearIcon.setVisibility(View.VISIBLE);
        JSONArray savedValues = savedFilter.optJSONArray("value");
        String fieldType = matchedField.optString("type");
        if (fieldType.equals("text")) {
            if (matchedField.optBoolean("number"))
                fieldType = "number";
        }
        // Must run before the value is filled in, because configureValueInput empties the edit
        // text and resets the dropdown label to Select. It also receives savedValues, which its
        // options callback stores as the preselection.
        configureValueInput(row, view, editText, filterValueView, titleRow,
                matchedField.optString("display_lbl"), matchedField, savedValues);
        final LinearLayout dropDownLayout = view.findViewById(R.id.dropDownLayout);
        // Scalar values: time and dateTime are kept in 24-hour backend form and converted for
        // display, e.g. "14:30:00" becomes "02:30 PM". Dates and other types are shown as stored.
        if (savedValues == null) {
            String value = null;
            if (fieldType.equals("time")) {
                SimpleDateFormat uiFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                SimpleDateFormat backendFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                value = DashboardJsonHelper.convertFormat(backendFormat, uiFormat, savedFilter.optString("value"));
            }
            else if (fieldType.equals("dateTime")) {
                SimpleDateFormat uiFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
                SimpleDateFormat backendFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                value = DashboardJsonHelper.convertFormat(backendFormat, uiFormat, savedFilter.optString("value"));
            }
            else
                value = savedFilter.optString("value");
            editText.setText(value);
        }
        else {
            // Joins the option names with ", ", so [{"name":"A"},{"name":"B"}] shows "A, B". The
            // whole array goes into the tag, and collectFilters sends that tag back as the value.
            TextView criteriaDisplay = dropDownLayout.findViewById(R.id.dropDownItem);
            String displayValue = savedValues.optJSONObject(0).optString("name");
            for (int valueIndex = 1; valueIndex < savedValues.length(); valueIndex++) {
                displayValue = displayValue + ", " + savedValues.optJSONObject(valueIndex).optString("name");
            }
            criteriaDisplay.setText(displayValue);
            criteriaDisplay.setTag(savedValues);
        }
        // Numeric-like types share the "number" operator list, and multiSelect and user share
        // "dd". Any other type uses its own name as the key, e.g. "dd" or "text".
        String criteriaType = fieldType;
        
        if (fieldType.equals("number") || fieldType.equals("date") || fieldType.equals("time") ||
                fieldType.equals("dateTime") || fieldType.equals("rating") || matchedField.optBoolean("number"))
            criteriaType = "number";
        else if (fieldType.equals("multiSelect") || fieldType.equals("user"))
            criteriaType = "dd";
        JSONArray criteriaOptions = fieldTypeOptions.optJSONArray(criteriaType);
        // Finds the operator whose id equals the saved one and shows its label in black with the
        // object as tag. collectFilters later reads the operator id from that tag. If no id
        // matches, the criteria text and tag are left untouched.
        for (int optionIndex = 0; optionIndex < criteriaOptions.length(); optionIndex++) {
            if (savedFilter.optString("operator").equals(criteriaOptions.optJSONObject(optionIndex).optString(ApiConfig.ID_KEY))) {
                filterCriteria.setText(criteriaOptions.optJSONObject(optionIndex).optString("display_lbl"));
                filterCriteria.setTag(criteriaOptions.optJSONObject(optionIndex));
                filterCriteria.setTextColor(getResources().getColor(R.color.black));
                ImageView dropDownIcon = titleRow.findViewById(R.id.dropDownIcon);
                dropDownIcon.setImageResource(R.drawable.ic_arrow_drop_down);
                break;
            }
        }
        
    }


    /**
     * Builds the options dialog from the "options" array of the server reply and hands it the
     * request URL and body. It preselects any values already tagged on the dropdown and stores the
     * dialog on the row. singleValueOperator is "true" or "false" once an operator is known; when
     * null, no selection listener is installed here and the operator picker installs it later.
     */
    private void showOptionsDialog(final FilterRow row, String requestUrl, JSONObject requestData,
                                   final LinearLayout dropDownLayout,
                                   JSONObject response, String singleValueOperator) {
        JSONArray optionsArray = response.optJSONArray("options");
        DashboardFilterDialog selectionDialog = new DashboardFilterDialog(this, sessionData.optString("accountId"), optionsArray);
        final TextView selectedValue = dropDownLayout.findViewById(R.id.dropDownItem);
        selectionDialog.setDialogTitle(getString(R.string.values));
        selectionDialog.theme = appTheme;
        selectionDialog.setRequestData(requestUrl, requestData);
        // The tag holds the saved values put there by configureValueInput's callback, and is null
        // for a freshly chosen field, in which case nothing is preselected.
        if (dropDownLayout.getTag() != null) {
            selectionDialog.setSelectedItems((JSONArray) dropDownLayout.getTag());
        }
        row.setOptionsDialog(selectionDialog);
        
        // "true" allows several values to be picked, "false" only one
        if (singleValueOperator != null)
        {
            if (singleValueOperator.equals("true")) {
                selectionDialog.setMultiSelect(true);
                setSingleSelect(row, selectedValue, dropDownLayout);
            }
            else {
                selectionDialog.setMultiSelect(false);
                setMultiSelect(row, selectedValue, dropDownLayout);
            }
        }

        // The dialog is fetched from the row at click time, so the dialog shown is always the one
        // most recently stored by setOptionsDialog.
        dropDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                row.getOptionsDialog().show();
            }
        });
    }

    /**
     * Installs the array callback, used when the dialog allows several values. It puts the picked
     * array on both the label and the layout, because collectFilters reads the label's tag and
     * showOptionsDialog preselects from the layout's tag. It also hides the error mark and flags
     * the row as changed.
     */
    final void setSingleSelect(final FilterRow row, final TextView selectedValue,
                               final LinearLayout dropDownLayout) {
        row.getOptionsDialog().multiSelectListener = new MultiSelectListener() {
            @Override
            public void onSelected(String titleString, JSONArray jsonArray, DashboardFilterDialog dialog) {
                selectedValue.setText(titleString);
                selectedValue.setTag(jsonArray);
                dropDownLayout.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                dropDownLayout.setTag(jsonArray);
                dialog.setSelectedItems(jsonArray);
                dialog.dismiss();
                row.changed = true;
            }

        };
    }

    /**
     * Installs the single-object callback. The one picked object is wrapped in a one-element
     * array, e.g. {"_id":"x"} becomes [{"_id":"x"}], so a value is always an array whichever mode
     * the dialog is in.
     */
    final void setMultiSelect(final FilterRow row, final TextView selectedValue,
                              final LinearLayout dropDownLayout) {
        row.getOptionsDialog().singleSelectListener = new SingleSelectListener() {
            @Override
            public void onSelected(String titleString, JSONObject value, DashboardFilterDialog dialog) {
                selectedValue.setText(titleString);
                JSONArray tagDetails = new JSONArray();
                tagDetails.put(value);
                selectedValue.setTag(tagDetails);
                dropDownLayout.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                dropDownLayout.setTag(tagDetails);
                dialog.setSelectedItems(tagDetails);
                dialog.dismiss();
                row.changed = true;
            }
        };
    }

    /**
     * Relies on initToolbar having already installed the toolbar as the support action bar, which
     * onCreate ensures by calling it before initPresenter.
     */
    private void configureActionBar(){
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(),  R.drawable.ic_arrow_left));
        getSupportActionBar().setTitle(getString(R.string.filter));
        setNavigationBarColor(appTheme.toolbarColor);
        setNavigationBarTextColor(appTheme.toolbarTextColor);
    }


    /**
     * Each saved filter is matched by its "field" against the "_id" of the loaded fields. Saved
     * filters whose field is no longer in the list are skipped without notice, and an empty
     * "filters" array yields one blank row.
     */
    private void applySavedFilters() {
        if (savedFilterData.has("filters")) {
            JSONArray savedFilters = savedFilterData.optJSONArray("filters");
            if (savedFilters.length() > 0)
            {
                for (int filterIndex = 0; filterIndex < savedFilters.length(); filterIndex++) {
                    JSONObject matchingField = null;
                    // Linear search, so the cost grows with saved filters times fields.
                    for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
                        if (savedFilters.optJSONObject(filterIndex).optString("field")
                                .equals(fields.optJSONObject(fieldIndex).optString("_id"))) {
                            matchingField = fields.optJSONObject(fieldIndex);
                            break;

                        }
                    }

                    if (matchingField != null)
                        addFilterRow(matchingField, savedFilters.optJSONObject(filterIndex));
                }
            }
            else
                addFilterRow(null, null);
        }
    }

    /**
     * The navigation arrow goes through onBackPressed, so leaving by the toolbar gets the same
     * discard check as the system back key.
     */
    public void initToolbar() {
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(getString(R.string.filter));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View toolbar) {
                onBackPressed();
            }
        });
    }

    /**
     * Inflates one row and wires its field, operator, value and delete controls. The FilterRow is
     * added to filterRows and the view to the container, both at the end, which keeps their
     * indices aligned. With a null filterField the row starts blank; otherwise bindSavedFilter
     * fills it from savedFilter.
     */
    private void addFilterRow(JSONObject filterField, JSONObject savedFilter)
    {

        // Incremented before the label is built, so the first row reads "01".
        filterCount++;
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        final View filterRowView = layoutInflater.inflate(R.layout.dashboard_filter_object_layout, filterContainer, false);
        TextView filterCountView = filterRowView.findViewById(R.id.filterCount);
        TextView filterNameView = filterRowView.findViewById(R.id.filterName);
        filterCountView.setText(getString(R.string.filter_count, (filterCount < 10 ? "0" : "") + filterCount));
        LinearLayout filterRowLayout = filterRowView.findViewById(R.id.filterLayout);
        final LinearLayout filterCriteriaView = filterRowView.findViewById(R.id.criteriaLayout);
        final TextView filterCriteria = filterRowView.findViewById(R.id.filterCriteria);
        final LinearLayout dropDownLayout = filterRowView.findViewById(R.id.dropDownLayout);
        final TextView selectedValue = dropDownLayout.findViewById(R.id.dropDownItem);
        final EditText valueEditText = filterRowView.findViewById(R.id.filterValue);
        valueEditText.setMaxLines(1);
        final FilterRow filterRowObject = new FilterRow(filterRowLayout, filterCriteriaView, valueEditText, dropDownLayout);
        filterRows.add(filterRowObject);
        ImageView clearIcon = filterRowView.findViewById(R.id.clear);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is read before removal, so renumbering starts at the slot the
                // following row moves into. filterCount is lowered so the next added row gets the
                // right number.
                int removedIndex = filterRows.indexOf(filterRowObject);
                filterRows.remove(filterRowObject);
                filterRemoved = true;
                filterContainer.removeView(filterRowView);
                renumberFilters(removedIndex);
                filterCount--;
            }
        });
        // The operator picker stays disabled until a field is chosen, because its option list is
        // the tag that configureValueInput puts on criteriaLayout.
        filterCriteriaView.setClickable(false);
        filterCriteriaView.setEnabled(false);
        filterRowLayout.setOnClickListener(createFieldClickListener(filterRowObject,
            filterRowView, valueEditText, filterNameView, filterCriteriaView));
        filterCriteria.setTextColor(getResources().getColor(R.color.solid_grey));
        if (filterField != null) {
            bindSavedFilter(filterRowObject, savedFilter, filterField, filterCriteria, clearIcon,
                filterRowView, valueEditText, filterNameView, filterCriteriaView);

        }


        // Opens the operator dialog over the list tagged on the criteria layout; the pick is
        // stored as the criteria tag for collectFilters.
        filterCriteriaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardFilterDialog filterDialog = new DashboardFilterDialog(DashboardFilterActivity.this,
                        new SingleSelectListener() {
                            @Override
                            public void onSelected(String titleString, JSONObject value, DashboardFilterDialog dialog) {
                                filterRowObject.changed = true;
                                filterCriteria.setText(titleString);
                                filterCriteria.setTag(value);
                                 filterCriteriaView.findViewById(R.id.error).setVisibility(View.GONE);
                                 dialog.dismiss();
                                // Tag holding the chosen field's JSON, set by configureValueInput.
                                JSONObject fieldDetails = (JSONObject) filterNameView.getTag();
                                // Only "dd", "multiSelect" and "user" fields reset their value list here,
                                // and only once the options dialog exists, meaning the options
                                // request has succeeded.
                                if (fieldDetails.optString("type").equals("dd") || fieldDetails.optString("type").equals("multiSelect")
                                        || fieldDetails.optString("type").equals("user")) {
                                    if (filterRowObject.getOptionsDialog() != null) {
                                        dropDownLayout.setVisibility(View.VISIBLE);
                                        // Clears the earlier selection so values picked under the
                                        // previous operator are not shown under one with a
                                        // different single or multi mode.
                                        filterRowObject.getOptionsDialog().setSelectedItems(new JSONArray());
                                        selectedValue.setText(getString(R.string.select));
                                        // equals and not-equals allow one value and every other
                                        // operator allows several, which is the same mapping
                                        // configureValueInput uses for selectedOperator.
                                        if (value.optString(ApiConfig.ID_KEY).equals("equals") || value.optString(ApiConfig.ID_KEY).equals("not-equals")) {
                                            filterRowObject.getOptionsDialog().setMultiSelect(false);
                                            setMultiSelect(filterRowObject, selectedValue, dropDownLayout);
                                        }
                                        else {
                                            filterRowObject.getOptionsDialog().setMultiSelect(true);
                                            setSingleSelect(filterRowObject, selectedValue, dropDownLayout);
                                        }
                                    }
                                }
                            }
                        }, (JSONArray) filterCriteriaView.getTag());
                filterDialog.setDialogTitle(getString(R.string.operators));
                filterDialog.theme = appTheme;
                filterDialog.show();
            }
        });
        // Added to the container after the row is bound and wired, and only then is the text
        // watcher attached.
        filterContainer.addView(filterRowView);
        // Attached after bindSavedFilter has filled in a restored value, so restoring does not
        // flag the row; any later edit, including the clearing done when another field is picked,
        // does.
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                filterRowObject.changed = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Used when leaving without applying. It returns result code 1 with only the identifying
     * extras and no "data", unlike Apply, which sends RESULT_OK with the filters.
     */
    private void finishWithResult()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("type", type);
        resultIntent.putExtra("position", position);

        resultIntent.putExtra("viewHolderPosition", viewHolderPosition);
        setResult(1, resultIntent);

        // finishAfterTransition exists only from API 21, so older devices use a plain finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Looks the date views up again on every call and stores them, so fromDate and toDate are set
     * only after this has run once. That happens when custom dates are restored or custom is
     * picked, and it is what later checks on the dates rely on.
     */
    private void clearDateRange() {
        fromDate = findViewById(R.id.from);
        fromDate.setText("");
        toDate = findViewById(R.id.to);
        toDate.setText("");
        DashboardJsonHelper.resetDateFields(this, fromDate, toDate);
    }

    /**
     * Builds the filter list from every row that has a field. A row with no field, shown by the
     * literal text "Select" in its name view, is skipped. The first row missing an operator or a
     * value gets an error mark, the view scrolls to it, and null is returned. Null is also
     * returned when nothing changed and no row was removed.
     */
    private Intent collectFilters() {
        JSONArray filters = new JSONArray();

        collectedChanged = false;
        // One entry per row; only whether any entry is true matters below.
        ArrayList<Boolean> changes = new ArrayList<>();
        for (FilterRow currentRow : filterRows) {
            if (!currentRow.getNameView().getText().toString().equals("Select")) {
                if (currentRow.getCriteriaView().getText().toString().equals("Select")) {
                    Toast.makeText(getApplicationContext(), R.string.field_left_blank, Toast.LENGTH_LONG).show();
                    currentRow.getCriteriaLayout().findViewById(R.id.error).setVisibility(View.VISIBLE);
                    scrollView.smoothScrollTo(0, currentRow.getCriteriaLayout().getBottom());

                    return null;
                }
                JSONObject currentFilter = new JSONObject();
                JsonUtils.put(currentFilter, "field", ((JSONObject) currentRow.getNameView().getTag()).optString("_id"));
                JsonUtils.put(currentFilter, "operator", ((JSONObject) currentRow.getCriteriaView().getTag()).optString(ApiConfig.ID_KEY));

                // Option-list rows send the tagged array of picked options as "value".
                if (currentRow.getDropDownLayout().getVisibility() == View.VISIBLE) {

                    if (currentRow.getDropDownItemView().getText().toString().equals("Select")) {
                        Toast.makeText(getApplicationContext(), R.string.field_left_blank, Toast.LENGTH_LONG).show();
                        currentRow.getDropDownLayout().findViewById(R.id.errorIcon).setVisibility(View.VISIBLE);
                        scrollView.smoothScrollTo(0, currentRow.getDropDownLayout().getBottom());
                        return null;
                    }
                    collectedChanged = currentRow.changed;
                    JsonUtils.put(currentFilter, "value", currentRow.getDropDownItemView().getTag());
                }
                else {
                    // Typed values must be non-blank after trimming. Time and dateTime go back
                    // from 12-hour display form to 24-hour backend form, e.g. "02:30 PM" becomes
                    // "14:30:00". If neither the dropdown nor the edit is visible, the filter is
                    // sent without a "value" key.
                    if (currentRow.getValueEdit().getVisibility() == View.VISIBLE)
                    {
                        if (currentRow.getValueEdit().getText().toString().trim().equals("")) {
                            currentRow.getValueEdit().setError(getString(R.string.field_left_blank), errorIcon);
                            scrollView.smoothScrollTo(0, currentRow.getValueEdit().getBottom());
                            return null;
                        }
                        String loadValue = null;
                        String fieldType = ((JSONObject) currentRow.getNameView().getTag()).optString("type");
                        switch (fieldType) {
                            case "time":
                                SimpleDateFormat backEndFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                SimpleDateFormat uiFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                                loadValue = DashboardJsonHelper.convertFormat(uiFormat, backEndFormat,
                                        currentRow.getValueEdit().getText().toString().trim());
                                break;
                            case "date":
                                loadValue = currentRow.getValueEdit().getText().toString().trim();
                                break;
                            case "dateTime":
                                SimpleDateFormat backEndDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                                SimpleDateFormat uiDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
                                loadValue = DashboardJsonHelper.convertFormat(uiDateTimeFormat, backEndDateTimeFormat,
                                        currentRow.getValueEdit().getText().toString().trim());
                                break;
                            default:
                                loadValue = currentRow.getValueEdit().getText().toString().trim();
                                break;
                        }
                        JsonUtils.put(currentFilter, "value", loadValue);

                    }
                    collectedChanged = currentRow.changed;
                }
                filters.put(currentFilter);

            }
            changes.add(collectedChanged);
        }
        // Any row with its changed flag set counts as a change.
        collectedChanged = changes.contains(true);
        // The frequency is compared only when no row changed, since one change is enough.
        if (this.frequencyApplicable) {
            if (!collectedChanged)
                collectedChanged = hasFrequencyChanged();
        }
        // A deleted row counts as a change even when the rest are untouched; e.g. removing the
        // only row and pressing Apply returns an empty filters array.
        if (!filterRemoved) {
            if (!collectedChanged) {
                Toast.makeText(getApplicationContext(), R.string.no_new_filter_applied, Toast.LENGTH_LONG).show();
                return null;
            }
        }

        // May still return null if a custom frequency lacks its from date.
        return buildResultIntent(filters);

    }

    /**
     * Fields are cached per appId in WidgetsFragment's cache. A hit builds the rows at once. A
     * miss requests mis/app-fields/<appId>/ with a spinner, caches the reply and then builds the
     * rows. An empty appId or no connection shows a toast and sends nothing; with fields still
     * null, the connectivity receiver can retry later.
     */
    private void loadFilterFields() {
        fields = (JSONArray) WidgetsFragment.getCache().get(appId);
        filterRows = new ArrayList<>();
        if (fields == null) {
            if (!appId.equals(""))
            {
                String filterUrl = ApiConfig.baseUrl + "mis/app-fields/" + appId + "/";
                // Check internet connection.
                if (!NetworkUtils.getConnectionStatus(getApplicationContext()).equals("Not connected to Internet")) {
                    progressBar.setVisibility(View.VISIBLE);
                    LeaderboardRequestTask getFiltersFromServerTask = new LeaderboardRequestTask(getApplicationContext(),
                    1, new ResponseCallback() {
                        @Override
                        public void onResponse(String responseBody, int statusCode) {
                            progressBar.setVisibility(View.GONE);
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                JSONObject fieldsJSON = JsonUtils.parseObject(responseBody);
                                if (fieldsJSON.optBoolean("success")) {
                                    fields = fieldsJSON.optJSONObject("result").optJSONArray("fields");
                                    // Cached so that reopening the filter for the same app skips
                                    // the request.
                                    WidgetsFragment.getCache().put(appId, fields);
                                    if (hasSavedFilters)
                                        applySavedFilters();
                                    else
                                        addFilterRow(null, null);
                                    addFilterButton.setVisibility(View.VISIBLE);
                                } else {
                                    // Errors whose text contains "does not exists" are not shown.
                                    // fields stays null in this branch, so no row is added and the
                                    // add button stays hidden.
                                    if (!fieldsJSON.optString("error").contains("does not exists"))
                                        Toast.makeText(getApplicationContext(), fieldsJSON.optString("error"), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // An empty array rather than null, so the receiver's reload
                                // condition still holds when the connection returns.
                                fields = new JSONArray();
                                Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    getFiltersFromServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterUrl,
                            sessionData.optString("accountId"));
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(getApplicationContext(), getString(R.string.no_filter_available), Toast.LENGTH_SHORT).show();
        } else {
            addFilterButton.setVisibility(View.VISIBLE);
            if (hasSavedFilters)
                applySavedFilters();
            else
                addFilterRow(null, null);
        }
    }

    /**
     * Body of the options request: the session's account and user ids, the field's "source_id" and
     * "source", and the current appId.
     */
    private JSONObject buildFieldRequestParams(JSONObject filterField) {
        JSONObject requestData = new JSONObject();
        JsonUtils.put(requestData, "accountId",
                sessionData.optString("accountId"));
        JsonUtils.put(requestData, "userId",
                sessionData.optString("userId"));
        JsonUtils.put(requestData, ApiConfig.SOURCE_ID_KEY,
                filterField.optString("source_id"));
        JsonUtils.put(requestData, "sourceType",
                filterField.optString("source"));
        JsonUtils.put(requestData, "appId", appId);
        return requestData;
    }

    /**
     * Opens the field picker over all loaded fields. A pick resets the operator to Select in
     * black, flags the row, clears prefilled, and rebuilds the value input for the new field with
     * no saved values. Because the operator shows Select again, collectFilters rejects the row
     * until a new operator is picked.
     */
    private View.OnClickListener createFieldClickListener(FilterRow filterRowObject, View filterRowLayout,
                                                          EditText valueEdit, TextView filterNameView,
                                                          LinearLayout criteriaLayout) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardFilterDialog fieldDialog = new DashboardFilterDialog(
                        DashboardFilterActivity.this,
                        new SingleSelectListener() {
                            @Override
                            public void onSelected(String titleString, JSONObject value,DashboardFilterDialog dialog) {
                                // Cleared so configureValueInput keeps the dropdown hidden until
                                // an operator is chosen, instead of showing it as it does for
                                // restored rows.
                                prefilled = false;
                                TextView filterCriteria = filterRowObject.getCriteriaView();
                                ImageView dropDownIcon = criteriaLayout.findViewById(R.id.dropDownIcon);
                                dropDownIcon.setImageResource(R.drawable.ic_arrow_drop_down);
                                filterCriteria.setTextColor(getResources().getColor(R.color.black));
                                filterCriteria.setText(R.string.select);
                                filterRowObject.changed = true;
                                configureValueInput(filterRowObject, filterRowLayout, valueEdit,
                                        filterNameView, criteriaLayout, titleString, value, null);
                                dialog.dismiss();


                            }
                        }, fields);

                fieldDialog.setDialogTitle(getString(R.string.fields));
                fieldDialog.theme = appTheme;
                fieldDialog.show();

            }
        };
    }



    /**
     * Wraps the filters as {"filters": [...]} and, when a frequency applies, adds its id as
     * "frequency". For "custom" it adds "from_date", which is required, and "to_date" only if not
     * blank. For example, a set from date with a blank to date yields filters, from_date and
     * frequency but no to_date. Returns null when a custom from date is empty.
     */
    private Intent buildResultIntent(JSONArray filters) {
        
        JSONObject displayData = new JSONObject();
        JsonUtils.put(displayData, "filters", filters);
        if (this.frequencyApplicable)
        {
            if (((JSONObject) this.frequencyView.getTag()).optString(ApiConfig.ID_KEY).equals("custom")) {
                if (fromDate.getText().toString().equals("")) {
                    fromDate.setError(getString(R.string.field_left_blank), errorIcon);
                    scrollView.smoothScrollTo(0, fromDate.getBottom());
                    return null;
                }
                JsonUtils.put(displayData, "from_date", fromDate.getText().toString());
                if (!toDate.getText().toString().trim().equals("")) {
                    JsonUtils.put(displayData, "to_date", toDate.getText().toString());
                }

            }
            JsonUtils.put(displayData, "frequency", ((JSONObject) this.frequencyView.getTag()).optString(ApiConfig.ID_KEY));
        }
        Intent resultIntent = new Intent();
        // Sent as a JSON string whose keys are the ones readIntentExtras reads from its own "data"
        // extra.
        resultIntent.putExtra("data", displayData.toString());
        resultIntent.putExtra("type", type);
        resultIntent.putExtra("position", position);
        resultIntent.putExtra("app_id", appId);
        resultIntent.putExtra("_id", id);
        resultIntent.putExtra("viewHolderPosition", viewHolderPosition);
        return resultIntent;
    }

    /**
     * Must run before initViews, which reads frequencyApplicable and the saved dates. The widget's
     * settings come from the "appData" JSON and its saved filters from the "data" JSON. Saved
     * dates are taken only when the saved frequency is "custom".
     */
    private void readIntentExtras()
    {
        JSONObject dashboard = JsonUtils.parseObject(getIntent().getStringExtra("appData"));
        type = getIntent().getStringExtra("type");
        
        this.frequencyApplicable = dashboard.optBoolean("frequency_applicable");
        if (this.frequencyApplicable) {
            this.frequency = dashboard.optString("frequency");
            // Any other frequency leaves both dates null, so initViews leaves the date range
            // hidden.
            if (this.frequency.equals("custom")) {
                JSONObject dateRangeDetails = JsonUtils.parseObject(getIntent().getStringExtra("data"));
                this.savedFromDate = dateRangeDetails.optString("from_date");
                this.savedToDate = dateRangeDetails.optString("to_date");
            }
            else {
                this.savedFromDate = null;
                this.savedToDate = null;
            }

        }
        
        appId = dashboard.optString("app_id");
        id = dashboard.optString("_id");
        viewHolderPosition = getIntent().getIntExtra("viewHolderPosition", -1);
        position = getIntent().getIntExtra("position", -1);
        // Saved data counts as filters only when it has a "filters" key; prefilled follows the
        // same test so restored option rows show their dropdown at once.
        if (getIntent().getStringExtra("data") != null) {
            Log.i("STARTCHECK", getIntent().getStringExtra("data"));
            savedFilterData = JsonUtils.parseObject(getIntent().getStringExtra("data"));
            hasSavedFilters = savedFilterData.has("filters");
            prefilled = hasSavedFilters;
        }
        else {
            hasSavedFilters = false;
            prefilled = false;
            savedFilterData = new JSONObject();
        }
    }

    /**
     * Sets the row up for the chosen field. It labels and tags the name view, sets the input type,
     * empties the value, and tags the operator layout with the list for this kind of field. It
     * then shows either the text edit or the dropdown. For option-list fields it also requests the
     * options and builds the options dialog when the reply succeeds. Enabling the operator picker
     * comes last.
     */
    final void configureValueInput(FilterRow filterRow, View filterRowLayout,
                                   EditText valueEdit, TextView filterNameView,
                                   LinearLayout filterCriteria, String titleString,
                                   JSONObject value, JSONArray savedValues) {
        filterNameView.setText(titleString);
        filterNameView.setTag(value);
        String fieldType = value.optString("type");
        // A "number" flag overrides the type, so a text field with number true gets numeric input
        // and the number operators.
        if (value.optBoolean("number"))
            fieldType = "number";
        DashboardJsonHelper.applyInputType(this, valueEdit, fieldType);
        valueEdit.setText("");
        final LinearLayout dropDownLayout = filterRow.getDropDownLayout();
        final ProgressBar dropDownProgress = filterRowLayout.findViewById(R.id.dropDownProgress);
        final TextView selectedValue = dropDownLayout.findViewById(R.id.dropDownItem);
        filterCriteria.findViewById(R.id.error).setVisibility(View.GONE);
        selectedValue.setText(getString(R.string.select));
        // date, time, number, dateTime and rating share the number operators and a typed value;
        // media gets its own operators; dd, multiSelect and user fetch an options list; text and
        // unknown types fall to the text operators.
        switch (fieldType) {
            case "date":
            case "time":
            case "number":
            case "dateTime":
            case "rating":
                currentDialog = null;
                filterCriteria.setTag(fieldTypeOptions.optJSONArray("number"));
                valueEdit.setVisibility(View.VISIBLE);
                dropDownLayout.setVisibility(View.GONE);
                dropDownProgress.setVisibility(View.GONE);
                break;
            case "media":
                currentDialog = null;
                filterCriteria.setTag(fieldTypeOptions.optJSONArray("media"));
                dropDownLayout.setVisibility(View.GONE);
                dropDownProgress.setVisibility(View.GONE);
                break;
            case "dd":
            case "multiSelect":
            case "user":
                filterCriteria.setTag(fieldTypeOptions.optJSONArray("dd"));
                final String requestUrl = ApiConfig.baseUrl + "calrono/get-dropdown-options/";
                valueEdit.setVisibility(View.GONE);
                // While restoring, the dropdown shows at once with a spinner because a saved
                // selection is displayed. A fresh pick keeps it hidden until an operator is
                // chosen.
                if (!prefilled) {
                    dropDownLayout.setVisibility(View.GONE);
                }
                else {
                    dropDownLayout.setVisibility(View.VISIBLE);
                    dropDownProgress.setVisibility(View.VISIBLE);
                }

                dropDownLayout.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                JSONObject requestData = buildFieldRequestParams(value);
                ResponseCallback responseCallback = new ResponseCallback() {
                    @Override
                    public void onResponse(String responseBody, int statusCode) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            JSONObject SERVER_RESPONSE_JSONObject = JsonUtils.parseObject(responseBody);
                            if (SERVER_RESPONSE_JSONObject.optBoolean("success")) {
                                // Puts the restored values, or null for a fresh pick, where
                                // showOptionsDialog looks for its preselection.
                                dropDownLayout.setTag(savedValues);
                                String selectedOperator;
                                TextView filterCriteriaView = filterCriteria.findViewById(R.id.filterCriteria);
                                // Maps the current operator to the dialog mode: equals or
                                // not-equals gives "false" (one value), any other operator "true"
                                // (several), and no operator yet gives null.
                                if (filterCriteriaView.getTag() != null)
                                    selectedOperator = !((JSONObject) filterCriteriaView.getTag()).optString(ApiConfig.ID_KEY).equals("equals") &&
                                        !((JSONObject) filterCriteriaView.getTag()).optString(ApiConfig.ID_KEY).equals("not-equals") ?
                                            "true" : "false";
                                else
                                    selectedOperator = null;
                                showOptionsDialog(filterRow, requestUrl, requestData, dropDownLayout,
                                        SERVER_RESPONSE_JSONObject, selectedOperator);
                            } else {
                                Toast.makeText(getApplicationContext(), SERVER_RESPONSE_JSONObject.optString("error"), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                        }
                        // The spinner is hidden after every reply, whether it succeeded, reported
                        // an error, or came back with a non-200 status.
                        dropDownProgress.setVisibility(View.GONE);
                    }
                };
                // The request carries the URL, the account id and the JSON body as task
                // parameters.
                LeaderboardRequestTask getOptionsTask = new LeaderboardRequestTask(getApplicationContext(),
                        2, responseCallback);
                getOptionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl, sessionData.optString("accountId"),
                        requestData.toString());
                break;
            case "text":
            default:
                filterCriteria.setTag(fieldTypeOptions.optJSONArray("text"));
                valueEdit.setVisibility(View.VISIBLE);
                dropDownLayout.setVisibility(View.GONE);
                dropDownProgress.setVisibility(View.GONE);
                currentDialog = null;
                break;
        }
        // Enabled only now, when the operator layout's tag holds the list the operator dialog will
        // show.
        filterCriteria.setClickable(true);
        filterCriteria.setEnabled(true);
    }

    /**
     * Must run before loadFilterFields, which uses filterContainer, addFilterButton, progressBar
     * and fieldTypeOptions. The add button starts hidden and loadFilterFields shows it once the
     * fields are in. When a frequency applies, the saved one is selected from frequency.json,
     * saved custom dates are filled in, and the frequency picker is wired.
     */
    private void initViews()
    {
        filterCount = 0;
        filterContainer = findViewById(R.id.filterContainer);
        addFilterButton = findViewById(R.id.addNewBtn);
        addFilterButton.setBackgroundColor(appTheme.buttonColor);
        scrollView = findViewById(R.id.filterContainerLayout);
        progressBar = findViewById(R.id.progress_bar);
        addFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFilterRow(null, null);
                // Posted so the scroll runs after this click handler returns, when the new row is
                // already in the container.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
        addFilterButton.setVisibility(View.GONE);
        fieldTypeOptions = JsonUtils.parseObject(DashboardJsonHelper.readAsset(getApplicationContext(),
                "dashboard_field_type_options.json"));
        frequenciesLayout = findViewById(R.id.frequencies);
        if (this.frequencyApplicable) {
            frequenciesLayout.setVisibility(View.VISIBLE);
            frequencyView = findViewById(R.id.frequency);
            frequencyLayout = findViewById(R.id.frequencyLayout);
            frequencies = JsonUtils.parseArray(DashboardJsonHelper.readAsset(getApplicationContext(),
                    "frequency.json"));
            // The first entry whose id equals the saved frequency sets the label and the tag.
            // Later code reads that tag as the current selection.
            for (int frequencyIndex = 0; frequencyIndex < frequencies.length(); frequencyIndex++) {
                if (frequencies.optJSONObject(frequencyIndex).optString(ApiConfig.ID_KEY).equals(this.frequency)) {
                    frequencyView.setText(frequencies.optJSONObject(frequencyIndex).optString("name"));
                    frequencyView.setTag(frequencies.optJSONObject(frequencyIndex));
                    break;
                }
            }
            dateRangeLayout = findViewById(R.id.dateRangeLayout);
            // Both dates are non-null only for a saved custom frequency. clearDateRange runs first
            // because it is what binds fromDate and toDate.
            if (this.savedFromDate != null && this.savedToDate != null)
            {
                dateRangeLayout.setVisibility(View.VISIBLE);
                clearDateRange();
                fromDate.setText(this.savedFromDate);
                toDate.setText(this.savedToDate);
            }
            frequencyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DashboardFilterDialog frequencyDialog = new DashboardFilterDialog(DashboardFilterActivity.this,
                            new SingleSelectListener() {
                                @Override
                                public void onSelected(String titleString, JSONObject jsonObject,
                                                       DashboardFilterDialog dialog) {
                                    frequencyView.setText(titleString);
                                    frequencyView.setTag(jsonObject);
                                    // Picking custom shows the range and clears both dates. Any
                                    // other pick hides the range but leaves the date text as it
                                    // was.
                                    if (jsonObject.optString(ApiConfig.ID_KEY).equals("custom")) {
                                        dateRangeLayout.setVisibility(View.VISIBLE);
                                        clearDateRange();
                                    } else {
                                        dateRangeLayout.setVisibility(View.GONE);
                                    }
                                    dialog.dismiss();
                                }
                            }, frequencies);
                    frequencyDialog.setDialogTitle(getString(R.string.frequency));
                    frequencyDialog.theme = appTheme;
                    frequencyDialog.show();
                }
            });
        }
        else
            frequenciesLayout.setVisibility(View.GONE);
        }

    /**
     * For custom, both date texts must equal the saved ones. If the saved frequency was not custom
     * the saved dates are null, and since String.equals(null) is false this always reports a
     * change. Otherwise the current frequency id is compared with the saved one.
     */
    private boolean hasFrequencyChanged() {
        if (((JSONObject) frequencyView.getTag()).optString(ApiConfig.ID_KEY).equals("custom")) {
            if (fromDate.getText().toString().equals(this.savedFromDate) && toDate.getText().toString().equals(this.savedToDate))
                return false;
            else
                return true;

        }
        else {

            if (this.frequency.equals(((JSONObject) frequencyView.getTag()).
                    optString(ApiConfig.ID_KEY)))
                return false;
            else
                return true;

        }
    }

    /**
     * Leaves at once when the frequency, the custom dates and every row's changed flag match the
     * state on entry; otherwise it asks before discarding. Unlike collectFilters, filterRemoved is
     * not consulted, so deleting a row alone does not prompt.
     */
    @Override
    public void onBackPressed() {

        // Any exception thrown while checking leads straight to finishWithResult, the same as an
        // unchanged screen.
        try {

            boolean unchanged = true;
            if (this.frequencyApplicable) {
                if (!this.frequency.equals(((JSONObject) frequencyView.getTag()).optString(ApiConfig.ID_KEY)))
                    unchanged = false;
            }
            // Custom dates are compared separately because the frequency id can match while the
            // dates differ.
            if (this.frequencyApplicable && ((JSONObject) frequencyView.getTag()).optString(ApiConfig.ID_KEY).equals("custom")) {
                if (!fromDate.getText().toString().equals(this.savedFromDate) || !toDate.getText().toString().equals(this.savedToDate))
                    unchanged = false;
            }
            for (FilterRow currentRow : filterRows) {
                if (currentRow.changed) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged)
                finishWithResult();
            else {
                // Confirming calls finishWithResult; the other button keeps the screen open.
                DialogUtils.showConfirmDialog(this, getString(R.string.discard_confirmation_text),
                     0, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View discardView) {
                            finishWithResult();
                        }
                    }, getString(R.string.cancel), getString(R.string.yes));
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResult();
        }
    }

    /**
     * The order matters. The theme exists before initPresenter and initViews read it, and
     * initToolbar sets the toolbar that initPresenter uses. readIntentExtras runs before
     * initViews, which needs the frequency settings. connected is set before the receiver is
     * registered, and the fields load last, once the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appTheme = new AppTheme(getApplicationContext(), 1);
        setContentView(R.layout.activity_dashboard_filters);
        errorIcon= getResources().getDrawable(R.drawable.dialog_error_icon);
        // EditText.setError draws its icon using the drawable's bounds, so they are set once here
        // before any error is shown.
        errorIcon.setBounds(0, 0, 30, 30);
        initToolbar();
        initPresenter();
        readIntentExtras();
        initViews();
        connected = NetworkUtils.isConnected(getApplicationContext());
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        loadFilterFields();

        String SEARCHTYPE = "tags";
        JSONObject currentObject = new JSONObject();
        String CURRENT_USER = sessionData.optString("userId");
        try {
            currentObject.put("search", SEARCHTYPE);
            currentObject.put("type", "user");
            currentObject.put("_id", CURRENT_USER);
            currentObject.put("name", "man");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Apply sits in a custom action view, so its text view takes the click. collectFilters runs
     * first. A non-null result returns RESULT_OK and closes only while connected; offline, the
     * screen stays with a toast and the edits are kept.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        MenuItem doneButton = menu.findItem(R.id.action_done);
        TextView menuTextView = doneButton.getActionView().findViewById(R.id.menuItemText);
        menuTextView.setText(getString(R.string.apply));
        menuTextView.setTextColor(appTheme.menuTextColor);
        menuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent resultIntent = collectFilters();
                if (resultIntent != null) {
                    if (NetworkUtils.isConnected(getApplicationContext())) {
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else
                        Toast.makeText(getApplicationContext(), R.string.no_connectivity, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * One row's views plus its options dialog. Three tags carry the row's state: the name view
     * holds the field JSON, the criteria view the operator JSON, and the dropdown item the array
     * of picked options.
     */
    class FilterRow {
        private LinearLayout filterLayout;
        private LinearLayout criteriaLayout;
        private LinearLayout dropDownLayout;
        private TextView nameView;
        private TextView criteriaView;
        private EditText valueEdit;
        private TextView dropDownItemView;
        private DashboardFilterDialog optionsDialog;
        /**
         * Set by field, operator and option picks and by any text edit, and never reset.
         * collectFilters and onBackPressed read it.
         */
        public boolean changed;
        /**
         * The name, criteria and dropdown-item views are looked up inside the layouts passed in.
         */
        private FilterRow(LinearLayout filterLayout, LinearLayout criteriaLayout,
                         EditText valueEdit, LinearLayout dropDownLayout) {
            this.filterLayout = filterLayout;
            this.criteriaLayout = criteriaLayout;
            this.dropDownLayout = dropDownLayout;
            this.nameView = filterLayout.findViewById(R.id.filterName);
            this.criteriaView = this.criteriaLayout.findViewById(R.id.filterCriteria);
            this.valueEdit = valueEdit;
            this.dropDownItemView = this.dropDownLayout.findViewById(R.id.dropDownItem);
            changed = false;
        }
        private LinearLayout getCriteriaLayout() {
            return criteriaLayout;
        }

        final TextView getCriteriaView() {
            return criteriaView;
        }


        final DashboardFilterDialog getOptionsDialog() {
            return optionsDialog;
        }
        private TextView getDropDownItemView() {
            return dropDownItemView;
        }



        private LinearLayout getDropDownLayout() {
            return dropDownLayout;
        }

        private TextView getNameView() {
            return nameView;
        }


        private EditText getValueEdit() {
            return valueEdit;
        }


        /**
         * Replaced whenever an options reply for this row succeeds.
         */
        private void setOptionsDialog(DashboardFilterDialog optionsDialog) {
            this.optionsDialog = optionsDialog;
        }

    }

    /**
     * Receives one picked object; each implementation dismisses the dialog itself.
     */
    interface SingleSelectListener {
        public void onSelected(String titleString, JSONObject value, DashboardFilterDialog dialog);
    }

    /**
     * Receives the full array of picked objects plus the dialog, which the listener updates and
     * dismisses.
     */
    interface MultiSelectListener {
        public void onSelected(String titleString, JSONArray jsonArray, DashboardFilterDialog dialog);
    }

    /**
     * Needs the toolbar field set by initToolbar, then applies the action bar icon, title and
     * colours.
     */
    public void initPresenter() {
        toolbarController = new ToolbarController(toolbar, appTheme);
        this.configureActionBar();
    }

    /**
     * The visible title is set by initToolbar and configureActionBar instead.
     */
    @Override
    public String getScreenTitle() {
        return null;
    }
}
