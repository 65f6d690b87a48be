package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

/**
 * One workflow app: the reports waiting for the user and how many there are in all.
 */
public class MydayWorkflowModel extends MyDayBaseModel {
    public transient JSONArray result;
    public int pendingCount;
}
