/*
 * Callback taking a success flag and JSON text from one operation.
 */
package mobi.calrono.app.feeds.item;

public interface ResultCallback {

    void onResult(boolean success, String json);
}
