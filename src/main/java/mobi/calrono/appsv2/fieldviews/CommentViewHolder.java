/*
 * Renders one comment record from a JSON object into a list row: an "assigned to … from … by:"
 * line, the comment text, the local creation time, the author's profile section with tags, and a
 * due date whose reminder icon appears only while the date is in the future. setHost must run
 * before bindData, because it resolves the activity and every view reference that bindData writes
 * into. On each bind, bindData sets or clears the author, name, designation and tag views in both
 * branches, so a recycled row does not keep the previous record's listeners or tags. The collect*
 * and onDone overrides are empty, so this holder adds nothing to collected form data.
 */
package mobi.calrono.appsv2.fieldviews;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.CalendarReminder;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentViewHolder extends FieldViewHolder {
    View profileSection;
    TextView nameView;
    TextView designationView;
    TextView commentView;
    LinearLayout tagContainer;
    SemiBoldAutoHideTextView dueDateView;
    TextView assignedToView;
    TextView timeView;
    ImageView dueDateIcon;

    /**
     * Parses createdAt after DateUtils.toLocalTime converts it. Locale.US keeps the digit parsing
     * independent of the device locale.
     */
    SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    public CommentViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Inflates one tag_item per array entry and appends it in order; an entry that is not an
     * object still adds a tag view, only without text. bindData empties the container before
     * calling this, so tags never accumulate across binds.
     */
    private void addTags(JSONArray tags){
            for(int i=0;i<tags.length();i++){
                View tagView=activity.getLayoutInflater().inflate(R.layout.tag_item,null,false);
                JSONObject tag=tags.optJSONObject(i);
                if(tag!=null){
                    TextView tvtag=tagView.findViewById(R.id.tag);
                    tvtag.setText(tag.optString("option"));
                }
                tagContainer.addView(tagView);
            }
    }

    /**
     * The name defaults to the generic "user" string when assigned_to is absent. It becomes the
     * "you" string when assigned_to._id equals the current user id, and otherwise is
     * assigned_to.name. The name and the stageName are appended as highlighted runs, giving
     * "<assigned to> <name> <from> <stage> <by:>".
     */
    private SpannableStringBuilder buildAssignedText(JSONObject fieldData)  {
        SpannableStringBuilder assignedToText = new SpannableStringBuilder();
        assignedToText.append(activity.getString(R.string.assigned_to));
        String assignedToName = activity.getString(R.string.user);
        if (fieldData.optJSONObject("assigned_to") != null) {
            assignedToName = fieldData.optJSONObject("assigned_to").optString("_id").equals(activity.getUserId()) ? activity.getString(R.string.you_camelcase) : fieldData.optJSONObject("assigned_to").optString("name");


        }
        assignedToText.append(" ");
        JsonUtils.appendHighlighted(assignedToText, assignedToName);
        assignedToText.append(" ");
        assignedToText.append(activity.getString(R.string.from_smallcase));
        assignedToText.append(" ");
        JsonUtils.appendHighlighted(
                assignedToText,
                fieldData.optString("stageName")

        );
        assignedToText.append(" ");
        assignedToText.append(activity.getString(R.string.by_colon));
        return assignedToText;
    }

    /**
     * Both click handlers read by._id without a null check; bindData attaches them only in the
     * branch where "by" is an object.
     */
    private void onProfileClicked(JSONObject fieldData, View view) {
        FeedNavigator.openProfile(activity, fieldData.optJSONObject("by").optString("_id"), activity.accountDetails);
    }

    private void onNameClicked(JSONObject fieldData, View view) {
        FeedNavigator.openProfile(activity, fieldData.optJSONObject("by").optString("_id"), activity.accountDetails);
    }

    @Override
    public void setHost(RecordFormFragment host) {
        // rootView comes from FieldViewHolder; all lookups below depend on the layout that was
        // inflated for this row.
        this.activity = (AppFieldDisplyActivity) host.getActivity();
        profileSection = rootView.findViewById(R.id.profilePicSection);
        nameView = rootView.findViewById(R.id.name);
        designationView = rootView.findViewById(R.id.desig);
        commentView = rootView.findViewById(R.id.comment);
        tagContainer = rootView.findViewById(R.id.tagSection);
        timeView = rootView.findViewById(R.id.time);
        dueDateView = rootView.findViewById(R.id.dueDate);
        dueDateIcon = rootView.findViewById(R.id.dueDateIcon);
        SemiBoldAutoHideTextView autoHideView = dueDateView;
        // Hands the durationSection container to the due-date view through setAutoHideView, tying
        // that section to the due-date view.
        autoHideView.setAutoHideView(rootView.findViewById(R.id.durationSection));
        assignedToView = rootView.findViewById(R.id.assignedTo);
    }

    @Override
    public void bindData(JSONObject fieldData, int position) {
        assignedToView.setText(buildAssignedText(fieldData));
        commentView.setText(fieldData.optString("comment"));
        try {
            // createdAt is first converted by DateUtils.toLocalTime, then parsed with the shared
            // pattern and formatted for display. Any failure, including a missing or unparsable
            // value, falls through to showing the raw createdAt string.
            timeView.setText(DateFormatter.formatTime(dateFormat.parse(DateUtils.toLocalTime(fieldData.optString("createdAt")))));
        } catch (Exception ex) {
            timeView.setText(fieldData.optString("createdAt"));
            ex.printStackTrace();
        }
        if (fieldData.optJSONObject("by") != null) {
            profileSection.setVisibility(View.VISIBLE);
            DialogUtils.bindProfileSection(profileSection,  fieldData.optJSONObject("by"));
            profileSection.setOnClickListener(view -> onProfileClicked(fieldData, view));
            nameView.setText(fieldData.optJSONObject("by").optString("name"));
            nameView.setOnClickListener(view -> onNameClicked(fieldData, view));
            designationView.setText(fieldData.optJSONObject("by").optString("designations"));
            // Cleared before adding because the holder is reused for other records.
            tagContainer.removeAllViews();
            if (fieldData.optJSONArray("tags") != null && fieldData.optJSONArray("tags").length() > 0) {
                addTags(fieldData.optJSONArray("tags"));
                tagContainer.setVisibility(View.VISIBLE);
            }else
                tagContainer.setVisibility(View.GONE);

        } else {
            // INVISIBLE rather than GONE keeps the profile area's space in the row; its listener
            // is removed so a stale author cannot be opened.
            profileSection.setOnClickListener(null);
            profileSection.setVisibility(View.INVISIBLE);
            nameView.setText("");
            nameView.setOnClickListener(null);
            designationView.setText("");
            tagContainer.removeAllViews();
            tagContainer.setVisibility(View.GONE);
        }

        // Input and output patterns are the same, so convertDate only reshapes the due date into
        // this form. A missing or malformed value makes the parse below throw, and the catch then
        // blanks the due-date text.
        String formattedText = mobi.calrono.app.helpers.JsonUtils.convertDate(fieldData.optString(ApiConfig.KEY_DUE_DATE),"dd-MM-yyyy HH:mm:ss","dd-MM-yyyy HH:mm:ss");
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            Date parsedDate = dateFormat.parse(formattedText);

            // Format for display
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a",Locale.US);
            // Shows the time on a 12-hour clock with a marker, for example 14:30:00 shows as 02:30
            // PM.
            dueDateView.setText(displayFormat.format(parsedDate));
            Date currentDate = Calendar.getInstance().getTime();
            // Compares against the device's current time; a due date equal to now or earlier hides
            // the reminder icon.
            if (parsedDate.after(currentDate)) {
                // future date/time
                dueDateIcon.setVisibility(View.VISIBLE);
                dueDateIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar cal = Calendar.getInstance();
                        Date c = cal.getTime();
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                            // Re-parses the raw due-date field instead of reusing parsedDate; if
                            // that parse fails, the reminder falls back to the current time held
                            // in c.
                            c = sdf.parse(fieldData.optString(ApiConfig.KEY_DUE_DATE));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        cal.setTime(c);
                        CalendarReminder.addReminder(activity,cal);

                    }
                });


            } else {
                // past date/time
                dueDateIcon.setVisibility(View.GONE);

            }

        } catch (Exception ex) {
            dueDateView.setText("");
            ex.printStackTrace();
        }
    }

    @Override
    public void collectEditable(FormDataBuilder formDataBuilder, ArrayList<JSONObject> groupItems, JSONObject item, String mode, JSONObject formData) {

    }

    @Override
    public void onDone() {

    }

    @Override
    public void collectRepeating(FormDataBuilder formDataBuilder, ArrayList<JSONObject> groupItems, JSONObject item, String mode, JSONObject formData) {

    }

    @Override
    public void collectDisplay(FormDataBuilder instance, ArrayList<JSONObject> groupItems, JSONObject item, String mode, JSONObject formData) {

    }
}
