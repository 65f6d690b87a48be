package mobi.calrono.app.feeds;

import org.json.JSONArray;

/**
 * Receives the answer of AppUtils.lookupAddress: the reply object, or null when there is none.
 */
public interface ResponseListener {
    JSONArray onResponse(Object val);
}
