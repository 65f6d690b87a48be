/*
 * Declares a one-method callback that is handed a JSONArray.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

public interface JsonArrayCallback {
    abstract void onJsonArray(JSONArray jsonArray);
}
