/*
 * Turns a list of strings into JSON array text and back with Gson. null passes through unchanged
 * in both directions, so a null list stays null rather than becoming empty.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class StringListConverter {

    public List<String> stringToList(String value) {
        if (value == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> list = gson.fromJson(value, type);
        return list;
    }

    public String listToString(List<String> list) {
        if (list == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {
        }.getType();

        String json = gson.toJson(list, type);
        return json;
    }
}
