package mobi.calrono.appsv2;

import org.json.JSONObject;

/**
 * Receives an action together with its page.
 */
public interface ActionCallback2 {
    void onAction(JSONObject page,String action);
}
