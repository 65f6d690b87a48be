/*
 * Loads one feed page at a time through ApiRequestTask2 and reports parsed items to a
 * FeedsListener, carrying a cursor between pages. loadNextPage builds a body of url plus a data
 * object holding type, filter, name and seq_id; handleResponse parses the reply, advances the
 * cursor or marks the end, and calls the listener. loading blocks overlapping requests, reachedEnd
 * stops paging after an empty page, and loadFrom sets a cursor and clears the end flag before
 * loading.
 */
package mobi.calrono.app.feedsV2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.FeedParser;

import org.json.JSONObject;

public class FeedsLoader {
    private Context context;
    private FeedsRequest requestParams;
    /**
     * loading is true from the send until a response is handled; reachedEnd stays true until
     * loadFrom.
     */
    private boolean loading, reachedEnd;
    /**
     * Null before the first page, so the first request carries no seq_id.
     */
    private String seqId;
    FeedsListener listener;


    public FeedsLoader(Context context, FeedsRequest requestParams, FeedsListener listener) {
        this.context = context;
        this.requestParams = requestParams;
        this.listener = listener;
    }

    private void handleResponse(String response, int responseCode) {
        // A loader whose listener was taken away, as a reload replaces it, reports nothing.
        if (listener == null) return;
        // Cleared before the checks, so a failed page can be requested again.
        loading = false;
        if (responseCode != 200 || response == null) {
            listener.handleError(response);
            return;
        }
        JsonElement parser = new JsonParser().parse(response);
        if (responseCode == 200 && parser.getAsJsonObject().get("success").getAsBoolean()) {
            List<Feeds> results = FeedParser.parseFeeds(parser.getAsJsonObject().getAsJsonArray("result"), false);
            // An empty or null page ends paging and keeps the old cursor, yet the listener still
            // gets the null or empty list.
            if (results == null || results.size() <= 0) {
                reachedEnd = true;
            } else {
                seqId = extractCursor(results);
            }
            listener.handleSuccessResponse(parser, results);
        } else {
            listener.handleError(response);
        }
    }

    // Cursor for the next page: seq_id for "all" feeds, otherwise the last item's id
    private String extractCursor(List<Feeds> feeds) {
        // Example: for type "all" with three items the cursor is the third item's seq_id; for
        // other types it is that item's id.
        if ("all".equals(requestParams.getType()))
            return feeds.get(feeds.size() - 1).getSeq_id();
        else
            return feeds.get(feeds.size() - 1).getId();
    }

    public void loadNextPage() {
        if (loading || reachedEnd)
            return;
        loading = true;

        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();

        JsonUtils.put(data, "type", requestParams.getType());
        // all and poll feeds send no filter; other types send the request id under the request's
        // filter key.
        if (!"all".equals(requestParams.getType()) && !"poll".equals(requestParams.getType()))
            JsonUtils.put(data, requestParams.getFilterKey(), requestParams.getId());
        // A search's word goes as "name".
        if (requestParams.getLabel() != null)
            JsonUtils.put(data, "name", requestParams.getLabel());
        if (seqId != null)
            JsonUtils.put(data, "seq_id", seqId);

        JsonUtils.put(body, "url", requestParams.getUrl());
        JsonUtils.put(body, "data", data);


        new ApiRequestTask2(context, this::handleResponse, 2).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, body
        );

    }

    /**
     * Resets reachedEnd, so paging can restart after an empty page.
     */
    public void loadFrom(String seqId) {
        this.seqId = seqId;
        reachedEnd = false;
        loadNextPage();
    }
}
