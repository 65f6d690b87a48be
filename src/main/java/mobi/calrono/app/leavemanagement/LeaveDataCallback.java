/*
 * Callback that delivers a JSON result tagged with an integer type.
 */
package mobi.calrono.app.leavemanagement;

import org.json.JSONObject;

public interface LeaveDataCallback {
  void onResult(int type, JSONObject result);
}
