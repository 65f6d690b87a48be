/*
 * Binds a star-rating field that has an optional comment box and a clear button. Input is kept in
 * the activity's field-values object under the field's _id, as an object with "data" (the rating),
 * "lbl" (the label of the matching setting) and "comment". setHost must run before bindData,
 * because it looks up the views, attaches the comment watcher and picks the star colours. bindData
 * restores the saved value while ignoreChanges is set, so the listeners neither write back nor
 * notify the host. Later user edits update the stored values and make the host fragment refresh
 * formulas, linked fields and dependants.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingFieldHolder extends FieldViewHolder {
    RatingBar ratingBar;
    AutoHideTextView ratingLabel;
    EditText commentField;
    /**
     * This is the bar's progress drawable; bindData tints its layers 0, 1 and 2.
     */
    LayerDrawable starDrawable;
    int filledColor;
    int emptyColor;
    /**
     * The value object for this field from findDataById, or null when there is none or it is not a
     * JSONObject.
     */
    JSONObject savedData;
    /**
     * Set during bindData's own updates so that the rating and comment listeners ignore them.
     */
    boolean ignoreChanges;

    public RatingFieldHolder(View v) {
        super(v);
        rootView = v;
    }

    //region UI Setup
    private void updateStarCount() {
        // maxValue defaults to 5. With halfStarEnabled the step is 0.5, so ratings such as 3.5 are
        // possible.
        int stars = fieldData.optInt("maxValue", 5);
        ratingBar.setNumStars(stars);
        if(fieldData.optBoolean("halfStarEnabled"))
            ratingBar.setStepSize(0.5f);
        else
            ratingBar.setStepSize(1f);
    }

    private RatingBar.OnRatingBarChangeListener createRatingListener() {
        return new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                    // If the field's value object exists, it is updated in place; otherwise a new
                    // one is created and stored under _id. The method then updates the label,
                    // refreshes formulas only when the form has any, and notifies linked fields,
                    // onFieldChanged and refreshDependants, in that order.
                    if(!ignoreChanges) {
                        JSONObject data = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));
                        iconView.setVisibility(View.VISIBLE);
                        if(data != null)
                            JsonUtils.put(data, "data", rating);
                        else {
                            data = new JSONObject();
                            JsonUtils.put(data, "data", rating);
                            JsonUtils.put(activity.getFieldValues(), fieldData.optString("_id"), data);
                        }
                        updateLabel(rating);
                        if (host.formState.getHasFormulas()) {
                            host.updateFormulas(fieldData.optString("_id"));
                        }
                        host.updateAllLinked(host.adapter.getDataSource().getFields());
                        host.onFieldChanged(fieldData);
                        host.refreshDependants(fieldData);
                    }
            }
        };
    }

    /**
     * Rounds the rating up to a whole-star bucket from 1 to 5 and looks up that setting, so 3.5
     * falls in (3, 4] and uses value 4. A rating of 0, or one above 5, returns null.
     */
    private JSONObject findSettingForRating(float rating) {
        if(rating > 0f && rating <= 1f)
            return findSettingByValue(1);
        else if(rating > 1f && rating <= 2f)
            return findSettingByValue(2);
        else if(rating > 2f && rating <= 3f)
            return findSettingByValue(3);
        else if(rating > 3f && rating <= 4f)
            return findSettingByValue(4);
        else if(rating > 4f && rating <= 5f)
            return findSettingByValue(5);

        return null;
    }

    /**
     * Returns the first setting whose integer "value" matches. It returns null when there is no
     * settings array or no match.
     */
    private JSONObject findSettingByValue(int ratingVal) {
        JSONArray settings = fieldData.optJSONArray("settings");
        if(settings != null) {
            for (int i = 0; i < settings.length(); i++) {
                if(ratingVal == settings.optJSONObject(i).optInt("value"))
                    return settings.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The holder is reused across rows, so savedData is cleared whenever the lookup does not give
     * a JSONObject. This stops one row's data from showing in another.
     */
    private void loadSavedData() {
        Object s = findDataById(fieldData);
        if (s != null && s instanceof JSONObject) {
            savedData = (JSONObject) s;
        }
        else {
            savedData = null;
        }
    }

    /**
     * With a matching setting, the method shows its "lbl", writes it into the field's value object
     * (creating one if needed) and updates the comment hint. Without a match, it clears the label
     * and resets the hint but leaves any stored "lbl" unchanged.
     */
    private void updateLabel(float rating) {
        JSONObject rateSetting = findSettingForRating(rating);

        JSONObject ratingDataJson = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));
        if(rateSetting != null) {
            String ratingDataJsonStrVal = rateSetting.optString("lbl");
            ratingLabel.setText(ratingDataJsonStrVal);
            if(ratingDataJson != null)
            {
                JsonUtils.put(ratingDataJson, "lbl", ratingDataJsonStrVal);
                JsonUtils.put(activity.getFieldValues(), fieldData.optString("_id"), ratingDataJson);
            }
            else {
                ratingDataJson = new JSONObject();
                JsonUtils.put(ratingDataJson, "lbl", ratingDataJsonStrVal);
                JsonUtils.put(activity.getFieldValues(), fieldData.optString("_id"), ratingDataJson);
            }
            updateCommentHint(rateSetting);
        }
        else {
            ratingLabel.setText("");
            commentField.setHint(R.string.rating_comment_hint);
        }
    }

    /**
     * On API 21 and later the tint goes through DrawableCompat; older versions use an SRC_IN
     * colour filter. A missing layer is skipped.
     */
    private void tintDrawable(Drawable d, int color) {
        if (d != null) {
            if(Build.VERSION.SDK_INT >= 21)
                DrawableCompat.setTint(d, color);
            else
                d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyFonts() {
        ratingLabel.setTypeface(typefaceProvider.getLabelTypeface());
        ratingLabel.setTextColor(activity.theme.infoTextColor);
        commentField.setTextColor(activity.theme.inputTextColor);
        commentField.setTypeface(typefaceProvider.getInputTypeface());
    }

    private void updateCommentVisibility() {
        if(fieldData.optBoolean("commentEnabled"))
            commentField.setVisibility(View.VISIBLE);
        else
            commentField.setVisibility(View.GONE);
    }

    /**
     * A null setting leaves the hint unchanged. bindData resets the hint first, so an earlier
     * "required" hint does not carry over.
     */
    private void updateCommentHint(JSONObject setting) {
        if (setting != null) {
            if(setting.optBoolean("commentMandatory"))
                commentField.setHint(buildRequiredLabel(activity.getString(R.string.rating_comment_hint)));
            else
                commentField.setHint(R.string.rating_comment_hint);
        }
    }
    //endregion

    private TextWatcher commentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stores the comment box's full current text as "comment", creating the value object
            // if the field has none yet.
            if(!ignoreChanges) {
                iconView.setVisibility(View.VISIBLE);
                JSONObject data = activity.getFieldValues().optJSONObject(fieldData.optString("_id"));
                if (data != null)
                    JsonUtils.put(data, "comment", commentField.getText().toString());
                else {
                    data = new JSONObject();
                    JsonUtils.put(data, "comment", commentField.getText().toString());
                    JsonUtils.put(activity.getFieldValues(), fieldData.optString("_id"), data);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skipped while ignoreChanges is set, so the setText calls in bindData do not set
            // hasChanges.
            if(!ignoreChanges)
                host.hasChanges = true;
        }
    };

    @Override
    public void setHost(RecordFormFragment fragment) {
        host = fragment;
        activity = (AppFieldDisplyActivity) host.getActivity();
        ratingBar = rootView.findViewById(R.id.rating);
        labelView = rootView.findViewById(R.id.lbl);
        dividerView = rootView.findViewById(R.id.line);
        this.errorView = rootView.findViewById(R.id.errorMsg);
        ratingLabel = itemView.findViewById(R.id.info);
        dividerView = itemView.findViewById(R.id.line);
        commentField = itemView.findViewById(R.id.editText);
        // The watcher is attached only here, once per holder. After rebinding, it writes under the
        // _id of whichever fieldData is current.
        commentField.addTextChangedListener(commentWatcher);
        // The cast expects the bar's progress drawable to be a LayerDrawable with at least the
        // three layers tinted in bindData.
        starDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
        iconView = itemView.findViewById(R.id.clearButton);
        // Layer 2 of the star drawable later gets filledColor, and layers 0 and 1 get emptyColor.
        filledColor = Color.parseColor("#ffcb00");
        emptyColor = Color.parseColor("#d6d6d6");
        applyTheme();
        applyFonts();
    }

    @Override
    public void bindData(JSONObject fieldData, int position) {
        bindFieldData(fieldData);
        ignoreChanges = true;

        ratingBar.setIsIndicator(false);
        loadSavedData();

        // A disabled field gets no new rating listener in this binding.
        if(fieldData.optBoolean("disabled", false))
            ratingBar.setEnabled(false);
        else {
            ratingBar.setEnabled(true);
            ratingBar.setOnRatingBarChangeListener(createRatingListener());
        }
        updateStarCount();
        updateCommentVisibility();
        // Resets the hint before restoring, so a hint from a previously bound row does not remain.
        commentField.setHint(R.string.rating_comment_hint);

        if(savedData != null) {
            ratingLabel.setText(savedData.optString("lbl"));
            String val = savedData.optString("data");
            // Blank "data" means zero stars. Otherwise the text is parsed, so "3.5" shows 3.5
            // stars and takes its hint from the setting with value 4. Float.parseFloat throws
            // NumberFormatException on non-numeric text.
            if(!val.trim().equals("")) {
                float ratingVal = Float.parseFloat(val);
                ratingBar.setRating(ratingVal);
                updateCommentHint(findSettingForRating(ratingVal));
            }
            else
                ratingBar.setRating(0f);
            commentField.setText(savedData.optString("comment"));
            iconView.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setRating(0f);
            commentField.setText("");
            ratingLabel.setText("");
            iconView.setVisibility(View.INVISIBLE);
        }

        // Cleared only after every programmatic setRating and setText, so that later user input is
        // recorded.
        ignoreChanges = false;

        tintDrawable(starDrawable.getDrawable(2), filledColor);
        tintDrawable(starDrawable.getDrawable(1), emptyColor);
        tintDrawable(starDrawable.getDrawable(0), emptyColor);

        // Clearing removes the stored value, marks fieldValueStatus as cleared, refreshes linked
        // fields, formulas and dependants, and then asks the adapter to rebind this row. It reads
        // RatingFieldHolder.this.fieldData, so it acts on the field bound when the click happens.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getFieldValues().remove(RatingFieldHolder.this.fieldData.optString("_id"));
                host.onFieldChanged(RatingFieldHolder.this.fieldData);
                JsonUtils.put(RatingFieldHolder.this.fieldData, "fieldValueStatus", DEFAULT_CLEARED_STATE);
                host.updateAllLinked(host.adapter.getDataSource().getFields());
                host.updateFormulas(RatingFieldHolder.this.fieldData.optString("_id"));
                host.refreshDependants(RatingFieldHolder.this.fieldData);
                host.adapter.notifyItemChanged(getAdapterPosition());
            }
        });

        // Removes any click listener on the row; only the bar, the comment box and the clear
        // button respond.
        this.rootView.setOnClickListener(null);

        applyDisabledState(commentField, fieldData, false);
    }

    /**
     * Adds an entry only when the fetch resolver returns a non-empty object. fieldData itself
     * gains "data" and sub_type "dataFetchSub", and the entry added is parsed from its string
     * form. An empty result adds nothing.
     */
    @Override
    public void collectRepeating(FormDataBuilder dataBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldData, String fmt, JSONObject node) {
        JSONObject jsonObject = JsonUtils.toJsonObject(dataBuilder.dataFetchResolver.fetch(fieldData, node).toString());
        if (jsonObject != null && jsonObject.length() > 0) {
             JsonUtils.put(fieldData, "data", jsonObject);
             JsonUtils.put(fieldData, "sub_type", "dataFetchSub");
             fieldList.add(JsonUtils.toJsonObject(fieldData.toString()));
        }
    }

    /**
     * Works like collectRepeating but resolves the data through the page's resolveDataFetch.
     */
    @Override
    public void collectEditable(FormDataBuilder dataBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldData, String s, JSONObject node) {
        JSONObject jsonObject = JsonUtils.toJsonObject(dataBuilder.getPage().resolveDataFetch(fieldData, dataBuilder, node).toString());
        if (jsonObject != null && jsonObject.length() > 0) {
             JsonUtils.put(fieldData, "data", jsonObject);
             JsonUtils.put(fieldData, "sub_type", "dataFetchSub");
             fieldList.add(JsonUtils.toJsonObject(fieldData.toString()));
        }
    }

    /**
     * Resolves fetched data only when the source type is "dataFetchSub", and then adds the entry
     * only if data was found. Any other source type adds the field as it is, parsed from its
     * string form.
     */
    @Override
    public void collectDisplay(FormDataBuilder dataBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldData, String sourceType, JSONObject node) {
        if (sourceType.equals("dataFetchSub")) {
            JSONObject fetchedData = JsonUtils.toJsonObject(dataBuilder.getPage().resolveDataFetch(fieldData, dataBuilder, node).toString());
            if (fetchedData != null && fetchedData.length() > 0) {
                JsonUtils.put(fieldData, "data", fetchedData);
                JsonUtils.put(fieldData, "sub_type", "dataFetchSub");
                fieldList.add(JsonUtils.toJsonObject(fieldData.toString()));
            }
        }
        else
            fieldList.add(JsonUtils.toJsonObject(fieldData.toString()));
    }

    @Override
    public void onDone() {
    }

}
