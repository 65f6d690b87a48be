package mobi.calrono.app.feeds;

/**
 * Receives the body and HTTP status of an ApiRequestTask or ApiRequestTask2 on the main thread.
 * A reply other than 200, or a failed request (status 0), goes to onError, which by default
 * hands it to onResponse as well.
 */
public interface ResponseCallback {

    void onResponse(String response, int statusCode);

    default void onError(String response, int responseCode) {
        onResponse(response, responseCode);
    }
}
