/*
 * Displays a star rating with an optional info line and comment for one form field. setHost finds
 * the views and applies theme colours and fonts. bindData keeps the field JSON as config and sets
 * the star count, step and comment visibility from it. It then reads the stored rating from the
 * field's "data" string, which holds a JSON object with "lbl", "comment" and a numeric "data". The
 * collect methods and onDone are empty, so this holder only renders.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;
import android.widget.RatingBar;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONObject;

public class RatingFieldHolder2 extends FieldViewHolder {

    JSONObject dataObject;
    AutoHideTextView infoView;
    AutoHideTextView commentView;
    RatingBar ratingBar;
    View line;
    /**
     * Field JSON from the last bind; applyStarConfig and applyCommentVisibility read it, so
     * bindData assigns it before calling them.
     */
    JSONObject config;

    public RatingFieldHolder2(View rootView) {
        super(rootView);
        this.rootView = rootView;
    }

    private void applyStarConfig() {
        // Five stars when "maxValue" is absent. "halfStarEnabled" sets a step of 0.5 so half-star
        // values are allowed; otherwise each step is a whole star.
        ratingBar.setNumStars(config.optInt("maxValue", 5));
        if ( config.optBoolean("halfStarEnabled")) {
            ratingBar.setStepSize(0.5f);
        } else {
            ratingBar.setStepSize(1.0f);

        }
    }

    private void applyColors() {
        infoView.setTypeface(typefaceProvider.getSecondary());
        infoView.setTextColor(activity.theme.infoColor);
        commentView.setTextColor(activity.theme.commentColor);
        commentView.setTypeface(typefaceProvider.getPrimary());
    }

    private void applyCommentVisibility() {
        if ( config.optBoolean("commentEnabled")) {
            commentView.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);

        }
    }

    @Override
    public void setHost(RecordFormFragment fragment) {
        this.host = fragment;
        activity = (AppFieldDisplyActivity) fragment.getActivity();
        ratingBar = rootView.findViewById(R.id.rating);
        labelView = rootView.findViewById(R.id.lbl);
        infoView = itemView.findViewById(R.id.info);
        line = itemView.findViewById(R.id.line);
        commentView = itemView.findViewById(R.id.comment);
        applyTheme();
        // applyColors reads activity, so it runs after activity is assigned above.
        applyColors();
    }

    @Override
    public void bindData(JSONObject data, int position) {
        config = data;
        labelView.setText(data.optString("lbl"));
        labelView.setTextColor(activity.theme.labelColor);
        if (line != null) {
            line.setBackgroundColor(activity.theme.lineColor);
        }
        infoView.setText("");
        applyStarConfig();
        applyCommentVisibility();
        ratingBar.setNumStars(config.optInt("maxValue", 5));

        // The stored value is itself a JSON string. A null result means no rating was saved, and
        // the else branch resets the bar, comment and info text so a reused view keeps nothing
        // from an earlier field.
        dataObject = JsonUtils.parseObject(data.optString("data"));
        if (dataObject != null) {
            infoView.setText(dataObject.optString("lbl"));
            commentView.setText(dataObject.optString("comment"));
            String t = dataObject.optString("data");
            // Blank text gives zero stars; any other text must be a number, e.g. "4" gives a
            // rating of 4.0.
            if (!t.trim().equals("")) {
                float f = Float.parseFloat(t);
                ratingBar.setRating(f);
            } else {
                ratingBar.setRating(0);
            }
        } else {
            ratingBar.setRating(0);
            commentView.setText("");
            infoView.setText("");
        }

        // Fields filled from fetched data get the fetched background; every other field gets the
        // normal one.
        if (data.optBoolean("dataFetchSub")) {
            rootView.setBackgroundColor(activity.theme.fetchedBackgroundColor);
        } else {
            rootView.setBackgroundColor(activity.theme.backgroundColor);
        }
    }

    @Override
    public void collectDisplay(FormDataBuilder formData, ArrayList<JSONObject> formFields, JSONObject jsonObject, String t, JSONObject linkPage) {

    }

    @Override
    public void collectRepeating(FormDataBuilder formData, ArrayList<JSONObject> formFields, JSONObject jo, String t, JSONObject rDField) {

    }

    @Override
    public void onDone() {

    }

    @Override
    public void collectEditable(FormDataBuilder formData, ArrayList<JSONObject> formFields, JSONObject jsonObject, String t, JSONObject data) {

    }
}
