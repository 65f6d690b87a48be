package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

/**
 * The reimbursement card: the user's claims, taken from the card's "results".
 */
public class MyDayReimbursementModel extends MyDayBaseModel {
    public transient JSONArray reports;
}
