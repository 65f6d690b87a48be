/*
 * Renders a header row whose contents come from the fields of a linked page. Text fields become
 * themed inputs added to the holder layout, and a media field turns on a circular image picker.
 * All values live in one object on the activity's current page under the header field's _id. Each
 * text watcher writes its trimmed text there under the linked field's _id, and the media field
 * keeps an array of image objects whose first filepath is shown as the logo. setHost must run
 * first. The first bindData builds the views once; later binds only refresh the image and the
 * error labels.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderFieldHolder extends FieldViewHolder {
    CircularImageView logo;
    RelativeLayout imagePicker;
    /**
     * The header field from the latest bind; its _id names the page object that every watcher
     * writes into.
     */
    JSONObject currentField;
    FormPageFragment fragment;
    AppReportActivity reportActivity;

    /**
     * Input rows built for linked text fields, keyed by the linked field's _id and used by
     * showErrors.
     */
    HashMap<String, View> fieldViews = new HashMap<String, View>();
    /**
     * Null until the first successful load in bindData, so it also keeps the views from being
     * built more than once.
     */
    JSONArray linkedFields;

    LinearLayout holder;
    View divider;

    public HeaderFieldHolder(View view) {
        super(view);
    }

    /**
     * Inflates one input row for a linked text field, themes it, fills it with the value stored
     * under the field's _id in the header object, and registers it in fieldViews. The header
     * object must already exist, which bindData ensures. The watcher is added after setText, so
     * the initial value is not written back.
     */
    private View buildTextField(JSONObject field) {
        View view = reportActivity.getLayoutInflater().inflate(R.layout.app_header_item, null, false);
        EditText editText = view.findViewById(R.id.editText);

        editText.setHintTextColor(reportActivity.theme.hintColor);
        editText.setTextColor(reportActivity.theme.textColor);
        editText.setTypeface(reportActivity.theme.typefaceProvider.getTypeface());

        // Apply the themed cursor drawable through the private TextView field
        try {
            Field drawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            drawableRes.setAccessible(true);
            drawableRes.set(editText, reportActivity.theme.cursorDrawableRes);
        } catch (Exception e) {
        }
        ImageView clearButton = view.findViewById(R.id.clearButton);
        editText.setHint(field.optString("lbl"));
        editText.setText(reportActivity.getCurrentPage().optJSONObject(currentField.optString("_id")).optString(field.optString("_id")));

        editText.addTextChangedListener(createWatcher(clearButton, editText, field.optString("_id")));
        configureInputType(field, editText);

        // Only fields with none of the url, phone, email or number flags reach this. They get text
        // input with sentence capitalisation in place of the plain text type set by
        // configureInputType.
        if (!field.optBoolean("url") && !field.optBoolean("phone") && !field.optBoolean("email") && !field.optBoolean("number")) editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        clearButton.setOnClickListener(clearButtonListener(editText));
        fieldViews.put(field.optString("_id"), view);
        return view;
    }

    /**
     * Must run before bindData. The host is cast to FormPageFragment and its activity to
     * AppReportActivity, so any other host type throws ClassCastException.
     */
    @Override
    public void setHost(RecordFormFragment host_) {
        fragment = (FormPageFragment) host_;
        reportActivity = (AppReportActivity) fragment.getActivity();
        holder = rootView.findViewById(R.id.holder);
        logo = rootView.findViewById(R.id.logo);
        imagePicker = rootView.findViewById(R.id.imagePicker);
        divider = rootView.findViewById(R.id.line);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image-read permission depends on the SDK level: READ_MEDIA_IMAGES from 33 up
                // and READ_EXTERNAL_STORAGE below. It is requested with code 180 when missing;
                // when granted, the picker opens with the fragment's REQUEST_CODE_PICKER.
                String permission = Build.VERSION.SDK_INT >= 33
                        ? android.Manifest.permission.READ_MEDIA_IMAGES
                        : android.Manifest.permission.READ_EXTERNAL_STORAGE;

                int res = ContextCompat.checkSelfPermission(reportActivity, permission);

                if (res != PackageManager.PERMISSION_GRANTED) {
                    host_.requestPermissions(new String[]{permission}, 180);
                } else {
                    DialogUtils.openImagePicker(host_, FormPageFragment.REQUEST_CODE_PICKER);
                }
            }
        });
        rootView.setBackgroundColor(reportActivity.theme.backgroundColor);
        divider.setBackgroundColor(reportActivity.theme.lineColor);
        ((TextView) rootView.findViewById(R.id.addPhoto)).setTextColor(reportActivity.theme.textColor);
    }

    @Override
    public void bindData(JSONObject fieldData_, int pos) {
        currentField = fieldData_;
        // buildTextField and the media branch read this object directly, so it is created before
        // anything else runs.
        if (!reportActivity.getCurrentPage().has(fieldData_.optString("_id")))
            JsonUtils.putSafely(reportActivity.getCurrentPage(), fieldData_.optString("_id"), new JSONObject());

        // Views are built only while linkedFields is null. If the linked page has no fields it
        // stays null, and the next bind tries again.
        if (linkedFields == null) {
            linkedFields = reportActivity.getPageFieldsById(fieldData_.optString("linked_page"));
            if (linkedFields != null) {
                for (int i = 0; i < linkedFields.length(); i++) {
                    JSONObject field = linkedFields.optJSONObject(i);
                    // Text fields get an input row, a media field sets up the image picker, and
                    // other types are skipped.
                    if (field.optString("type").equals("text")) {
                        View itemView = buildTextField(field);
                        holder.addView(itemView);
                        continue;
                    }
                    if (field.optString("type").equals("media")) {
                        imagePicker.setVisibility(View.VISIBLE);
                        // The fragment records which array (imageArrayKey) in which header object
                        // (imageFieldId) the picked image belongs to.
                        fragment.imageArrayKey = field.optString("_id");
                        fragment.imageFieldId = currentField.optString("_id");
                        // A missing image array is created holding one placeholder from
                        // createImageObject(""), so element 0 exists from then on.
                        if (reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(field.optString("_id")) == null) {
                            JsonUtils.putSafely(reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")), field.optString("_id"), new JSONArray());
                            reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(field.optString("_id")).put(fragment.createImageObject(""));
                        }

                        // The white circle background is set only when the first filepath is
                        // non-empty, but loadByType is called either way, even with "".
                        if (reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(field.optString("_id")).length() > 0) {
                            if (!reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(field.optString("_id")).optJSONObject(0).optString("filepath").equals(""))
                                imagePicker.setBackgroundResource(R.drawable.white_circle);
                            ImageLoader.loadByType(reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(field.optString("_id")).optJSONObject(0).optString("filepath"), logo);
                        }
                    }
                }
                // The fragment gets a separate copy of the whole page, made by a string round trip
                // after the first build; later edits to the page do not change that copy.
                fragment.currentObject = JsonUtils.toJsonObject(reportActivity.getCurrentPage().toString());
            }
        } else {
            // The image is refreshed only when the first bind found a media field and set up its array.
            if (reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(fragment.imageArrayKey) != null && reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(fragment.imageArrayKey).length() > 0) {
                if (!reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(fragment.imageArrayKey).optJSONObject(0).optString("filepath").equals(""))
                    imagePicker.setBackgroundResource(R.drawable.white_circle);
                ImageLoader.loadByType(reportActivity.getCurrentPage().optJSONObject(fieldData_.optString("_id")).optJSONArray(fragment.imageArrayKey).optJSONObject(0).optString("filepath"), logo);
            }
            // Error labels are refreshed only on rebinds; the first bind leaves them as inflated.
            showErrors();
        }
    }

    /**
     * Hides every error label first, then sets the text on each linked field that has a view.
     */
    public void showErrors() {
        if (linkedFields != null) {
            for (String key : fieldViews.keySet()) {
                View view = fieldViews.get(key);
                TextView tv = view.findViewById(R.id.errorMsg);
                tv.setVisibility(View.GONE);
            }

            for (int i = 0; i < linkedFields.length(); i++) {
                // Linked fields without a built row, such as media fields, have no entry in
                // fieldViews and are skipped.
                View view = fieldViews.get(linkedFields.optJSONObject(i).optString("_id"));
                if (view != null) {
                    AutoHideTextView tv = view.findViewById(R.id.errorMsg);
                    tv.setText(linkedFields.optJSONObject(i).optString("errorMessage").trim());
                }
            }
        }
    }

    /**
     * Nothing to finish: every watcher writes straight into the page object.
     */
    @Override
    public void onDone() {

    }

    /**
     * Clearing the text fires that input's watcher, which stores "" for the key and hides the
     * button.
     */
    public View.OnClickListener clearButtonListener(EditText editText) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        };

    }

    /**
     * Unlike the address watchers, empty text is stored as "" rather than removed. The button
     * becomes INVISIBLE, not GONE, so the row keeps its layout space.
     */
    public TextWatcher createWatcher(ImageView clearButton, EditText editText, String id) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                JsonUtils.putSafely(reportActivity.getCurrentPage().optJSONObject(currentField.optString("_id")), id, s.toString().trim());
                if (editText.getText().toString().trim().equals("")) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Starts from single-line plain text with a Next action, then applies the flags in order, so a
     * later flag's input type replaces an earlier one. For example, a field flagged both phone and
     * email becomes an email input, and url overrides all the others. A number field gets the
     * decimal variant only when minPrecision or maxPrecision is present.
     */
    public void configureInputType(JSONObject field, EditText editText) {
        editText.setMinLines(0);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        if (field.optBoolean("phone")) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (field.optBoolean("multiline")) {
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setGravity(Gravity.TOP);
            editText.setMinLines(3);
        }

        if (field.optBoolean("email")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        if (field.optBoolean("number")) {
            if (field.has("minPrecision") || field.has("maxPrecision")) {
                editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
        if (field.optBoolean("url")) editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }

    /**
     * The header adds no rows in any of the three collect passes.
     */
    @Override
    public void collectRepeating(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {
    }

    @Override
    public void collectDisplay(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {
    }

    @Override
    public void collectEditable(FormDataBuilder item, ArrayList<JSONObject> result, JSONObject fieldObj, String typeId, JSONObject gatherItem) {

    }

}
