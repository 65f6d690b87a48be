/*
 * Callback receiving a page's JSON together with an action name.
 */
package mobi.calrono.appsv2;

import org.json.JSONObject;

public interface PageActionCallback {
    void onAction(JSONObject page,String action);
}
