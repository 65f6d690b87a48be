package mobi.calrono.app.leavemanagement;

/**
 * Receives the body and status of an ApiRequestTask started with a tag, together with that tag
 * (the id of the leave the request was about).
 */
public interface ApiCallback {
    void onResponse(String response, int statusCode, String tag);
}
