package mobi.calrono.app.landing;

import org.json.JSONObject;

/**
 * Receives the reply of a JsonRequestTask, parsed as a JSON object (empty when the body is not
 * one), and its HTTP status, 0 when the request failed.
 */
public interface ResponseCallback {
    void onResponse(JSONObject result, int responseCode);
}
