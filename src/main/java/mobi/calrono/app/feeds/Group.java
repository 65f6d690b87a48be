package mobi.calrono.app.feeds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group as the server sends it ("_id", "name", "member_count", "admin",
 * "profile_pic_thumbnail", "profile_pic_original"). The JSON is kept whole, so toJson hands back
 * every key it came with, including the changes made through the setters.
 */
public class Group {

    private final JSONObject json;

    public Group(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getId() {
        return json.optString("_id");
    }

    public String getName() {
        return json.optString("name");
    }

    public boolean isAdmin() {
        return json.optBoolean("admin");
    }

    public int getMemberCount() {
        return json.optInt("member_count");
    }

    public void setMemberCount(int count) {
        put("member_count", count);
    }

    /**
     * "" when the group has no picture.
     */
    public String getThumbnailUrl() {
        return json.optString("profile_pic_thumbnail");
    }

    public void setThumbnailUrl(String url) {
        put("profile_pic_thumbnail", url);
    }

    public String getProfilePicUrl() {
        return json.optString("profile_pic_original");
    }

    public void setProfilePicUrl(String url) {
        put("profile_pic_original", url);
    }

    /**
     * The object the profile section (picture, colour, initials) is drawn from.
     */
    public JSONObject getProfileData() {
        return json;
    }

    public JSONObject getProfileInfo() {
        return getProfileData();
    }

    public JSONObject toJson() {
        return json;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
