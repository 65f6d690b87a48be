package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The events card: upcoming events under "results".
 */
public class MyDayEventModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
