/*
 * Holds filter values for a group list: a user id, a tag array, and search and explore flags. Only
 * the user id and the tags have setters.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

public class GroupListFilter {

    String userId;
    boolean search = false;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    JSONArray tags;
    boolean explore;

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }
}
