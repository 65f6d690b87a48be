/*
 * Retrofit interface for the feed endpoints: each method is a POST with a raw RequestBody and
 * returns an ApiCall of JsonElement, so callers parse the JSON themselves. Several methods share a
 * path and differ only in the body the caller builds, and getSuggestions alone fills path
 * segments. EventFeedsViewModel uses searchFeeds for global search and getEvents for the other
 * event types, both with a multipart form holding a bulkData field.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import mobi.calrono.app.network.ApiCall;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FeedsApi {

    /**
     * getMembers, getMemberList and fetchOwners all post to this same path.
     */
    @POST("feeds/members/")
    ApiCall<JsonElement> getMembers(@Body RequestBody body);

    @POST("feeds/pin/get/")
    ApiCall<JsonElement> getPin(@Body RequestBody body);

    @POST("feeds/users/team/")
    ApiCall<JsonElement> getTeamUsers(@Body RequestBody body);

    @POST("feeds/event/team/status/")
    ApiCall<JsonElement> getEventTeamStatus(@Body RequestBody body);

    @POST("feeds/channels/")
    ApiCall<JsonElement> getChannels(@Body RequestBody body);

    /**
     * Used for the global_search type, whose body carries search "event" and a seq_id.
     */
    @POST("feeds/search/")
    ApiCall<JsonElement> searchFeeds(@Body RequestBody body);

    @POST("feeds/social-interests/")
    ApiCall<JsonElement> getSocialInterests(@Body RequestBody body);

    @POST("feeds/members/")
    ApiCall<JsonElement> getMemberList(@Body RequestBody body);

    /**
     * Used for every event type except global_search.
     */
    @POST("feeds/events/get/")
    ApiCall<JsonElement> getEvents(@Body RequestBody body);

    @POST("feeds/profile/images/get/")
    ApiCall<JsonElement> getProfileImages(@Body RequestBody body);

    /**
     * accountId and userId are placed into the path as given, beside the body.
     */
    @POST("feeds/{accountId}/{userId}/suggestions/")
    ApiCall<JsonElement> getSuggestions(@Body RequestBody body, @Path("accountId") String accountId, @Path("userId") String userId);

    @POST("feeds/wall/")
    ApiCall<JsonElement> getWall(@Body RequestBody body);

    @POST("feeds/choose-members/")
    ApiCall<JsonElement> getChooseMembers(@Body RequestBody body);

    @POST("feeds/groups/")
    ApiCall<JsonElement> getGroups(@Body RequestBody body);

    @POST("feeds/groups/search/")
    ApiCall<JsonElement> searchGroups(@Body RequestBody body);

    /**
     * Same path as getGroups.
     */
    @POST("feeds/groups/")
    ApiCall<JsonElement> fetchGroups(@Body RequestBody body);

    @POST("feeds/event/checkin/users/")
    ApiCall<JsonElement> getCheckinEventUsers(@Body RequestBody body);

    /**
     * Same path as getWall.
     */
    @POST("feeds/wall/")
    ApiCall<JsonElement> getFeeds(@Body RequestBody body);

    /**
     * Same path as getProfileImages.
     */
    @POST("feeds/profile/images/get/")
    ApiCall<JsonElement> fetchProfileImages(@Body RequestBody body);

    @POST("feeds/profile/users/")
    ApiCall<JsonElement> fetchUserProfileOwners(@Body RequestBody body);

    /**
     * Same path as getChooseMembers.
     */
    @POST("feeds/choose-members/")
    ApiCall<JsonElement> fetchInviteOwners(@Body RequestBody body);

    /**
     * Same path as searchFeeds; the body asks for people.
     */
    @POST("feeds/search/")
    ApiCall<JsonElement> fetchGlobalSearchPeople(@Body RequestBody body);

    @POST("feeds/event/attendance-owners/")
    ApiCall<JsonElement> fetchAttndOwners(@Body RequestBody body);

    @POST("feeds/members/")
    ApiCall<JsonElement> fetchOwners(@Body RequestBody body);

    /**
     * Tag lists; the events view model reaches tag events through getEvents with type "all"
     * instead.
     */
    @POST("feeds/tags/")
    ApiCall<JsonElement> getTags(@Body RequestBody body);

}
