/*
 * Converts a list of Tab to a JSON array string and back with a fresh Gson on each call, returning
 * null for null input.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class TabsConverter {
    public List<Tab> fromTabList(String tabList) {
        if (tabList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Tab>>() {
        }.getType();
        // Text that is not valid JSON throws JsonSyntaxException rather than returning null.
        List<Tab> tabLists = gson.fromJson(tabList, type);
        return tabLists;
    }

    public String toTabList(List<Tab> tabList) {
        if (tabList == null) {
            return (null);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Tab>>() {
        }.getType();

        String json = gson.toJson(tabList, type);
        return json;
    }

}
