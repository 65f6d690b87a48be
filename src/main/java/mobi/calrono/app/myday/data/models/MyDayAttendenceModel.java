package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

import java.util.Date;

/**
 * The attendance card: the actions of the last work session, when the session stops, and the
 * leave text for today.
 */
public class MyDayAttendenceModel extends MyDayBaseModel {
    public transient JSONArray lastSessionBreakup;
    public transient Date attendanceStopTime;
    public transient String leaveText;
}
