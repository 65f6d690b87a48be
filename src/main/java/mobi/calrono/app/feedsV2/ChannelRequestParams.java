package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

/**
 * What a channel list asks for: its type ("following", "suggested", "tags", "admin",
 * "global_search" ...), the user it is for and, for tag lists, the tags. The user id is read back
 * as getId and the tags as getPins.
 */
public class ChannelRequestParams {
    String type;
    String userId;
    JSONArray tags;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public JSONArray getPins() {
        return tags;
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }
}
