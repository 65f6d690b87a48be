/*
 * Turns a list of QuickActionsFieldsModel into a JSON array string and parses it back, building a
 * new Gson on each call and returning null for null input.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class QuickActionsConverter {
    public List<QuickActionsFieldsModel> fromActionList(String actionList) {
        if (actionList == null) {
            return (null);
        }
        Gson gson = new Gson();
        // The TypeToken carries the element type through erasure; without it Gson would fill the
        // list with maps instead of QuickActionsFieldsModel objects.
        Type type = new TypeToken<List<QuickActionsFieldsModel>>() {
        }.getType();
        List<QuickActionsFieldsModel> actionLists = gson.fromJson(actionList, type);
        return actionLists;
    }

    public String toActionList(List<QuickActionsFieldsModel> actionList) {
        if (actionList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<QuickActionsFieldsModel>>() {
        }.getType();

        String json = gson.toJson(actionList, type);
        return json;
    }

}
