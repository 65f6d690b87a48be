package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;

/**
 * Hears the outcome of one FeedsLoader page: the whole reply with its parsed feeds, or the reply
 * text of a failed request.
 */
public interface FeedsListener {

    void handleSuccessResponse(JsonElement response, List<Feeds> result);

    void handleError(String error);
}
