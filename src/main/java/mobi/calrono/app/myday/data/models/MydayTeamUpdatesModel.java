package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

/**
 * The team updates card: groups of team members (such as those on leave today), taken from the
 * card's "results".
 */
public class MydayTeamUpdatesModel extends MyDayBaseModel {
    public transient JSONArray teamUpdates;
}
