package mobi.calrono.appsv2.search;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the records of an app one page at a time. lastId is the paging cursor (the _id or
 * sequence of the last row loaded), null for the first page.
 */
public interface ContactSearcher {

    void search(JSONObject source, JSONObject fieldDefinition, String query, JSONObject location,
                String pendingKey, JSONArray pendingRows, String lastId, ContactsListener listener);

    /**
     * Drops any search still running, so its page does not reach the new search's listener.
     */
    void cancel();

    default void reset() {
        cancel();
    }
}
