package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

/**
 * The leave card: the user's leave requests, taken from the card's "results".
 */
public class MyDayLeaveModel extends MyDayBaseModel {
    public transient JSONArray leaves;
}
