/*
 * Shows a bottom sheet that lists phone numbers, given as a JSON array string in the "phone"
 * argument, with one tappable row per entry. Tapping a row passes its number to the listener, if
 * one is set, and then closes the sheet.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;

public class PhoneListSheet extends BottomSheetDialogFragment {

    private LinearLayout phoneListHolder;
    /**
     * This can stay null, in which case a tap only dismisses the sheet.
     */
    PhoneSelectListener listener;

    public void setListener(PhoneSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_list, container, false);
        phoneListHolder = v.findViewById(R.id.holder);
        Bundle arguments = getArguments();
        if (arguments != null) {
            JSONArray phoneArray = JsonUtils.parseArray(arguments.getString("phone"));
            // If the result is null, no rows are built and the sheet shows an empty holder.
            if (phoneArray != null) {
                for (int i = 0; i < phoneArray.length(); i++) {
                    // Rows are inflated unattached so that each row can be added to
                    // phoneListHolder rather than to container.
                    View tView = inflater.inflate(R.layout.phone_list_item, container, false);
                    TextView textView = tView.findViewById(R.id.no);
                    textView.setText(phoneArray.optString(i));
                    // The number is stored as the row's tag, so the click handler reads it back
                    // from whichever view was tapped.
                    tView.setTag(phoneArray.optString(i));
                    tView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // report the tapped number if a listener is set, then close the sheet
                            if (listener != null) {
                                listener.onPhoneSelected(v.getTag().toString());
                            }
                            dismiss();
                        }
                    });
                    phoneListHolder.addView(tView);
                }
            }
        }
        return v;
    }
}
