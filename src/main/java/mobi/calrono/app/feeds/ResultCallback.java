package mobi.calrono.app.feeds;

import org.json.JSONArray;

/**
 * Receives the answer of AppUtils.fetchAddress: the reply object, or null when there is none.
 */
public interface ResultCallback {
    JSONArray onAddressResult(Object result);
}
