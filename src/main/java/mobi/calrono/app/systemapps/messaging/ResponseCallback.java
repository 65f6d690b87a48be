package mobi.calrono.app.systemapps.messaging;

import org.json.JSONObject;

/**
 * Receives the parsed reply of a messaging ApiRequestTask with the tag it was started with. The
 * reply is null when the request failed or the body is not a JSON object.
 */
public interface ResponseCallback {
    void onResult(JSONObject response, String requestTag);
}
