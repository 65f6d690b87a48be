package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The email inbox card: the latest mails under "results".
 */
public class MyDayEmailModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
