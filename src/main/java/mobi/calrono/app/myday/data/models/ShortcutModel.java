package mobi.calrono.app.myday.data.models;

import org.json.JSONObject;

import java.util.List;

/**
 * The shortcuts card: the apps of the account, sorted by name.
 */
public class ShortcutModel extends MyDayBaseModel {
    public transient List<JSONObject> apps;
}
