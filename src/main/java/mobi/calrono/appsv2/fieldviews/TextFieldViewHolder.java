/*
 * Holder for one text input inside a repeating row. The input's value lives in the activity's
 * field values under the row's "_id", in a "data" array indexed by the field's "pos". bind reads
 * that slot into the EditText, and the text watcher writes edits back only while the input has
 * focus. The clear button removes the field's slot from its parent's data and from the row's
 * summary_values, then refreshes the parent's adapter item. currentItem must be set before bind,
 * because rowData is taken from it.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextFieldViewHolder extends ItemViewHolder {

    EditText editText;
    ImageView clearButton;
    RelativeLayout holder;


    TextView errorMessageView;
    RecordFormFragment host;
    JSONObject rowData;
    JSONObject currentField;

    String parentId;




    // Writes edits back into the row's "data" array at this field's position.
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The focus check stops the setText call in bind from writing the value back into the
            // data while the view is being bound or recycled.
            if(editText.hasFocus()){

               if(host.activity.getFieldValues().optJSONObject(rowData.optString("_id")) != null){
                   try {
                       // JSONArray.put(index, value) replaces the slot at "pos" and pads with
                       // nulls when pos is past the end. It throws JSONException for a negative
                       // pos, which is caught here.
                       host.activity.getFieldValues().optJSONObject(rowData.optString("_id")).optJSONArray("data").put(currentField.optInt("pos"), editText.getText().toString());
                   } catch (JSONException e){
                       e.printStackTrace();
                   }
               }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    TextFieldViewHolder(View itemView, RecordFormFragment host) {
        super(itemView);
        this.host = host;
        bindViews();
    }

    private String readValue(){
            // This returns "" when the row has no entry, no "data" array or an empty one.
            // optString also gives "" when pos is beyond the array's length.
            if(host.activity.getFieldValues().optJSONObject(rowData.optString("_id")) != null && host.activity.getFieldValues().optJSONObject(rowData.optString("_id")).optJSONArray("data") != null && host.activity.getFieldValues().optJSONObject(rowData.optString("_id")).optJSONArray("data").length() > 0){
                return host.activity.getFieldValues().optJSONObject(rowData.optString("_id")).optJSONArray("data").optString(currentField.optInt("pos"));
            }

        return "";
    }

    /**
     * The parent is found through the field's "parentId", not through rowData. Its data array
     * loses the slot without renumbering, while summary_values loses the same index and is
     * renumbered. The adapter item is then located by looking up parentId in the position map.
     */
    private void removeItemAndUpdate(JSONObject field){
        JSONObject parent = host.activity.getFieldValues().optJSONObject(field.optString("parentId"));
        JSONArray data = parent.optJSONArray("data");

        if(data != null ){
            List<Integer> removedList = new ArrayList<>();
            removedList.add(field.optInt("pos"));
            data = removeIndices(removedList, data);
            JsonUtils.putValue(host.activity.getFieldValues().optJSONObject(field.optString("parentId")),"data", data);
            JSONArray summaryValues = rowData.optJSONArray("summary_values");
            summaryValues = removeIndicesAndReindex(removedList, summaryValues);
            JsonUtils.putValue(rowData, "summary_values", summaryValues);
            int pos = host.adapter.getPositionMap().indexOf(field.optString("parentId"));
            host.adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Every kept entry is added through optString, so the result holds strings. For example,
     * ["a","b","c"] with [0] gives ["b","c"].
     */
    public static JSONArray removeIndices(List<Integer> indicesToRemove,
                                          JSONArray jArray) {
        if (indicesToRemove == null || indicesToRemove.size() == 0) {
            return jArray;
        }
        ArrayList<Object> tLst = new ArrayList<Object>();
        int valLis = jArray.length();
        for (int i = 0; i < valLis; i++) {
            if (!indicesToRemove.contains(i)) {
                tLst.add(jArray.optString(i));
            }
        }
        return new JSONArray(tLst);
    }


    /**
     * This runs once per holder, from bindViews, not on each bind.
     */
    private void applyTheme(){
        if(clearButton != null){
            clearButton.setColorFilter(host.activity.theme.iconTint);
            clearButton.setImageResource(host.activity.theme.iconResource);
         }

          if(editText != null) {
             editText.setTextColor(host.activity.theme.textColor);
             editText.setTypeface(host.activity.getAppFont(), Typeface.NORMAL);
          }
    }


    @Override
    public void bind(JSONObject field) {
        this.currentField = field;
        rowData = currentItem;
        // parentId is kept for the holder, but the clear-button path reads "parentId" from the
        // field stored in the button's tag.
        parentId = field.optString("parentId");

        editText.setHint(currentField.optString("lbl"));
        // The tag carries the field bound at this moment, so a recycled holder's click handler
        // acts on the current field and not a stale one.
        clearButton.setTag(currentField);
        host.configureTextInput(currentField, editText);
        editText.setText(readValue());

        errorMessageView.setText(currentField.optString("errorMessage"));

        host.configureTextInput(currentField, editText);

        if(currentField.optBoolean("focus")){
            // The flag is removed so that a later rebind of the same field does not grab focus
            // again.
            currentField.remove("focus");
            editText.requestFocus();

            // The keyboard request is posted 10 ms later on the view's queue, after requestFocus
            // has been issued.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }
            }, 10);

        }

    }

    /**
     * Runs from the constructor, so the watcher and the click listener are attached once per
     * holder and read currentField and rowData when an event fires.
     */
    public void bindViews(){
        editText = itemView.findViewById(R.id.editText);
        editText.addTextChangedListener(textWatcher);
        clearButton = itemView.findViewById(R.id.clearButton);
        holder = itemView.findViewById(R.id.holder);
        errorMessageView = itemView.findViewById(R.id.errorMsg);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 removeItemAndUpdate((JSONObject) view.getTag());
            }
        });

        applyTheme();
    }
}
