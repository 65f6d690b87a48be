/*
 * Declares the app's Retrofit endpoints; ApiClient.create builds a working implementation from
 * this interface. Each method's annotation gives the HTTP verb and a path relative to the base
 * URL, and each @Path argument fills the placeholder of the same name. Results come in three
 * forms: ApiCall, which is wrapped by the ApiCall.AdapterFactory that ApiClient registers;
 * Retrofit's own Call; and RxJava's Single. A typed result is read by Gson into that class, while
 * ResponseBody hands the raw reply to the caller. Every request passes through ApiClient's
 * interceptor, which adds the stored token only when no Authorization header is already set.
 */
package mobi.calrono.app.network;

import com.google.gson.JsonElement;

import io.reactivex.Single;
import mobi.calrono.app.eventAttendace.models.AttendanceUserListResponse;
import mobi.calrono.app.misdashboard.DashboardResponse;
import mobi.calrono.app.myday.data.pojo.MyDayOrderResponse;
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse;
import mobi.calrono.app.settings.reOrderMyDay.MyDayOrderPostResponse;
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * App endpoints, relative to ApiConfig.BASE_URL. Each POST carries a multipart form whose
 * "bulkData" field holds the request as JSON text.
 */
public interface ApiService {

    @POST("attendance/history/")
    ApiCall<ResponseBody> postBulk(@Body MultipartBody body);

    @POST("attendance/actions/")
    ApiCall<ResponseBody> post(@Body MultipartBody body);

    @PUT("attendance/settings/")
    ApiCall<ResponseBody> put(@Body MultipartBody body);

    /**
     * This is a POST, not a GET, because the filters travel in the form; Gson reads the reply into
     * AttendanceUserListResponse.
     */
    @POST("feeds/event/attendees/")
    ApiCall<AttendanceUserListResponse> getAttendees(@Body MultipartBody body);

    @POST("feeds/event/participants/")
    ApiCall<AttendanceUserListResponse> addParticipants(@Body MultipartBody body);

    @POST("feeds/event/attendance-status/")
    ApiCall<ResponseBody> updateAttendanceStatus(@Body MultipartBody body);

    @POST("feeds/event/checkin/")
    ApiCall<ResponseBody> checkin(@Body MultipartBody body);

    @POST("feeds/event/status/")
    ApiCall<ResponseBody> updateEventStatus(@Body MultipartBody body);

    @POST("feeds/event/invite/")
    ApiCall<ResponseBody> inviteMembers(@Body MultipartBody body);

    /**
     * This returns a plain Retrofit Call, so the caller enqueues it with a Retrofit Callback
     * rather than an ApiCallback, and parses the JsonElement itself.
     */
    @POST("feeds/members/")
    Call<JsonElement> getMembers(@Body MultipartBody body);

    @POST("feeds/poll/vote/")
    ApiCall<ResponseBody> submitVote(@Body MultipartBody body);

    @POST("feeds/poll/multi-vote/")
    ApiCall<ResponseBody> submitMultiVote(@Body MultipartBody body);

    /**
     * Each argument fills one path segment. For example, "a", "b", "c" and "d" give
     * feeds/a/b/c/d/. Retrofit URL-encodes the values, so a slash inside one stays within its
     * segment.
     */
    @GET("feeds/{accountId}/{userId}/{feedId}/{type}/")
    ApiCall<ResponseBody> sendFeedAction(@Path("accountId") String accountId, @Path("userId") String userId,
                                         @Path("feedId") String feedId, @Path("type") String type);

    @POST("feeds/bulk-data/")
    ApiCall<ResponseBody> postBulkData(@Body MultipartBody body);

    /**
     * The ids go in the path and the request itself goes in the form, so both must describe the
     * same user.
     */
    @POST("feeds/{userType}/{userId}/bulk-data/")
    ApiCall<ResponseBody> postBulkDataWithIds(@Path("userType") String userType, @Path("userId") String userId,
                                              @Body MultipartBody body);

    @GET("feeds/group/{groupId}/")
    ApiCall<ResponseBody> getGroupDetails(@Path("groupId") String groupId);

    /**
     * There is no body parameter, so the channel is named by its path alone.
     */
    @POST("feeds/channel/{channelId}/follow/")
    ApiCall<ResponseBody> followChannel(@Path("channelId") String channelId);

    @POST("feeds/channel/profile-pic/delete/")
    ApiCall<ResponseBody> deleteProfilePic(@Body MultipartBody body);

    @POST("feeds/channel/cover-pic/delete/")
    ApiCall<ResponseBody> deleteCoverPic(@Body MultipartBody body);

    @POST("feeds/channel/validate-name/")
    ApiCall<ResponseBody> validateChannelName(@Body MultipartBody body);

    /**
     * The Authorization header passed here is sent as given, because the interceptor leaves alone
     * any request that already has one. If accessToken is null, Retrofit drops the header and the
     * interceptor adds the stored token instead.
     */
    @POST("feeds/channel/{channelId}/delete/")
    ApiCall<ResponseBody> deleteChannel(@Header("userId") String userId, @Header("Authorization") String accessToken,
                                        @Path("channelId") String channelId);

    /**
     * As a Single, the subscriber receives the raw body once or receives an error; no ApiCallback
     * is involved.
     */
    @GET("myday/")
    Single<ResponseBody> getMyDay();

    @GET("myday/order/")
    Single<MyDayOrderResponse> getMyDayOrder();

    /**
     * This uses the same path as getMyDayOrder and differs only by verb: GET reads the order and
     * POST saves it.
     */
    @POST("myday/order/")
    Single<MyDayOrderPostResponse> postMyDayOrder(@Body MultipartBody body);

    @POST("myday/card/")
    ApiCall<ResponseBody> fetchMyDayCard(@Body MultipartBody body);

    @POST("myday/team-updates/")
    Call<JsonElement> fetchTeamUpdates(@Body MultipartBody body);

    /**
     * This endpoint is declared twice with the same reply type, once as a Call and once as a
     * Single at the next method, so the caller picks by its own async style.
     */
    @POST("mis/dashboard/")
    Call<DashboardResponse> fetchDashboard(@Body MultipartBody body);

    @POST("mis/dashboard/")
    Single<DashboardResponse> fetchDashboardData(@Body MultipartBody body);

    @POST("appsv2/reports/search/")
    ApiCall<ResponseBody> searchReports(@Body MultipartBody body);

    @POST("appsv2/dropdown/options/")
    ApiCall<ApiDropdownResponse> postDropdownOptions(@Body MultipartBody body);

    @POST("appsv2/invoice/preview/")
    ApiCall<ResponseBody> previewInvoice(@Body MultipartBody body);

    @POST("resources/listing/")
    Single<ResourceItemResponse> fetchResources(@Body MultipartBody body);

    @POST("email/list/")
    ApiCall<ResponseBody> getEmails(@Body MultipartBody body);

    /**
     * The thread is chosen by the path alone, so this needs no form.
     */
    @GET("email/thread/{threadId}/")
    ApiCall<ResponseBody> getEmailThread(@Path("threadId") String threadId);

    @POST("email/read-status/")
    ApiCall<ResponseBody> updateReadStatus(@Body MultipartBody body);
}
