/*
 * Turns a JSON array string into a list of Option objects and back, using a fresh Gson on each
 * call and returning null for null input in both directions.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class OptionsConverter {
    public List<Option> fromOptionList(String optionList) {
        if (optionList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the element type Option through erasure, so Gson
        // builds Option objects rather than generic maps.
        Type type = new TypeToken<List<Option>>() {
        }.getType();
        List<Option> optionLists = gson.fromJson(optionList, type);
        return optionLists;
    }

    public String toOptionList(List<Option> optionList) {
        if (optionList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Option>>() {
        }.getType();

        String json = gson.toJson(optionList, type);
        return json;
    }

}
