package mobi.calrono.app.network;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;

/**
 * Turns the "result" array of a feeds reply into Feeds, in the server's order. Entries that are
 * not objects are skipped.
 */
public class FeedParser {

    /**
     * With skipHidden, posts the server marks hideOnHome are left out.
     */
    public static List<Feeds> parseFeeds(JsonArray result, boolean skipHidden) {
        List<Feeds> feeds = new ArrayList<>();
        if (result == null) {
            return feeds;
        }
        Gson gson = new Gson();
        for (JsonElement element : result) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            Feeds feed = gson.fromJson(element, Feeds.class);
            if (skipHidden && feed.getHideOnHome()) {
                continue;
            }
            feeds.add(feed);
        }
        return feeds;
    }

    public static List<Feeds> parse(JsonArray result, boolean skipHidden) {
        return parseFeeds(result, skipHidden);
    }
}
