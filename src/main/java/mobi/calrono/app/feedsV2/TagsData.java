package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

public class TagsData {

    String title;
    boolean ready = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    JSONArray tags;
    boolean flag;

    /**
     * The array itself is kept, so later changes to it show here.
     */
    public void setTags(JSONArray tags) {
        this.tags = tags;
    }
}
