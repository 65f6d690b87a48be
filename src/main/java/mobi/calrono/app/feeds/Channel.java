package mobi.calrono.app.feeds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel as the server sends it ("_id", "name", "description", "followers", "following",
 * "admin", "admin_count", "type", "cover_pic", "cover_pic_id"). The JSON is kept whole, so toJson
 * hands back every key it came with, including the changes made through the setters.
 */
public class Channel {

    private final JSONObject json;

    public Channel(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getId() {
        return json.optString("_id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /**
     * The line shown under the name; for a channel it is its description.
     */
    public String getSubtitle() {
        return getDescription();
    }

    /**
     * "organization" channels can't be followed or unfollowed.
     */
    public String getChannelType() {
        return json.optString("type");
    }

    public String getType() {
        return getChannelType();
    }

    public int getFollowersCount() {
        return json.optInt("followers");
    }

    public void setFollowersCount(int count) {
        put("followers", count);
    }

    public boolean isFollowing() {
        return json.optBoolean("following");
    }

    public void setFollowing(boolean following) {
        put("following", following);
    }

    public boolean isAdmin() {
        return json.optBoolean("admin");
    }

    /**
     * Admins may remove members and change their admin rights.
     */
    public boolean canManageMembers() {
        return isAdmin();
    }

    /**
     * The number of admins; the last one may not unfollow.
     */
    public int getMemberCount() {
        return json.optInt("admin_count");
    }

    public String getCoverPic() {
        return json.optString("cover_pic");
    }

    /**
     * Index of the placeholder cover shown when there is no cover picture.
     */
    public int getThemeIndex() {
        return json.optInt("cover_pic_id");
    }

    /**
     * The object the profile section (picture, colour, initials) is drawn from.
     */
    public JSONObject getProfileInfo() {
        return json;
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
