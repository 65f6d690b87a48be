package mobi.calrono.app.feeds;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The groups kept on the device, one JSON object per group id. A screen opened for a group reads
 * it from here before the server's copy arrives.
 */
public class GroupStore {

    private final SharedPreferences store;

    public GroupStore(Context context) {
        store = context.getSharedPreferences("feed_groups", Context.MODE_PRIVATE);
    }

    /**
     * Null when no group with this id is stored.
     */
    public Group loadGroup(String groupId) {
        String data = store.getString(String.valueOf(groupId), null);
        if (data == null) {
            return null;
        }
        try {
            return new Group(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Group getGroup(String groupId) {
        return loadGroup(groupId);
    }

    /**
     * Stores each group object of the array, replacing the one kept under its id.
     */
    public void cacheGroups(JSONArray groups) {
        SharedPreferences.Editor editor = store.edit();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null) {
                editor.putString(group.optString("_id"), group.toString());
            }
        }
        editor.apply();
    }

    public void addGroups(JSONArray groups) {
        cacheGroups(groups);
    }

    public void updateGroup(Group group) {
        store.edit().putString(group.getId(), group.toJson().toString()).apply();
    }

    public void save(Group group) {
        updateGroup(group);
    }

    public void deleteGroupById(String groupId) {
        store.edit().remove(groupId).apply();
    }

    public void deleteGroup(Group group) {
        deleteGroupById(group.getId());
    }
}
