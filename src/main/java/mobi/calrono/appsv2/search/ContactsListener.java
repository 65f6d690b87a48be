package mobi.calrono.appsv2.search;

import org.json.JSONArray;

/**
 * Receives one page of a ContactSearcher search. A searcher calls onSuccess with the page (null
 * or empty when nothing more matched) or onFailure. The screens name these under several names,
 * so each method falls through to its other names and an implementation overrides whichever it
 * uses.
 */
public interface ContactsListener {

    default void onSuccess(JSONArray results) {
        onResults(results);
    }

    default void onResults(JSONArray results) {
        onContactsLoaded(results);
    }

    default void onContactsLoaded(JSONArray contacts) {
    }

    default void onFailure() {
        onSearchError();
    }

    default void onSearchError() {
    }
}
