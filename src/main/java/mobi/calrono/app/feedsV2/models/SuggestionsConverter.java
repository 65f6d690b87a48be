/*
 * Maps a list of Suggestion to a JSON array string and back through a new Gson on each call. A
 * null argument returns null in both directions, so null survives a round trip.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class SuggestionsConverter {
    public List<Suggestion> fromSuggestionList(String suggestionList) {
        if (suggestionList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Suggestion>>() {
        }.getType();
        List<Suggestion> suggestionLists = gson.fromJson(suggestionList, type);
        return suggestionLists;
    }

    public String toSuggestionList(List<Suggestion> suggestionList) {
        if (suggestionList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Suggestion>>() {
        }.getType();

        // Gson leaves out fields that are null by default, so those fields come back as null after
        // fromSuggestionList.
        String json = gson.toJson(suggestionList, type);
        return json;
    }

}
