/*
 * Lists offline reports as selectable rows for a dropdown field and hands the choice back to
 * DropdownOfflineReportListActivity. Rows come from the public items list, which starts empty and
 * must be filled by the caller. Each row shows up to three summary values chosen by the field's
 * summary_fields config. Selection state is the caller's map of report id to report: single-select
 * finishes the activity with the clicked report as its result, while multi-select toggles entries
 * in that map in place. Formatted labels are cached per report key unless useCache is turned off.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineReportListAdapter extends RecyclerView.Adapter<OfflineReportListAdapter.ReportViewHolder> {
    JSONArray reportArray;
    JSONObject field;
    public ArrayList<JSONObject> items;
    String fieldId;
    /**
     * Formatted labels per report key, filled on first bind and never refreshed. While useCache is
     * true, a report edited after it was shown keeps its old labels.
     */
    HashMap<String, JSONObject> labelCache = new HashMap<>();
    HashMap<String, JSONArray> arrayCache = new HashMap<>();
    /**
     * When false, every bind formats the values again and also clears rows whose summary field is
     * missing.
     */
    public boolean useCache = true;
    /**
     * Same map object the caller passed in, so toggles made here are visible to the caller without
     * copying back.
     */
    Map<String, JSONObject> selected;
    /**
     * In single-select mode, the checkbox last checked, kept so the next click can uncheck it
     * before checking another.
     */
    CheckBox lastCheckedBox;
    /**
     * True only when the field type is exactly multiSelect; any other type behaves as
     * single-select.
     */
    boolean multiSelect;
    JSONObject summaryFields;
    FieldValueResolver summaryFormatter;
    SummaryFieldResolver stageFormatter;
    private final DropdownOfflineReportListActivity activity;

    public OfflineReportListAdapter(DropdownOfflineReportListActivity activity,
                              JSONObject field,
                              JSONArray reports,
                              String fieldId,
                              Map<String, JSONObject> selectedReports,
                              boolean haveParent) {
        this.activity = activity;
        this.reportArray = reports;
        this.field = field;
        this.items = new ArrayList<>();
        this.fieldId = fieldId;
        this.selected = selectedReports;
        summaryFields = field.optJSONObject("summary_fields");
        multiSelect = field.optString("type").equals("multiSelect");
        summaryFormatter = new FieldValueResolver("summary_fields");
        stageFormatter = new SummaryFieldResolver("summary_fields");
        summaryFormatter.setMultiSelect(haveParent);
    }

    class ReportViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView titleView;
        private TextView topLabel;
        private TextView bottom1LabelView;
        private TextView bottom1ValueView;
        private TextView bottom2LabelView;
        private TextView bottom2ValueView;

        ReportViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.lbl1);
            topLabel = itemView.findViewById(R.id.leftTopLbl);
            bottom1LabelView = itemView.findViewById(R.id.leftBottom1LblVal);
            bottom1ValueView = itemView.findViewById(R.id.leftBottom1Val);
            bottom2LabelView = itemView.findViewById(R.id.leftBottom2LblVal);
            bottom2ValueView = itemView.findViewById(R.id.leftBottom2Val);
            checkBox = itemView.findViewById(R.id.chk);
        }

        /**
         * Sets the check state from the selected map by _id and fills the labels. It then stores
         * the position in the checkbox tag, which the click listener reads back to find the
         * report.
         */
        void bind(JSONObject report, final int position) {
            if (selected.containsKey(report.optString("_id"))) {
                checkBox.setChecked(true);
                // A checked box seen during binding is remembered, so when the list opens with a
                // preselected report, the first click can uncheck it.
                if (!multiSelect) {
                    lastCheckedBox = checkBox;
                }
            } else {
                checkBox.setChecked(false);
            }
            try {

                String key = null;
                // Reports with an empty _id use temporary_report_id as the cache key; a report
                // with neither gets the empty string as its key.
                if (report.optString("_id").equals("")) {
                    key = report.optString("temporary_report_id");
                } else {
                    key = report.optString("_id");
                }
                if (useCache) {
                    JSONObject labels = null;

                    // The first bind of a key formats the values and stores them; later binds,
                    // including those after scrolling, reuse the stored object.
                    if (labelCache.containsKey(key)) {
                        labels = labelCache.get(key);
                    } else {
                        labels = buildLabelValues(report);
                        labelCache.put(key, labels);
                    }
                    if (labels != null) {
                        topLabel.setText(labels.optString("leftTopLbl"));
                        bottom1ValueView.setText(labels.optString("leftBottom1Lbl"));
                        bottom2ValueView.setText(labels.optString("leftBottom2Lbl"));
                    }

                    // In cache mode the header text is the configured lbl of the top field, while
                    // the formatted top value goes to topLabel.
                    if (summaryFields != null) {
                        if (summaryFields.optJSONObject("leftTopLbl") != null)
                            titleView.setText(summaryFields.optJSONObject("leftTopLbl").optString("lbl"));
                        if (summaryFields.optJSONObject("leftMiddleLbl") != null)
                            bottom1LabelView.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));
                        if (summaryFields.optJSONObject("leftBottomLbl") != null)
                            bottom2LabelView.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));
                    }
                } else {
                    // Without the cache, titleView is left untouched, and missing fields get empty
                    // text so a recycled row does not keep another report's values.
                    if (summaryFields != null) {

                        if (summaryFields.optJSONObject("leftTopLbl") != null)
                            topLabel.setText(summaryFormatter.formatValue(summaryFields.optJSONObject("leftTopLbl"), report).toString());
                        else
                            topLabel.setText("");
                        if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                            bottom1LabelView.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));
                            bottom1ValueView.setText(summaryFormatter.formatValue(summaryFields.optJSONObject("leftMiddleLbl"), report).toString());
                        } else {
                            bottom1LabelView.setText("");
                            bottom1ValueView.setText("");
                        }
                        if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                            bottom2LabelView.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));
                            bottom2ValueView.setText(summaryFormatter.formatValue(summaryFields.optJSONObject("leftBottomLbl"), report).toString());
                        } else {
                            bottom2LabelView.setText("");
                            bottom2ValueView.setText("");
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while formatting is only logged; the row keeps whatever it already
                // showed and still gets its tag and click listeners below.
                e.printStackTrace();
            }

            checkBox.setTag(position);
            // Both the row and its checkbox get a fresh listener on every bind. The listener finds
            // the checkbox through R.id.chk, which for the checkbox itself resolves to the clicked
            // view.
            itemView.setOnClickListener(createItemClickListener());
            checkBox.setOnClickListener(createItemClickListener());


        }
    }

    /**
     * Single-select unchecks the previous box and checks the clicked one. After 300 ms it returns
     * result code 1 with fieldId, the field JSON, the report JSON and its _id, then finishes the
     * activity. Multi-select waits 300 ms, then toggles the report's _id in the selected map and
     * sets the box to match.
     */
    private View.OnClickListener createItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!multiSelect) {
                    if (lastCheckedBox != null) {
                        lastCheckedBox.setChecked(false);
                    }
                    CheckBox clickedBox = v.findViewById(R.id.chk);
                    clickedBox.setChecked(true);
                    lastCheckedBox = clickedBox;
                    // Builds a JSONArray from the string form of items at click time; the delayed
                    // code reads the report from it at the position stored in the checkbox tag.
                    JSONArray reports = JsonUtils.parseArray(items.toString());
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int position = (int) clickedBox.getTag();
                            Intent i = new Intent();
                            i.putExtra("fieldId", fieldId);
                            i.putExtra("field", field.toString());
                            i.putExtra("report", reports.optJSONObject(position).toString());
                            i.putExtra("report_id", reports.optJSONObject(position).optString("_id"));
                            activity.setResult(1, i);
                            activity.finish();
                        }
                    }, 300);

                } else {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CheckBox v2 = v.findViewById(R.id.chk);
                            int position = Integer.parseInt(v2.getTag().toString());
                            JSONObject report = items.get(position);
                            if (selected.containsKey(report.optString("_id"))) {
                                selected.remove(report.optString("_id"));
                                v2.setChecked(false);
                            } else {
                                selected.put(report.optString("_id"), report);
                                v2.setChecked(true);
                            }
                        }
                    }, 300);

                }

            }
        };
    }

    /**
     * Produces an object with keys leftTopLbl, leftBottom1Lbl and leftBottom2Lbl from the summary
     * fields leftTopLbl, leftMiddleLbl and leftBottomLbl. A field that is not configured leaves
     * its key out, and bind then shows empty text through optString.
     */
    private JSONObject buildLabelValues(final JSONObject report) {
        report.optString(report.optString("_id").equals("") ? "temporary_report_id" : "_id");
        JSONObject reportLbls = new JSONObject();
        if (summaryFields != null) {
            if (summaryFields.optJSONObject("leftTopLbl") != null) {
                // A top field with no stage_id is resolved through the stage resolver; one that
                // has a stage_id is formatted like the other fields.
                if (summaryFields.optJSONObject("leftTopLbl").optString("stage_id").equals("")) {
                    JsonUtils.put(reportLbls, "leftTopLbl", stageFormatter.resolveStage(summaryFields.optJSONObject("leftTopLbl"), report));
                } else {
                    putLabel(reportLbls, "leftTopLbl", summaryFormatter.formatValue(summaryFields.optJSONObject("leftTopLbl"), report).toString());
                }
            }
            if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                putLabel(reportLbls, "leftBottom1Lbl", summaryFormatter.formatValue(summaryFields.optJSONObject("leftMiddleLbl"), report).toString());
            }
            if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                putLabel(reportLbls, "leftBottom2Lbl", summaryFormatter.formatValue(summaryFields.optJSONObject("leftBottomLbl"), report).toString());
            }
        }
        return reportLbls;
    }

    private void putLabel(JSONObject reportLbls, String key, String value) {
        JsonUtils.put(reportLbls, key, value);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final ReportViewHolder holder, final int position) {
        JSONObject report = items.get(position);
        holder.bind(report, position);
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.app_view_list_item, null, false);
        return new ReportViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
