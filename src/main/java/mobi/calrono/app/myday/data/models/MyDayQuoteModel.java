package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The quote of the day card: the quote under "results" ("text" and "by").
 */
public class MyDayQuoteModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
