/*
 * Shows a list of report JSON objects as checkable rows, each with up to three label/value pairs
 * and an optional image carousel taken from the field's "summary_fields" config. getView reuses a
 * view holder per row. When useSummaryValues is true it fills the row from buildRowValues, whose
 * results are cached per record id; otherwise it resolves the summary slots directly without
 * caching or formatting. Rows and checkboxes share one click behaviour that reads the row position
 * from the checkbox tag. In multi-select mode it toggles the report in the caller's
 * selectedReports map. In single-select mode it returns the chosen report to the activity and
 * finishes it. reports starts as an empty array, so the list shows nothing until the public field
 * is given data.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.FormatUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropdownAdapter extends BaseAdapter {
    private final DropdownActivity activity;
    JSONArray fieldValues;
    JSONObject field;
    JSONObject summaryFields;
    /**
     * Map supplied by the caller, keyed by each report's "_id" string; multi-select clicks add and
     * remove entries in this same map, and getView reads it to restore check states.
     */
    Map<String, JSONObject> selectedReports;
    /**
     * In single-select mode, the checkbox currently shown as checked, so the next selection can
     * uncheck it first.
     */
    CheckBox lastChecked;
    String fieldId;
    boolean multiSelect;
    FieldValueResolver summaryFormatter;
    SummaryFieldResolver summaryCalculator;
    /**
     * True renders formatted values built by buildRowValues and cached per record; false renders
     * the raw resolver output for each slot on every bind.
     */
    public boolean useSummaryValues = true;
    public JSONArray reports;
    CarouselAdapter imageAdapter;

    /**
     * Built row values keyed by record id ("_id", or "temporary_report_id" when "_id" is empty);
     * once an id is present its stored values are reused on every later bind.
     */
    HashMap<String, JSONObject> cachedReports = new HashMap<String, JSONObject>();
    HashMap<String, JSONArray> cachedArrays = new HashMap<String, JSONArray>();


    /**
     * summaryMode only configures summaryFormatter; multi-select is on exactly when the field's
     * "type" is "multiSelect", and a field without "summary_fields" leaves summaryFields null so
     * rows get no label content.
     */
    public DropdownAdapter(DropdownActivity activity, JSONObject field, JSONArray values, String fieldId, Map<String, JSONObject> selectedReports, boolean summaryMode) {
        this.activity = activity;
        this.fieldValues = values;
        this.field = field;
        this.reports = new JSONArray();
        this.fieldId = fieldId;
        this.selectedReports = selectedReports;
        this.summaryFields = field.optJSONObject("summary_fields");
        this.multiSelect = field.optString("type").equals("multiSelect");
        summaryFormatter = new FieldValueResolver("summary_fields");
        summaryCalculator = new SummaryFieldResolver("summary_fields");
        summaryFormatter.setSummaryMode(summaryMode);

    }



    @Override
    public int getCount() {
        // reports is public and can be replaced from outside, including with null, which yields an
        // empty list.
        if (reports != null) {
            return reports.length();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Built fresh for every bind and attached to both the row view and its checkbox, so tapping
     * either one leads here.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (multiSelect) {
                    // Multi-select acts 300 ms after the tap; findViewById on a view returns that
                    // view itself when its id matches, so this works whether the row or the
                    // checkbox itself was tapped.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CheckBox c = (CheckBox) view.findViewById(R.id.chk);
                            // The tag is the Integer position stored in getView, read here through
                            // its string form.
                            final int position = Integer.parseInt(c.getTag().toString());
                            JSONObject report = reports.optJSONObject(position);
                            if (selectedReports.containsKey(report.optString("_id"))) {
                                selectedReports.remove(report.optString("_id"));
                                // Check states are set explicitly from the map rather than left to
                                // the tap, because tapping the checkbox already toggled it; this
                                // keeps the box in step with selectedReports.
                                c.setChecked(false);
                            } else {
                                selectedReports.put(report.optString("_id"), report);
                                c.setChecked(true);
                            }
                        }
                    }, 300);

                } else {

                    // Single select allows one visible check, so the previously checked box is
                    // cleared before the new one is marked.
                    if (lastChecked != null) {
                        lastChecked.setChecked(false);
                    }

                    final CheckBox c = view.findViewById(R.id.chk);
                    c.setChecked(true);
                    lastChecked = c;
                    // The delayed runnable reads from this local array, parsed from the current
                    // reports' JSON text, instead of the field.
                    final JSONArray reports = JsonUtils.toJsonArray(DropdownAdapter.this.reports.toString());
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Auto-unboxes the Integer position tag written in getView.
                            int position = (int) c.getTag();
                            Intent i = new Intent();
                            i.putExtra("fieldId", fieldId);
                            i.putExtra("field", field.toString());
                            // Result extras carry the field id, the field JSON, the selected
                            // report JSON and its "_id"; result code 1 is returned, with
                            // dependantFields added only when the activity holds some.
                            i.putExtra("report", reports.optJSONObject(position).toString());
                            i.putExtra("report_id", reports.optJSONObject(position).optString("_id"));

                            if (activity.dependantFields != null)
                                i.putExtra("dependantFields", activity.dependantFields.toString());
                            activity.setResult(1, i);
                            activity.finish();
                        }
                    }, 300);

                }
            }
        };
    }

    /**
     * Maps three summary slots onto row keys: "leftTopLbl" to leftTopLbl/leftTopVal,
     * "leftMiddleLbl" to leftBottom1Lbl/Val and "leftBottomLbl" to leftBottom2Lbl/Val, plus
     * "image" from the first "images" entry; with no summaryFields it returns an empty object.
     */
    private JSONObject buildRowValues(final JSONObject report) {
        final String recordId = report.optString("_id").equals("") ? report.optString("temporary_report_id") : report.optString("_id");
        JSONObject values = new JSONObject();
        if (summaryFields != null) {
            JSONObject imageField = null;
            if (summaryFields.optJSONArray("images") != null &&
                    summaryFields.optJSONArray("images").length() > 0) {
                imageField = summaryFields.optJSONArray("images").optJSONObject(0);
                // The first configured image is resolved with the "field_ata" resolver; getView
                // later parses the stored "image" value as a JSON array.
                FieldValueResolver resolver = new FieldValueResolver("field_ata");
                JsonUtils.put(values, "image", resolver.resolve(imageField, report));
            }
            // A slot is skipped when it is the same media field already shown as the image, so the
            // same item is not shown twice.
            if (summaryFields.optJSONObject("leftTopLbl") != null
                    && !isSameImage(imageField, summaryFields.optJSONObject("leftTopLbl"))) {
                putValue(values, "leftTopLbl", summaryFields.optJSONObject("leftTopLbl").optString("lbl"));
                // Top slot only: with an empty "stage_id" the value comes from
                // summaryCalculator.calculate; otherwise summaryFormatter resolves it and the
                // string is then formatted with the activity's format options.
                if (summaryFields.optJSONObject("leftTopLbl").optString("stage_id").equals("")) {
                    JsonUtils.put(values,"leftTopVal",FormatUtils.format(summaryFields.optJSONObject("leftTopLbl"), summaryCalculator.calculate(summaryFields.optJSONObject("leftTopLbl"), report), activity.getFormatOptions()));
                } else {
                    putValue(values, "leftTopVal", FormatUtils.format(summaryFields.optJSONObject("leftTopLbl"), summaryFormatter.resolve(summaryFields.optJSONObject("leftTopLbl"), report).toString(), activity.getFormatOptions()).toString());

                }
            }

            if (summaryFields.optJSONObject("leftMiddleLbl") != null
                    && !isSameImage(imageField, summaryFields.optJSONObject("leftMiddleLbl"))) {
                putValue(values, "leftBottom1Lbl", summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));
                putValue(values, "leftBottom1Val", FormatUtils.format(summaryFields.optJSONObject("leftMiddleLbl"), summaryFormatter.resolve(summaryFields.optJSONObject("leftMiddleLbl"), report).toString(), activity.getFormatOptions()).toString());
            }

            if (summaryFields.optJSONObject("leftBottomLbl") != null
                    && !isSameImage(imageField, summaryFields.optJSONObject("leftBottomLbl"))) {
                putValue(values, "leftBottom2Lbl", summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));
                putValue(values, "leftBottom2Val", FormatUtils.format(summaryFields.optJSONObject("leftBottomLbl"), summaryFormatter.resolve(summaryFields.optJSONObject("leftBottomLbl"), report).toString(), activity.getFormatOptions()).toString());
            }
        }
        return values;
    }

    /**
     * True only when both objects exist, the second has type "media" and their "_id" strings
     * match; e.g. image {_id:"a"} against slot {type:"media", _id:"a"} gives true, but the same
     * slot with type "text" gives false.
     */
    private boolean isSameImage(JSONObject image1, JSONObject image2) {
        if ((image1 != null && image2 != null) && (image2.optString("type").equals("media"))) {
            return image1.optString("_id").equals(image2.optString("_id"));
        }
        return false;
    }

    private void putValue(JSONObject row, String attr, String value) {
        JsonUtils.put(row, attr, value);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DropdownViewHolder holder;
        // New rows inflate the layout, cache their child views in a holder and set fonts once;
        // recycled rows get the holder back from the view tag and keep those fonts.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.app_view_list_item, parent, false);
            holder = new DropdownViewHolder();
            holder.topLeftLabel = (TextView) convertView.findViewById(R.id.lbl1);
            holder.topLeftValue = (TextView) convertView.findViewById(R.id.leftTopLbl);
            holder.middleLabel = (TextView) convertView.findViewById(R.id.leftBottom1LblVal);
            holder.middleValue = (TextView) convertView.findViewById(R.id.leftBottom1Val);
            holder.bottomLabel = (TextView) convertView.findViewById(R.id.leftBottom2LblVal);
            holder.bottomValue = (TextView) convertView.findViewById(R.id.leftBottom2Val);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk);
            holder.imagePager = (ViewPager2) convertView.findViewById(R.id.carouselViewPager);
            holder.positionText = (TextView) convertView.findViewById(R.id.tv_position);
            holder.imageLayout = (FrameLayout) convertView.findViewById(R.id.image_layout);
            holder.emptyImageLayout = (LinearLayout) convertView.findViewById(R.id.empty_image_layout);

            holder.topLeftValue.setTypeface(activity.app.fonts.bold());
            holder.middleLabel.setTypeface(activity.app.fonts.regular());
            holder.middleValue.setTypeface(activity.app.fonts.regular());
            holder.bottomLabel.setTypeface(activity.app.fonts.regular());
            holder.bottomValue.setTypeface(activity.app.fonts.regular());
            convertView.setTag(holder);
        } else {
            holder = (DropdownViewHolder) convertView.getTag();
        }
        holder.position = position;
        JSONObject report = this.reports.optJSONObject(position);
        // Recycled rows carry old check states, so each bind sets the state again from
        // selectedReports; in single-select mode a selected row becomes lastChecked so a later tap
        // can clear it.
        if (selectedReports.containsKey(report.optString("_id"))) {
            holder.checkBox.setChecked(true);
            if (!multiSelect) {
                lastChecked = holder.checkBox;
            }
        } else {
            holder.checkBox.setChecked(false);
        }

        // Any exception while building or showing values is printed and the row is left partly
        // filled; the tag and click listeners below are still set.
        try {
            // Reset on every bind because a recycled row may have shown the empty-image
            // placeholder for a different report.
            holder.emptyImageLayout.setVisibility(View.GONE);
            final String recordId = report.optString("_id").equals("") ? report.optString("temporary_report_id") : report.optString("_id");
            if (useSummaryValues) {
                JSONObject values;
                if (cachedReports.containsKey(recordId)) {
                    values = cachedReports.get(recordId);
                } else {
                    values = buildRowValues(report);
                    cachedReports.put(recordId, values);
                }

                if (values != null) {
                    holder.topLeftLabel.setText(values.optString("leftTopLbl"));
                    holder.middleLabel.setText(values.optString("leftBottom1Lbl"));
                    holder.bottomLabel.setText(values.optString("leftBottom2Lbl"));

                    holder.topLeftValue.setText(values.optString("leftTopVal"));
                    holder.middleValue.setText(values.optString("leftBottom1Val"));
                    holder.bottomValue.setText(values.optString("leftBottom2Val"));
                    if (values.has("image")) {
                        final JSONArray images = JsonUtils.toJsonArray(values.optString("image"));
                        if(images != null && images.length() > 0) {
                            holder.imageLayout.setVisibility(View.VISIBLE);
                            // The previous report's page callback is removed before a new one is
                            // added, so one pager never updates its counter for two image sets.
                            if (holder.pageCallback != null) {
                                holder.imagePager.unregisterOnPageChangeCallback(holder.pageCallback);
                            }
                            imageAdapter = new CarouselAdapter(activity, images, report, null);
                            holder.imagePager.setAdapter(imageAdapter);
                            // Counter starts at page 1; e.g. with 3 images it shows (1, 3), and
                            // selecting page index 2 later shows (3, 3).
                            holder.positionText.setText(activity.getString(R.string.image_count_text, 1, images.length()));
                            DropdownViewHolder currentHolder = holder;
                            holder.pageCallback = new ViewPager2.OnPageChangeCallback() {
                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    super.onPageScrollStateChanged(state);
                                }

                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    super.onPageSelected(position);
                                    currentHolder.positionText.setText(activity.getString(R.string.image_count_text, position + 1, images.length()));
                                }
                            };
                            holder.imagePager.registerOnPageChangeCallback(holder.pageCallback);

                        }else{
                            holder.imageLayout.setVisibility(View.GONE);
                            holder.emptyImageLayout.setVisibility(View.VISIBLE);
                        }

                    }else{
                        // With no "image" key the carousel is hidden and the placeholder stays
                        // hidden from the reset above.
                        holder.imageLayout.setVisibility(View.GONE);
                    }

                }

            } else if (summaryFields != null) {
                // Direct path: unformatted resolver output is shown on every bind, and each
                // missing slot's value text is cleared.
                if (summaryFields.optJSONObject("leftTopLbl") != null) {
                    holder.topLeftValue.setText(summaryFormatter.resolve(summaryFields.optJSONObject("leftTopLbl"), report).toString());
                    holder.topLeftLabel.setText(summaryFields.optJSONObject("leftTopLbl").optString("lbl"));
                } else {
                    holder.topLeftValue.setText("");
                }
                if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                    holder.middleLabel.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));
                    holder.middleValue.setText(summaryFormatter.resolve(summaryFields.optJSONObject("leftMiddleLbl"), report).toString());
                } else {
                    holder.middleLabel.setText("");
                    holder.middleValue.setText("");
                }
                if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                    holder.bottomLabel.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));
                    holder.bottomValue.setText(summaryFormatter.resolve(summaryFields.optJSONObject("leftBottomLbl"), report).toString());
                } else {
                    holder.bottomLabel.setText("");
                    holder.bottomValue.setText("");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Position stored here is what the click listeners read to find the report.
        holder.checkBox.setTag(position);
        // Replaces any listener from the row's previous bind with one for this bind.
        convertView.setOnClickListener(createClickListener());
        holder.checkBox.setOnClickListener(createClickListener());
        return convertView;
    }

    /**
     * Cached child views of one row, kept in the row's tag; pageCallback is stored so the next
     * bind can unregister it.
     */
    static class DropdownViewHolder {
        private TextView topLeftLabel;
        private TextView topLeftValue;
        private TextView middleLabel;
        private TextView middleValue;
        private TextView bottomLabel;
        private TextView bottomValue;
        private CheckBox checkBox;
        private ViewPager2 imagePager;
        private TextView positionText;
        private FrameLayout imageLayout;
        private LinearLayout emptyImageLayout;
        private ViewPager2.OnPageChangeCallback pageCallback;
        private int position;

    }


}
