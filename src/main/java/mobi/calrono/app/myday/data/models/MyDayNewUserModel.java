package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The new members card: users who joined recently under "results".
 */
public class MyDayNewUserModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
