package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The channel suggestions card: channels to follow under "results".
 */
public class MyDayChannelModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
