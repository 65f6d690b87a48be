package mobi.calrono.app.myday.data.models;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The dashboard card: its widgets under "results". With result_type "api" the results are
 * fetched separately.
 */
public class MyDayDashBoardModel extends MyDayBaseModel {
    public List<JsonObject> results;
    public String result_type = "";
}
