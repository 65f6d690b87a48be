package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.feeds.DialogUtils;

import org.json.JSONArray;

/**
 * The picture section of a list of users. It shows the first user's picture, or the initials of
 * that user's name when there is no picture; with no users it is hidden.
 */
public class AvatarGroup {
    private final View section;

    public AvatarGroup(View section) {
        this.section = section;
    }

    public void setUsers(JSONArray users) {
        if (section == null) return;
        if (users == null || users.length() == 0) {
            section.setVisibility(View.GONE);
            return;
        }
        section.setVisibility(View.VISIBLE);
        DialogUtils.bindProfileSection(section, users.optJSONObject(0));
    }
}
