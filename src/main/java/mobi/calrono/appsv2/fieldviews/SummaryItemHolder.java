/*
 * Fills a dropdown summary row from one JSON object: a top label plus two label/value pairs. The
 * constructor looks up the five text views once and gives each the FontProvider typeface. bind
 * then sets their text and picks the row background from the disabled flag, so this.data must be
 * set before bind runs.
 */
package mobi.calrono.appsv2.fieldviews;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONObject;

/**
 * Dropdown summary row with a top label and two label/value pairs.
 */
public class SummaryItemHolder extends SummaryValueHolder {

    private TextView leftTopLabel, leftBottom1Label, leftBottom1Value,
            leftBottom2Label, leftBottom2Value;
    FontProvider fontManager;
    RecordFormFragment fragment;
    /**
     * Captured in the constructor before any bind can change it, so a recycled row that was
     * disabled gets its layout background back when it is bound as enabled.
     */
    private final Drawable defaultBackground;

    public SummaryItemHolder(@NonNull View itemView, RecordFormFragment host) {
        super(itemView);
        defaultBackground = itemView.getBackground();
        fontManager = FontProvider.getInstance(itemView.getContext());
        this.fragment = host;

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
    public void bind(JSONObject data) {
        // optString gives "" for a missing key, so a missing key blanks the view instead of
        // leaving a recycled row's old text.
        leftTopLabel.setText(data.optString("leftTopLbl"));

        leftBottom1Label.setText(data.optString("repLeftLbl"));
        leftBottom1Value.setText(data.optString("repLeftVal"));
        leftBottom2Label.setText(data.optString("repRightLbl"));
        leftBottom2Value.setText(data.optString("repRightVal"));

        // The disabled flag comes from the field config the adapter sets in this.data.
        if (this.data.optBoolean("disabled", false)) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wf_disabled_bg));
        } else {
            itemView.setBackground(defaultBackground);
        }
    }
}
