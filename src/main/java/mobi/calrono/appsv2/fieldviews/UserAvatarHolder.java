/*
 * Shows the users attached to a field as an avatar group, plus a text summary. The summary is the
 * first user's name, followed by either that user's designations or a count of the remaining
 * users. setHost must run before bindData, because it finds the views and builds the AvatarGroup.
 * The collect methods and onDone are empty, so this field adds nothing to form data.
 */
package mobi.calrono.appsv2.fieldviews;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.AvatarGroup;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAvatarHolder extends FieldViewHolder {

    View avatarSection;
    TextView nameView;
    TextView secondNameView;
    AvatarGroup avatarGroup;

    public UserAvatarHolder(View itemView) {
        super(itemView);
    }

    /**
     * Reads the first entry unconditionally, so users needs at least one entry. With 2 users the
     * second line reads "and 1 user submitted", and with 4 users it reads "and 3 users submitted".
     */
    private void bindUserNames(JSONArray users){
        nameView.setText(users.optJSONObject(0).optString("name"));
        if (users.length() == 1) {
            secondNameView.setText(users.optJSONObject(0).optString("designations"));
        } else {
            int length = users.length() - 1;
            if (length == 1) {
                secondNameView.setText("and " + length + " user submitted");
            } else {
                secondNameView.setText("and " + length + " users submitted");
            }
        }

    }

    /**
     * Unlike the dropdown holder, this does not keep the host; it only finds the views.
     */
    @Override
    public void setHost(RecordFormFragment host) {
        avatarSection = rootView.findViewById(R.id.profilePictureSection);
        nameView = rootView.findViewById(R.id.tvName);
        secondNameView = rootView.findViewById(R.id.tvSecondName);
        avatarGroup=new AvatarGroup(avatarSection);
    }

    @Override
    public void bindData(JSONObject fieldData, int position) {
        JSONArray users = fieldData.optJSONArray("users");
        bindUserNames(users);
        avatarGroup.setUsers(users);
    }

    @Override
    public void collectEditable(FormDataBuilder formDataBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject value) {

    }

    @Override
    public void collectRepeating(FormDataBuilder formDataBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject value) {

    }

    @Override
    public void onDone() {

    }

    @Override
    public void collectDisplay(FormDataBuilder formDataBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject entry) {

    }
}
