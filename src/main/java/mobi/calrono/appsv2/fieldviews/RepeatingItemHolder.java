/*
 * Binds one row of a repeating list: three labels from "leftTopLbl", "repLeftVal" and
 * "repRightVal", a click listener from the parent class, and a background that switches between a
 * disabled colour and the view's own.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONObject;

public class RepeatingItemHolder extends RepeatingRowHolder {

    TextView titleText;
    TextView leftText;
    TextView rightText;
    View itemView;
    RecordFormFragment fragment;
    /**
     * Taken once in the constructor, before any bind can replace it, so enabled rows get it back
     * after a reused view was shown as disabled.
     */
    private final Drawable defaultBackground;
    public RepeatingItemHolder(View view, RecordFormFragment fragment) {
        super(view);
        this.itemView = view;
        this.defaultBackground = view.getBackground();
        this.fragment = fragment;
        titleText = itemView.findViewById(R.id.text1);
        leftText = this.itemView.findViewById(R.id.text2);
        rightText = this.itemView.findViewById(R.id.text3);
    }

    @Override
    public void bindData(JSONObject data) {
        titleText.setText(data.optString("leftTopLbl"));
        leftText.setText(data.optString("repLeftVal"));
        rightText.setText(data.optString("repRightVal"));
        itemView.setOnClickListener(createClickListener(this.data, fragment));
        // The disabled colour is applied only when disabled is true; enabled rows get the
        // view's original background back.
        if(data.optBoolean("disabled", false)) {
            itemView.setBackground(new ColorDrawable(itemView.getContext().getResources().getColor(R.color.wf_disabled_bg)));
        } else {
            itemView.setBackground(defaultBackground);
        }
    }
}
