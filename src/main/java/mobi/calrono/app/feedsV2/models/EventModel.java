package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The event a post refers to, stored in the post tables under the event_ columns.
 */
public class EventModel {

    @SerializedName("_id")
    private String id;

    private String name;

    private List<String> images;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
