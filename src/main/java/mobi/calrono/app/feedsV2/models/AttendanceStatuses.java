/*
 * Holds one status as Gson reads it, with plain getters and setters and no checks.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.SerializedName;

/**
 * One attendance status an event offers (attended, partially attended, ...).
 */
public class AttendanceStatuses {

    /**
     * Gson fills this from the JSON key "_id" rather than "id".
     */
    @SerializedName("_id")
    private String id;

    private String name;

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
}
