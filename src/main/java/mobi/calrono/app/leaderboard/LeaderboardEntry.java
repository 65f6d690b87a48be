/*
 * Holds one leaderboard row as a user object, a stats object and a rank. The setters fill these
 * parts, and the getters hand back the live objects rather than copies.
 */
package mobi.calrono.app.leaderboard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's row of a leaderboard: the user ({_id, name, designations, profile_pic_thumbnail,
 * pic_color}), the stats ({value, trend, sNo}) and the rank, which the stats carry as "sNo".
 */
public class LeaderboardEntry {

    private JSONObject user = new JSONObject();
    private JSONObject stats = new JSONObject();
    private int rank;

    public void setUser(String id, String name, String designations, String profilePicThumbnail, String picColor) {
        // A new object is made on each call, so keys from an earlier user are dropped. Stats are
        // instead added to the same object, so "sNo" survives later setStats calls.
        user = new JSONObject();
        try {
            user.put("_id", id);
            user.put("name", name);
            user.put("designations", designations);
            user.put("profile_pic_thumbnail", profilePicThumbnail);
            user.put("pic_color", picColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setStats(int value, String trend) {
        try {
            stats.put("value", value);
            stats.put("trend", trend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRank(int rank) {
        // The rank is kept twice, as this field and as "sNo" in stats. The two stay in step only
        // when the rank is set through this method.
        this.rank = rank;
        try {
            stats.put("sNo", rank);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getUser() {
        return user;
    }

    public JSONObject getStats() {
        return stats;
    }

    public int getRank() {
        return rank;
    }
}
