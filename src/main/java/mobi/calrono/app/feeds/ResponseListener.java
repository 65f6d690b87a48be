package mobi.calrono.app.feeds;

import org.json.JSONArray;

/**
 * Receives the answer of ErrorLogger.lookupAddress: the reply object, or null when there is none.
 */
public interface ResponseListener {
    JSONArray onResponse(Object val);
}
