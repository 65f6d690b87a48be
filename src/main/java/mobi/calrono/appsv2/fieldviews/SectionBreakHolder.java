/*
 * Draws a section-break row in a field list. setHost must run before bindData because it looks up
 * the child views and the activity theme. bindData shows one of three variants depending on the
 * field's "style": the DD style gets a theme-coloured bar, "dfBreak" gets its own view, and any
 * other value gets the plain break, styled by applyStyle, with a label. For editable and display
 * collection, a copy of the field definition is added; for repeating collection, nothing is added.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONObject;

public class SectionBreakHolder extends FieldViewHolder {

    View itemView;

    LinearLayout sectionBreak;
    TextView label;
    View dfSectionBreak;
    View line;
    View ddSectionBreak;
    AppFieldDisplyActivity activity2;
    LinearLayout  holder;


    public SectionBreakHolder(View itemView) {
        super(itemView);
        this.itemView=itemView;

    }
    @Override
    public void setHost(RecordFormFragment fragment){
        // The fragment's activity must be an AppFieldDisplyActivity, or this cast throws.
        activity2 = (AppFieldDisplyActivity) fragment.getActivity();
        sectionBreak=itemView.findViewById(R.id.sectionBreak);
        holder=itemView.findViewById(R.id.holder);
        dfSectionBreak=itemView.findViewById(R.id.dfSectionBreak);
        line=itemView.findViewById(R.id.line);
        ddSectionBreak=itemView.findViewById(R.id.ddSectionBreak);
        label=itemView.findViewById(R.id.lbl);
    }
    @Override
    public void bindData(JSONObject obj,int position){
        if(obj.optString("style").equals(ApiConfig.DD_SECTION_BREAK)) {
            ddSectionBreak.setVisibility(View.VISIBLE);
            sectionBreak.setVisibility(View.GONE);
            dfSectionBreak.setVisibility(View.GONE);
            // The bar takes sectionBreakColor from the theme of the activity set in setHost.
            ddSectionBreak.setBackgroundColor(activity2.theme.sectionBreakColor);
        }
        else if(obj.optString("style").equals("dfBreak")) {
            ddSectionBreak.setVisibility(View.GONE);
            sectionBreak.setVisibility(View.GONE);
            dfSectionBreak.setVisibility(View.VISIBLE);
        }
        else {
            dfSectionBreak.setVisibility(View.GONE);
            ddSectionBreak.setVisibility(View.GONE);
            sectionBreak.setVisibility(View.VISIBLE);
            applyStyle(obj.optString("style"));
            // applyStyle can hide the label, and the next check makes it visible again only when
            // "lbl" is non-empty. An empty label keeps the visibility from applyStyle or from an
            // earlier bind of this reused view.
            label.setText(obj.optString("lbl"));
            if (!obj.optString("lbl").equals("")) {

                label.setVisibility(View.VISIBLE);
            }
        }

        // A disabled field hides the whole row, whichever style was applied.
        if(obj.optBoolean("disabled")) {
            holder.setVisibility(View.GONE);
        }
        else {
            holder.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Handles only "none", "underline" and "background". Any other value leaves the label, line
     * and background as an earlier bind left them.
     */
    public void applyStyle(String style){
        switch (style){
            case "none":
                label.setVisibility(View.INVISIBLE);
                line.setVisibility(View.GONE);
                // A colour of #00000000 in ARGB has zero alpha, so the break is transparent.
                sectionBreak.setBackgroundColor(Color.parseColor("#00000000"));
                break;
            case "underline":
                label.setVisibility(View.GONE);
                sectionBreak.setBackgroundColor(Color.parseColor("#00000000"));
                line.setVisibility(View.VISIBLE);
                break;
            case "background":
                label.setVisibility(View.INVISIBLE);
                line.setVisibility(View.GONE);
                sectionBreak.setBackgroundColor(Color.parseColor("#efeded"));
                break;
        }
    }

    @Override
    public void collectEditable(FormDataBuilder fieldProcessor, ArrayList<JSONObject> repeatingFields, JSONObject previousField, String path, JSONObject itemNode) {
        // A copy of the definition is added so that later edits to the list entry leave
        // previousField unchanged.
        JSONObject fieldCopy=JsonUtils.parseObject(previousField.toString());
        repeatingFields.add(fieldCopy);
    }

    @Override
    public void collectDisplay(FormDataBuilder fieldProcessor, ArrayList<JSONObject> repeatingFields, JSONObject previousField, String newValue, JSONObject itemNode) {
        JSONObject fieldCopy=JsonUtils.parseObject(previousField.toString());
        repeatingFields.add(fieldCopy);
    }

    @Override
    public void collectRepeating(FormDataBuilder fieldProcessor, ArrayList<JSONObject> repeatingFields, JSONObject previousField, String path, JSONObject itemNode) {

    }
    @Override
    public void onDone() {

    }
}
