/*
 * Abstract base for RecyclerView holders that each show one form field described by a JSONObject.
 * Subclasses supply bindData and setHost and fill in the view fields. This class provides label
 * and type resolution, disabled-state styling, required-field label spans and theming, all read
 * from the shared activity's theme. The activity field is never assigned here, so a subclass must
 * set it before applyTheme, applyDisabledState, isEditable or findDataById run. bindFieldData must
 * run before bindLabel is used alone, because bindLabel reads the stored fieldData.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ActionCallback;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldViewContract;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FieldViewHolder extends RecyclerView.ViewHolder implements ActionCallback, FieldViewContract {

    public static String DEFAULT_STATE = "default";
    public static String DEFAULT_UPDATED_STATE = "defaultUpdated";
    public static String DEFAULT_CLEARED_STATE = "defaultCleared";
    AppFieldDisplyActivity activity;
    public JSONObject fieldData;
    View rootView;
    View dividerView;
    TextView labelView;
    TextView errorView;
    TextView subLabelView;
    ImageView iconView;
    ImageView arrowView;
    FontProvider typefaceProvider;
    public HashMap<String, JSONArray> valuesCache = new HashMap<>();

    RecordFormFragment host;

    public abstract void bindData(JSONObject fieldData, int position);

    public abstract void setHost(RecordFormFragment host);

    public FieldViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        typefaceProvider = FontProvider.getInstance(itemView.getContext());
        // This may be null when the layout has no view with this id, which is why
        // applyDisabledState checks it before each use.
        arrowView = itemView.findViewById(R.id.right_arrow);
    }


    // App-sourced dropdowns take their label from the first display field.
    public static String resolveLabel(JSONObject fieldData) {
        // The lookup recurses into the first display field, so nested app-sourced dropdowns
        // resolve to the innermost one. For example, {type:"dd", source:"app",
        // display_fields:[{type:"text", lbl:"Name"}]} gives "Name". A missing or empty
        // display_fields array gives "".
        if ((fieldData.optString("type").equals("dd") || fieldData.optString("type").equals("multiSelect")) && fieldData.optString("source").equals("app")) {
            JSONArray displayFields = fieldData.optJSONArray("display_fields");
            if (displayFields != null && displayFields.length() > 0) {
                return resolveLabel(displayFields.optJSONObject(0));
            } else {
                return "";
            }
        } else {
            return fieldData.optString("lbl");
        }
    }

    // App-sourced dropdowns take their type from the first display field.
    public static String resolveType(JSONObject fieldData) {
        // This uses the same recursion as resolveLabel, so the example {type:"dd", source:"app",
        // display_fields:[{type:"text"}]} resolves to "text".
        if ((fieldData.optString("type").equals("dd") || fieldData.optString("type").equals("multiSelect")) && fieldData.optString("source").equals("app")) {
            JSONArray displayFields = fieldData.optJSONArray("display_fields");
            if (displayFields != null && displayFields.length() > 0) {
                return resolveType(displayFields.optJSONObject(0));
            } else {
                return "";
            }
        } else {
            return fieldData.optString("type");
        }
    }

    /**
     * The field's "disabled" flag drives focus, click handling, icon, arrow and background, and
     * shouldShowArrow picks between the drawable-background style and the plain-colour style.
     * Returns at once on null data. A disabled field keeps reacting to taps so that
     * JsonUtils.onDisabledFieldClicked can respond.
     */
    public void applyDisabledState(View fieldView,JSONObject data, boolean shouldShowArrow){

        if(data == null) return;

         if(fieldView != null){
             // The view is enabled unconditionally because Android does not deliver clicks to a
             // disabled view, and the disabled branch below relies on its click listener firing.
             fieldView.setEnabled(true);
            if(data.optBoolean("disabled",false)){
                fieldView.setFocusable(false);
                fieldView.setLongClickable(false);
                fieldView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JsonUtils.onDisabledFieldClicked(data,view.getContext());
                    }
                });
            } else {
                fieldView.setFocusable(true);
                fieldView.setFocusableInTouchMode(true);
                fieldView.setLongClickable(true);
            }
        }

        if(iconView != null && data.optBoolean("disabled",false)){
          iconView.setVisibility(View.GONE);
        }

        if(rootView != null ){
            if(shouldShowArrow){
                if(data.optBoolean("disabled",false)){
                    if(arrowView != null){
                        arrowView.setVisibility(View.VISIBLE);
                        // With an arrow, the root stays enabled so it still takes taps. Without an
                        // arrow, the root is disabled.
                        rootView.setEnabled(true);
                    } else {
                        rootView.setEnabled(false);
                    }
                    rootView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect_disable));
                } else {
                    if(arrowView != null){
                        arrowView.setVisibility(View.GONE);
                    }
                    rootView.setEnabled(true);
                    rootView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect));
                }
            } else {
                // Without an arrow, the disabled state is shown by a flat colour plus a tap
                // handler on the root. An enabled field takes the theme's fetched background when
                // "dataFetchSub" is true, and the normal background otherwise.
                if(data.optBoolean("disabled",false)){
                    rootView.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.wf_disabled_bg));
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JsonUtils.onDisabledFieldClicked(data,view.getContext());
                        }
                    });
                } else {
                    if(data.optBoolean("dataFetchSub")){
                        rootView.setBackgroundColor(activity.theme.fetchedBackgroundColor);
                    } else {
                        rootView.setBackgroundColor(activity.theme.backgroundColor);
                    }
                }
            }
        }

        if(data.optString("type").equals("repeating")){
            if(fieldView != null){
               if(data.optBoolean("disabled",false)){
                   // INVISIBLE, unlike GONE, keeps the field's layout space, so the rows around it
                   // do not shift.
                   fieldView.setVisibility(View.INVISIBLE);
               }
            }
        }
    }

    public Object findDataById(JSONObject field){
        Object data = activity.getFieldValues().opt(field.optString("_id"));
        if(data != null ) return data;
        return null;
    }

    /**
     * This appends " *" after the name and styles it. For "Name" the text is "Name *" (length 6),
     * with the superscript span on [4,5) and the light-grey colour span on [4,6), which covers the
     * space and the asterisk.
     */
    public SpannableStringBuilder buildRequiredLabel(String fieldName){
        SpannableStringBuilder ssb = new SpannableStringBuilder(fieldName + " *");
        ssb.setSpan(new SuperscriptSpan(),fieldName.length(),fieldName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#d9d9d9")),fieldName.length(),fieldName.length() +  2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * The spans are the same as in buildRequiredLabel, but the colour is red. bindLabel uses this
     * variant for every required field.
     */
    public SpannableStringBuilder buildRequiredErrorLabel(String fieldName){
        SpannableStringBuilder ssb = new SpannableStringBuilder(fieldName + " *");
        ssb.setSpan(new SuperscriptSpan(),fieldName.length(),fieldName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.RED),fieldName.length(),fieldName.length() +  2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }
  
    public boolean isEditable(){
       if(activity.isEditable){
           return true;
       }
       return  false;
    }

    /**
     * Any non-null value, even an empty string, shows the icon. Only null hides it.
     */
    public void setIconVisibility(Object fieldValue){
        if(iconView != null){

            if(fieldValue != null){
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * fieldData is stored before bindLabel because bindLabel reads it. optString yields "" when
     * there is no "errorMessage", which clears any error text left over from an earlier binding.
     */
    public void bindFieldData(JSONObject fieldData){
        this.fieldData = fieldData;
        bindLabel();
        if(errorView != null) {
            errorView.setText(fieldData.optString("errorMessage"));
        }
    }

    /**
     * Unlike applyTheme, this does not null-check labelView, so a subclass must have set labelView
     * before calling this.
     */
    public void bindLabel(){
        if(fieldData.optBoolean("required")){
            labelView.setText(buildRequiredErrorLabel(fieldData.optString("lbl")));
        } else {
            labelView.setText(fieldData.optString("lbl"));
        }
    }


    /**
     * Each view is null-checked, so subclasses whose layouts lack a label, divider, icon or
     * sub-label can still call this.
     */
    public void applyTheme(){
        if(labelView != null) {
            labelView.setTextColor(activity.theme.labelColor);
            labelView.setTypeface(typefaceProvider.getTypeface());
        }

        if(dividerView != null ) dividerView.setBackgroundColor(activity.theme.dividerColor);

          if(iconView != null ){
              iconView.setColorFilter(activity.theme.iconTint);
              iconView.setImageResource(activity.theme.iconResource);
          }

          if(subLabelView != null) {
              subLabelView.setTextColor(activity.theme.textColor);
              subLabelView.setTypeface(typefaceProvider.getTypeface());
          }
    }
}
