package mobi.calrono.app.myday.data.pojo;

import org.json.JSONObject;

/**
 * One pending workflow action: the report waiting for the user and the app it belongs to.
 */
public class PendingActionModel {
    public String appId;
    public String appName;
    public JSONObject report;
}
