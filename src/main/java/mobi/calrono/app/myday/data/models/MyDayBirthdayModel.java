package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The birthdays and celebrations card: the people celebrating under "results".
 */
public class MyDayBirthdayModel extends MyDayBaseModel {
    public List<JsonObject> results;
}
