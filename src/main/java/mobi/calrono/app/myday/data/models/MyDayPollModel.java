package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The polls card: open polls under "results".
 */
public class MyDayPollModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
