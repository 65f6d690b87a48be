package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The posts card: recent feed posts under "results".
 */
public class MyDayPostModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
