package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.myday.data.pojo.PendingActionModel;

/**
 * The pending actions card, gathering the reports of every workflow app. tempReports collects
 * them while the workflows load; reports holds the newest ten once all have answered.
 */
public class MyDayPendingActionsModel extends MyDayBaseModel {
    public boolean allWfAppsProcessed;
    public transient List<PendingActionModel> tempReports;
    public transient List<PendingActionModel> reports;
    public int reportCount;
}
