/*
 * Binds one row of a repeating list, showing a top label and two label and value pairs read from
 * fixed keys of the bound JSON. All five text views share the typeface from FontProvider, set once
 * in the constructor. Each bind also picks the row background from the superclass's data and
 * attaches that superclass's click listener for the row.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONObject;

public class RepeatingListItemHolder extends RepeatingRowHolder {

    private TextView leftTopLabel, leftBottom1Label, leftBottom1Value ,
            leftBottom2Label, leftBottom2Value;
    FontProvider fontManager;
    RecordFormFragment fragment;
    private final Drawable defaultBackground;

    public RepeatingListItemHolder(@NonNull View itemView, RecordFormFragment host) {
        super(itemView);
        fontManager = FontProvider.getInstance(itemView.getContext());
        this.fragment = host;
        // Keeps the layout's own background before any bind changes it, so a recycled row can be
        // put back to it.
        defaultBackground = itemView.getBackground();

        leftTopLabel = itemView.findViewById(R.id.leftTopLbl);
        leftBottom1Label = itemView.findViewById(R.id.leftBottom1LblVal);
        leftBottom1Value = itemView.findViewById(R.id.leftBottom1Val);
        leftBottom2Label = itemView.findViewById(R.id.leftBottom2LblVal);
        leftBottom2Value = itemView.findViewById(R.id.leftBottom2Val);
        leftTopLabel.setTypeface(fontManager.getTypeface());
        leftBottom1Label.setTypeface(fontManager.getTypeface());
        leftBottom1Value.setTypeface(fontManager.getTypeface());
        leftBottom2Label.setTypeface(fontManager.getTypeface());
        leftBottom2Value.setTypeface(fontManager.getTypeface());
    }

    @Override
    public void bindData(JSONObject data) {
        // Missing keys bind as empty strings because optString returns "" for them.
        leftTopLabel.setText(data.optString("leftTopLbl"));

        leftBottom1Label.setText(data.optString("repLeftLbl"));
        leftBottom1Value.setText(data.optString("repLeftVal"));
        leftBottom2Label.setText(data.optString("repRightLbl"));
        leftBottom2Value.setText(data.optString("repRightVal"));

        // The disabled flag is read from this.data, held by the superclass, not from the data
        // parameter. The layout's original background is restored for rows that are not disabled.
        if (this.data.optBoolean("disabled", false)) {
            itemView.setBackground(new ColorDrawable(itemView.getContext().getResources().getColor(R.color.wf_disabled_bg)));
        } else {
            itemView.setBackground(defaultBackground);
        }
        // The listener is rebuilt on every bind so a recycled row always acts on the data it
        // currently shows.
        itemView.setOnClickListener(createClickListener(this.data, fragment));
    }
}
