/*
 * Renders a QR code field that shows the scanned "data" text, with a clear icon and a row tap that
 * starts the scanner screen. If camera permission is not granted, a tap only requests it (request
 * code 121); otherwise it starts QRCodeScannerActivity for a result, passing the field id, label
 * and JSON. Clearing empties the text, hides the icon, removes the field's form value and tells
 * the host adapter that all data changed. setHost must run before bindData, which uses the views
 * it looks up.
 */
package mobi.calrono.appsv2.fieldviews;

import android.content.Intent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ActionClickListener;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.QRCodeScannerActivity;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONObject;

public class QrScanFieldHolder extends FieldViewHolder {
    public QrScanFieldHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }

    private void bindValue() {
        // A stored value is cast to a JSONObject and its "data" text is shown; with no value, an
        // empty string is shown.
        Object qrValue = this.findDataById(fieldData);
        String scannedData = qrValue != null ? ((JSONObject) qrValue).optString("data") : "";
        setIconVisibility(qrValue);
        subLabelView.setText(scannedData);
    }

    @Override
    public void setHost(RecordFormFragment host) {
        this.host = host;
        this.activity = (AppFieldDisplyActivity) host.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        subLabelView = rootView.findViewById(R.id.value);
        errorView = rootView.findViewById(R.id.errorMsg);
        iconView = rootView.findViewById(R.id.clearButton);
        // The clear icon starts hidden until bindValue decides its visibility from the stored
        // value.
        iconView.setVisibility(View.INVISIBLE);
        dividerView = rootView.findViewById(R.id.line);
        applyTheme();
    }

    @Override
    public void bindData(JSONObject fieldData, int position) {
        bindFieldData(fieldData);
        bindValue();
        setupListeners();
        applyDisabledState(null, fieldData, false);
    }

    public void setupListeners() {
        iconView.setOnClickListener(new ActionClickListener(this.host, fieldData) {
            @Override
            public void onAction() {
                QrScanFieldHolder.this.subLabelView.setText("");
                QrScanFieldHolder.this.iconView.setVisibility(View.INVISIBLE);
                QrScanFieldHolder.this.activity.getFormValues().remove(QrScanFieldHolder.this.fieldData.optString("_id"));
                QrScanFieldHolder.this.host.adapter.notifyDataSetChanged();
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the camera is
                // not permitted, so the scanner is not opened on this tap.
                if (ContextCompat.checkSelfPermission(QrScanFieldHolder.this.activity, "android.permission.CAMERA") != 0) {
                    ActivityCompat.requestPermissions(QrScanFieldHolder.this.activity, new String[]{"android.permission.CAMERA"}, 121);
                } else {
                    Intent intent = new Intent(QrScanFieldHolder.this.activity, QRCodeScannerActivity.class);
                    intent.putExtra("fieldId", QrScanFieldHolder.this.fieldData.optString("_id"));
                    intent.putExtra("title", QrScanFieldHolder.this.fieldData.optString("lbl"));
                    intent.putExtra("field", QrScanFieldHolder.this.fieldData.toString());
                    QrScanFieldHolder.this.host.startActivityForResult(intent, FormPageFragment.QRCODE_SCANNED);
                }
            }
        });
    }

    @Override
    public void collectEditable(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject value) {
        // Writes the key into "sub_type" on the original field, then adds a copy carrying the
        // fetched value as "text" only when that value is non-null and not blank.
        JsonUtils.put(field, "sub_type", key);
        Object result = builder.getPage().resolveDataFetch(field, builder, value);
        if (result != null && !result.toString().trim().equals("")) {
            JSONObject clone = JsonUtils.parse(field.toString());
            JsonUtils.put(clone, "text", result);
            accumulator.add(clone);
        }
    }

    @Override
    public void collectDisplay(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject value) {
        // Display mode adds a parsed copy of the field with no value check.
        JSONObject clone = JsonUtils.parse(field.toString());
        accumulator.add(clone);
    }

    @Override
    public void collectRepeating(FormDataBuilder builder, ArrayList<JSONObject> accumulator, JSONObject field, String key, JSONObject value) {
    }

    @Override
    public void onDone() {
    }
}
