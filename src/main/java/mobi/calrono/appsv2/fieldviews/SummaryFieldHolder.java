/*
 * Shows a repeating field as a summary: its rows in a RecyclerView through SummaryAdapter,
 * optional left and right totals computed from formulas over those rows, an optional grid header,
 * and an add button that opens the linked page to create a row. While the form is built,
 * collectDisplay decides whether the field is listed, stores formula totals in the builder's
 * computedValues, and attaches per-row label values as "summary_values". bindData later reads
 * these to render. setHost must run before bindData because it sets fragment, activity, views and
 * the adapter.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.SummaryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryFieldHolder extends FieldViewHolder {
    TextView leftLabel;
    TextView rightLabel;
    TextView leftValue;
    TextView rightValue;
    TextView summaryLabel1;
    TextView summaryLabel2;
    TextView summaryLabel3;
    ImageView addButton;
    RecyclerView recyclerView;
    /**
     * The rows being summarised, set by both bindData and collectDisplay; computeFormula works on
     * whichever set was assigned last.
     */
    JSONArray dataValues;

    /**
     * Created on the first click and then reused, so this one handler cancels and reschedules
     * every pending open.
     */
    Handler handler;
    /**
     * Opens the linked page in create mode. The field JSON is parked in PendingObjectStore under a
     * fresh UUID, and only the UUID string travels in the Bundle. Current form values go along as
     * "monitorValues" only when buildFormJson returns some. The activity's current entry is reset
     * to an empty object before the page opens.
     */
    Runnable r = new Runnable() {
        @Override
        public void run() {
            Bundle b = new Bundle();
            b.putString("mode", "create");
            b.putString("fieldId", fieldData.optString("linked_page"));
            UUID repMetaUUID = UUID.randomUUID();
            b.putString("repMetaUUID", repMetaUUID.toString());
            PendingObjectStore.put(repMetaUUID, JsonUtils.parseObject(fieldData.toString()));
            b.putBoolean("repeatingField", true);
            b.putBoolean("pageReadMode", fragment.isLoading);
            JSONObject vals = fragment.buildFormJson();
            if (vals != null) {
                b.putString("monitorValues", vals.toString());
            }
            activity.setCurrentEntry(new JSONObject());
            activity.openRepeatingPage(b, fragment);
        }
    };

    public SummaryFieldHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }
    LinearLayout infoHolder;
    LinearLayout monitorLayout;

    @Override
    public void setHost(RecordFormFragment fragment) {
        this.fragment = fragment;
        activity = (AppFieldDisplyActivity) fragment.getActivity();
        labelView = this.rootView.findViewById(R.id.lbl);
        errorView = this.rootView.findViewById(R.id.errorMsg);
        dividerView = this.rootView.findViewById(R.id.line);
        iconView = rootView.findViewById(R.id.clearButton);
        // The clear icon starts hidden here, and its own action hides it again.
        iconView.setVisibility(View.INVISIBLE);
        leftLabel = rootView.findViewById(R.id.lblLeft);
        leftValue = rootView.findViewById(R.id.valLeft);
        rightLabel = rootView.findViewById(R.id.lblRight);
        rightValue = rootView.findViewById(R.id.valRight);
        summaryLabel1 = rootView.findViewById(R.id.summaryLbl1);
        summaryLabel2 = rootView.findViewById(R.id.summaryLbl2);
        summaryLabel3 = rootView.findViewById(R.id.summaryLbl3);
        headerLayout = rootView.findViewById(R.id.rl_header);
        monitorLayout = rootView.findViewById(R.id.repeatingMonitor);
        infoHolder = rootView.findViewById(R.id.infoHolder);
        addButton = rootView.findViewById(R.id.addBtn);
        recyclerView = rootView.findViewById(R.id.rv);
        // One adapter per holder; each bind refills it with the field's "summary_values".
        adapter = new SummaryAdapter(fragment);
        recyclerView.setAdapter(adapter);
        applyTheme();
        addButton.setColorFilter(activity.theme.iconColor);
        leftLabel.setTypeface(typefaceProvider.getPrimary());
        leftValue.setTypeface(typefaceProvider.getPrimary());
        rightLabel.setTypeface(typefaceProvider.getPrimary());
        rightValue.setTypeface(typefaceProvider.getPrimary());
    }

    RelativeLayout headerLayout;

    @Override
    public void bindData(JSONObject data, int position) {

        // Rows fetched with the field take precedence. Otherwise the activity's repeating values
        // for this field's "_id" are used, and these may be null.
        if (data.optJSONArray("dataFetchData") != null) {
            dataValues = data.optJSONArray("dataFetchData");
        } else {
            dataValues = activity.getRepeatingValues().optJSONArray(data.optString("_id"));
        }
        // Runs first so pageConfig and the bound field are in place before updateInfoVisibility,
        // updateGrid and updateValues read them.
        loadPageConfig(data);
        updateInfoVisibility();
        adapter.setValues(data.optJSONArray("summary_values"), data);
        adapter.notifyDataSetChanged();
        // Listeners are set only for a field that is not fetched and whose fragment is not
        // loading. Otherwise all three are cleared, because a reused holder could still carry
        // listeners from an earlier bind.
        if (!data.optBoolean("dataFetchSub") && !fragment.isLoading) {
            setListeners();
        } else {
            addButton.setOnClickListener(null);
            rootView.setOnClickListener(null);
            iconView.setOnClickListener(null);
        }
        updateGrid();
        // Marks the field JSON on its first bind; later binds find the flag already true.
        if (!data.optBoolean("primaryUpdate")) {
            JsonUtils.put(data, "primaryUpdate", true);
        }
        updateValues();
        // add是否显示
        if (!data.optBoolean("dataFetchSub") && data.optJSONArray("dataFetchData") == null && !fragment.isLoading){
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
        }
        dividerView.setVisibility(View.VISIBLE);
        applyDisabledState(addButton, data, true);
    }

    /**
     * Monitor config of the linked page, with optional "left" and "right" sides, each carrying
     * "lbl", "formula", "_id" and optionally "unit" and "maxPrecision".
     */
    JSONObject pageConfig;
    SummaryAdapter adapter;
    RecordFormFragment fragment;

    /**
     * Binds the field (label and error) and loads the monitor config of its linked page.
     */
    private void loadPageConfig(JSONObject data) {
        bindFieldData(data);
        pageConfig = activity.getMonitorConfig(data.optString(ApiConfig.APP_ID_KEY), data.optString("linked_page"));
    }

    /**
     * Shows the info block only when there are rows. Inside it, the monitor labels appear only
     * when a config exists, and a missing side leaves its label empty. The config is fetched again
     * from fieldData rather than taken from the bound argument.
     */
    private void updateInfoVisibility() {
        pageConfig = activity.getMonitorConfig(fieldData.optString(ApiConfig.APP_ID_KEY), fieldData.optString("linked_page"));
        if (dataValues != null && dataValues.length() > 0) {
            if (pageConfig != null) {
                String ll = "", rl = "";
                if (pageConfig.optJSONObject("left") != null) {
                    ll = pageConfig.optJSONObject("left").optString("lbl");
                }
                if (pageConfig.optJSONObject("right") != null) {
                    rl = pageConfig.optJSONObject("right").optString("lbl");
                }
                leftLabel.setText(ll);
                rightLabel.setText(rl);
                monitorLayout.setVisibility(View.VISIBLE);
            } else {
                monitorLayout.setVisibility(View.GONE);
            }
            infoHolder.setVisibility(View.VISIBLE);
        } else {
            infoHolder.setVisibility(View.GONE);
        }
    }

    /**
     * For each side with a non-empty formula, evaluates it over dataValues and stores the total in
     * the builder's computedValues under that side's "_id". The total is written via new
     * BigDecimal(double).toString(), which is exact: 12.0 becomes "12", but 0.1 becomes its long
     * binary expansion rather than "0.1". computeValue reads these back with Double.parseDouble.
     */
    private void storeComputedValues(FormDataBuilder dataBuilder) {
        if (pageConfig != null) {
            JSONArray leftFormula;
            leftFormula = (pageConfig.optJSONObject("left") != null ) ? pageConfig.optJSONObject("left").optJSONArray("formula") : null;
            if (pageConfig.optJSONObject("left") != null && leftFormula != null && leftFormula.length() > 0) {
                double leftRes = computeFormula(pageConfig.optJSONObject("left").optJSONArray("formula"));
                dataBuilder.computedValues.remove(pageConfig.optJSONObject("left").optString("_id"));
                dataBuilder.computedValues.put(pageConfig.optJSONObject("left").optString("_id"), new BigDecimal(leftRes).toString());
            }
            JSONArray rightFormula;
            rightFormula = (pageConfig.optJSONObject("right") != null ) ? pageConfig.optJSONObject("right").optJSONArray("formula") : null;
            if (pageConfig.optJSONObject("right") != null && rightFormula != null && rightFormula.length() > 0) {
                double rightRes = computeFormula(pageConfig.optJSONObject("right").optJSONArray("formula"));
                dataBuilder.computedValues.remove(pageConfig.optJSONObject("right").optString("_id"));
                dataBuilder.computedValues.put(pageConfig.optJSONObject("right").optString("_id"), new BigDecimal(rightRes).toString());
            }
        }
    }


    private void setListeners() {
        // The add button and a tap anywhere on the row both go through the same delayed open.
        addButton.setOnClickListener(createAddClickListener());
        rootView.setOnClickListener(createAddClickListener());
        // For repeating fields, clearing first drops the linked page's left and right computed
        // values. It then removes this field's rows from the activity and refreshes the whole form
        // adapter, so every field rebinds.
        iconView.setOnClickListener(new ActionClickListener(fragment, fieldData) {
            @Override
            public void onAction() {
                if (fieldData.optString("type").equals("repeating")) {
                    JSONObject linkedPage = activity.getMonitorConfig(fieldData.optString(ApiConfig.APP_ID_KEY), fieldData.optString("linked_page"));
                    if (linkedPage != null) {
                        if (linkedPage.optJSONObject("left") != null) {
                            activity.removeComputedValue(linkedPage.optJSONObject("left").optString("_id"));
                        }
                        if (linkedPage.optJSONObject("right") != null) {
                            activity.removeComputedValue(linkedPage.optJSONObject("right").optString("_id"));

                        }
                    }
                }
                iconView.setVisibility(View.INVISIBLE);
                activity.getRepeatingValues().remove(fieldData.optString("_id"));
                fragment.adapter.notifyDataSetChanged();
            }
        });
    }

    private View.OnClickListener createAddClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handler == null) {
                    handler = new Handler();
                }

                handler.removeCallbacksAndMessages(null); // 去掉所有任务。

                // Each tap cancels any pending open and schedules r 300 ms later, so a quick run
                // of taps opens the page once, 300 ms after the last tap.
                handler.postDelayed(
                        r,
                        300
                );
            }

        };
    }

    // Evaluates the formula once per data row and sums the results; a failed row adds nothing to the sum.
    public double computeFormula(JSONArray tempFormulaJson) {
        // Example: tokens "2", "*" and a price field over rows with prices 5 and 7 build "2*5" and
        // "2*7", so the total is 10 + 14 = 24.
        double totalValue = 0;
        if(dataValues == null) {
            return 0;
        }
        // One resolver in summary mode serves all rows; each field token is resolved against the
        // current row.
        FieldValueResolver resolver = new FieldValueResolver("summary_fields");
        for ( int i = 0; i < dataValues.length(); i++) {
            String totalStr = "";
            for (int j = 0; j < tempFormulaJson.length(); j++) {
                // Every listed type appends the token's "value" text as it is; a type that is not
                // listed adds nothing to the expression.
                switch (tempFormulaJson.optJSONObject(j).optString("type")) {
                    case "number":
                        totalStr += tempFormulaJson.optJSONObject(j).optString("value");
                        break;
                    case "operator plus":
                        totalStr += tempFormulaJson.optJSONObject(j).optString("value");

                        break;
                    case "operator minus":
                        totalStr += tempFormulaJson.optJSONObject(j).optString("value");
                        break;
                    case "operator multiply":
                        totalStr += tempFormulaJson.optJSONObject(j).optString("value");
                        break;
                    case "operator divided":
                        totalStr += tempFormulaJson.optJSONObject(j).optString("value");
                        break;
                    case "operator openbraket":
                        totalStr += tempFormulaJson.optJSONObject(j).optString("value");
                        break;
                    case "operator closebrakets":
                        totalStr += tempFormulaJson.optJSONObject(j).optString("value");
                        break;
                    case "field":
                        ArrayList<JSONObject> rows = new ArrayList<>();

                        rows.add(dataValues.optJSONObject(i));
                        resolver.setSummaryMode(true);
                        Object f_val = resolver.resolveValue(
                                tempFormulaJson.optJSONObject(j).optJSONObject("field"),
                                dataValues.optJSONObject(i)
                        );
                        // an empty value after a division counts as 1, elsewhere as 0
                        if (totalStr.length() > 0 && totalStr.substring(totalStr.length() - 1).equals("/") ) {
                            totalStr += (f_val.toString().trim().equals("")) ? "1" : f_val;
                        } else {
                            totalStr += (f_val.toString().trim().equals("")) ? "0" : f_val;

                        }
                        break;
                }

            }
            try {
                Double computeVal = AppUtils.evaluate(totalStr);
                totalValue += computeVal;
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return totalValue;
    }

    /**
     * The header is shown only for grid display, and either "displayType" or "displyType" counts.
     * With no rows, the header visibility is left as it was and the row background is set to
     * white.
     */
    private void updateGrid() {
        if (dataValues != null && dataValues.length() > 0 ) {
            if (fieldData.optString("displayType").equals("grid") || fieldData.optString("displyType").equals("grid") ) {
                headerLayout.setVisibility(View.VISIBLE);
                JSONObject linkedPage = activity.getPageConfig(fieldData.optString("linked_page"));
                if (linkedPage.optJSONObject("leftTopLbl") != null) {
                    summaryLabel1.setText(resolveLabel(linkedPage.optJSONObject("leftTopLbl")));
                }
                if (linkedPage.optJSONObject("leftBottom1Lbl") != null) {
                    summaryLabel2.setText(resolveLabel(linkedPage.optJSONObject("leftBottom1Lbl")));
                }
                if (linkedPage.optJSONObject("rightLbl") != null) {
                    summaryLabel3.setText(resolveLabel(linkedPage.optJSONObject("rightLbl")));
                }
            } else {
                headerLayout.setVisibility(View.GONE);

            }
        } else {
            rootView.setBackgroundColor(Color.WHITE);
        }
    }
    /**
     * A side without a formula shows empty text. Each total comes from computeValue and is
     * formatted to "maxPrecision" fraction digits (default 3), with an optional unit placed before
     * it when "pos" is "prepend" and after it otherwise. For example, 1234.5678 with precision 2
     * and a prepended "$" in a US English locale gives "$1,234.57". When pageConfig is null, both
     * texts keep their previous values.
     */
    private void updateValues() {
        if (pageConfig != null) {
            String ll = "", rl = "";
            if (pageConfig.optJSONObject("left") != null && pageConfig.optJSONObject("left").optJSONArray("formula") != null && pageConfig.optJSONObject("left").optJSONArray("formula").length() > 0) {
                double lltotal = computeValue(pageConfig.optJSONObject("left"));
                int leftMaxPrecission = pageConfig.optJSONObject("left").optInt("maxPrecision", 3);
                if (pageConfig.optJSONObject("left").optJSONObject("unit") != null) {
                    if (pageConfig.optJSONObject("left").optJSONObject("unit").optString("pos").equals("prepend")) {
                        ll = pageConfig.optJSONObject("left").optJSONObject("unit").optString("value") + formatNumber(lltotal, leftMaxPrecission, activity.getUserId());
                    } else {
                        ll = formatNumber(lltotal, leftMaxPrecission, activity.getUserId()) + pageConfig.optJSONObject("left").optJSONObject("unit").optString("value");
                    }
                } else {
                    ll =  formatNumber(lltotal, leftMaxPrecission, activity.getUserId());
                }

            }
            if (pageConfig.optJSONObject("right") != null && pageConfig.optJSONObject("right").optJSONArray("formula") != null && pageConfig.optJSONObject("right").optJSONArray("formula").length() > 0) {
                double rltotal = computeValue(pageConfig.optJSONObject("right"));
                int rightMaxPrecission = pageConfig.optJSONObject("right").optInt("maxPrecision", 3);
                if (pageConfig.optJSONObject("right").optJSONObject("unit") != null) {
                    if (pageConfig.optJSONObject("right").optJSONObject("unit").optString("pos").equals("prepend")) {
                        rl = pageConfig.optJSONObject("right").optJSONObject("unit").optString("value") + formatNumber(rltotal, rightMaxPrecission, activity.getUserId());

                    } else {
                        rl = formatNumber(rltotal, rightMaxPrecission, activity.getUserId()) + pageConfig.optJSONObject("right").optJSONObject("unit").optString("value");
                    }
                } else {
                    rl = formatNumber(rltotal, rightMaxPrecission, activity.getUserId());
                }

            }
            leftValue.setText(ll);
            rightValue.setText(rl);
        }
    }

    /**
     * The locale comes from the "locale" entry of the stored user details, itself a JSON string
     * with "language" and "country"; if that entry is missing or empty, the device default is
     * used. Any failure returns String.valueOf instead, e.g. 12.5 gives "12.5".
     */
    private String formatNumber(Object obj, int precn, String usrid) {
        try {
            JSONObject userDetails = JsonUtils.parseObject(PrefsHelper.getJson(CalronoApplication.getInstance().getApplicationContext(), "userDetails_" + usrid).optString("locale"));
            NumberFormat formatter = null;
            if (userDetails != null && userDetails.length() > 0) {
                formatter = NumberFormat.getNumberInstance(new Locale(userDetails.optString("language"), userDetails.optString("country")));
            } else {
                formatter = NumberFormat.getNumberInstance(Locale.getDefault());
            }
            formatter.setMaximumFractionDigits(precn);
            String output = formatter.format(obj);
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(obj);
    }

    /**
     * When the form state holds any computed values, the stored value for this side's "_id" is
     * parsed and the formula is not evaluated again; a side missing from a non-empty map yields 0.
     * Only a null or empty map falls back to computeFormula over dataValues.
     */
    private Double computeValue(JSONObject fvalue) {
        return (fragment.formState.computedValues != null && fragment.formState.computedValues.size() > 0 ) ? ( (fragment.formState.computedValues.containsKey(fvalue.optString("_id")) ? Double.parseDouble(fragment.formState.computedValues.get(fvalue.optString("_id"))) : 0)) : computeFormula(fvalue.optJSONArray("formula"));
    }

    /**
     * Called while the form is built; decides whether this field enters formFields and prepares
     * its totals and row labels.
     */
    @Override
    public void collectDisplay(FormDataBuilder dataBuilder, ArrayList<JSONObject> formFields, JSONObject jsonObject, String t, JSONObject linkPage) {
        if (t.equals("dataFetchSub")) {
            JsonUtils.put(jsonObject, "dataFetchSub", true);
        }
        FieldValueResolver resolver = new FieldValueResolver("summary_fields", dataBuilder.getPage().pageStack);
        JSONObject lPage = dataBuilder.findLinkedPage(jsonObject);
        JsonUtils.put(jsonObject, "summary_fields", lPage);
        // This field's rows are read from linkPage under the field's "_id" and replace dataValues.
        this.dataValues = linkPage.optJSONArray(jsonObject.optString("_id"));
        // When the summary type is "count" and there are rows, a separate copy marked
        // "dataFetchSub" is listed, with the row count as its "text" (e.g. 3 rows give 3). The
        // field itself is not added, and no totals or row labels are built. A count with no rows
        // takes the other branch.
        if (jsonObject.optString(ApiConfig.SUMMARY_TYPE_KEY).equals("count") && dataValues != null && dataValues.length() > 0) {

            // Copied through its string form so the changes below leave jsonObject untouched.
            JSONObject jmap = JsonUtils.parseObject(jsonObject.toString());
            JsonUtils.put(jmap, "lbl", jsonObject.optString("lbl"));
            JsonUtils.put(jmap, "sub_type", "dataFetchSub");
            JsonUtils.put(jmap, "text", dataValues.length());
            formFields.add(jmap);
        } else {
            // A fetched field is listed only when it has rows, and it carries them as
            // "dataFetchData" for bindData.
            if (t.equals("dataFetchSub")) {
                JsonUtils.put(jsonObject, "dataFetchSub", true);
                JsonUtils.put(jsonObject, "dataFetchData", dataValues);
                if (dataValues != null) {
                    formFields.add(jsonObject);
                }
            } else {
                // Otherwise the field is always listed outside edit mode, and in edit mode only
                // when it has rows.
                if (!dataBuilder.editMode || dataBuilder.editMode && dataValues != null) {
                    formFields.add(jsonObject);
                }
            }
            // Must be set here because storeComputedValues reads it together with the dataValues
            // assigned above.
            pageConfig = dataBuilder.getPage().getMonitorConfig(jsonObject.optString(ApiConfig.APP_ID_KEY), jsonObject.optString("linked_page"));
            storeComputedValues(dataBuilder);
            if (dataValues != null) {
                JSONArray resultValues = new JSONArray();
                // For each row, builds its label values and registers it as repeating item i. The
                // result is tagged with the fetched flag, the row itself when fetched, and the
                // field's "_id". The list becomes "summary_values", which bindData passes to the
                // adapter.
                for ( int i = 0; i < dataValues.length(); i++) {
                    JSONObject selectedObj = dataValues.optJSONObject(i);
                    JSONObject jv = dataBuilder.buildLabelValues(selectedObj, lPage, resolver);
                    dataBuilder.makeRepeatingItem(jsonObject, selectedObj, i);

                    JsonUtils.put(jv, "dataFetchSub", t.equals("dataFetchSub"));
                    if (t.equals("dataFetchSub")) {
                        JsonUtils.put(jv, "dataFetchData", selectedObj);
                    }
                    JsonUtils.put(jv, "_id",  jsonObject.optString("_id"));
                    resultValues.put(jv);
                }
                JsonUtils.put(jsonObject, "summary_values", resultValues);
            }
        }
    }

    @Override
    public void collectRepeating(FormDataBuilder formData, ArrayList<JSONObject> formFields, JSONObject jo, String t, JSONObject rDField) {

    }

    @Override
    public void onDone() { }

    @Override
    public void collectEditable(FormDataBuilder formData, ArrayList<JSONObject> formFields, JSONObject jsonObject, String t, JSONObject data) {
        // When the field's "stage_id" matches the record's "stageId", the record itself is used.
        // Otherwise the row for the field's stage is looked up in "nodes", falling back to the
        // record when none is found. Either way, the work is handed to collectDisplay.
        JSONObject dataRow = null;
        boolean isDefault = jsonObject.optString("stage_id").equals(data.optString("stageId"));
        if (!isDefault) {
            dataRow = formData.dataFetcher.findStageData(jsonObject, data.optJSONObject("nodes"));
        }
        collectDisplay(formData,formFields,jsonObject,t,(dataRow == null ) ? data : dataRow);
    }

}
