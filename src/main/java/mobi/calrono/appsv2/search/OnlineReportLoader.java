/*
 * Sends one server request per search. search builds a JSON params object from the account, app,
 * query and paging values, posts it as the multipart form field "bulkData", and turns the reply
 * into a single listener call. Any call still held is cancelled before the new one is enqueued, so
 * only the latest search keeps a live request. A reply counts as success only when it parses and
 * its "success" flag is true.
 */
package mobi.calrono.appsv2.search;

import android.content.Context;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches an app's records on the server (the report search). The app is the field's own
 * source: the sync data's appId when there is sync data, else the field definition's _id. The
 * page after lastId (a sequence) is asked for; result.reports is handed to the listener.
 */
public class OnlineReportLoader implements ContactSearcher {
    Context context;
    String accountId;
    /**
     * Once set, sent as pending_tag with every later search until changed.
     */
    String pendingTag;
    ApiCall<ResponseBody> call;

    public OnlineReportLoader(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    public void setPendingTag(String pendingTag) {
        this.pendingTag = pendingTag;
    }

    @Override
    public void search(JSONObject source, JSONObject fieldDefinition, String query, JSONObject location,
                       String pendingKey, JSONArray pendingRows, String lastId, final ContactsListener listener) {
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "accountId", accountId);
        // Unlike the on-device search, app_id and the source's own _id are never used here. With
        // neither sync data nor a field definition, appId is null.
        String appId = source != null && source.has("appId") ? source.optString("appId")
                : (fieldDefinition != null ? fieldDefinition.optString("_id") : null);
        JsonUtils.put(params, "appId", appId);
        JsonUtils.put(params, "search_key", query == null ? "" : query.trim());
        JsonUtils.put(params, "groupByStages", 1);
        // Only the inner "location" object of the given location is sent.
        if (location != null) JsonUtils.put(params, "location", location.optJSONObject("location"));
        if (pendingKey != null) JsonUtils.put(params, "pending_key", pendingKey);
        if (pendingTag != null) JsonUtils.put(params, "pending_tag", pendingTag);
        if (pendingRows != null) JsonUtils.put(params, "pending_rows", pendingRows);
        // Optional keys are put only when given, so the first page sends no sequence.
        if (lastId != null) JsonUtils.put(params, "sequence", lastId);

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", params.toString())
                .build();
        // Runs before call is replaced; afterwards the earlier request could no longer be reached
        // to cancel it.
        cancel();
        call = ApiClient.from(context).create(ApiService.class).searchReports(body);
        call.enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                JSONObject response;
                try {
                    response = JsonUtils.parseObject(responseBody.string());
                } catch (Exception e) {
                    response = null;
                }
                if (response != null && response.optBoolean("success")) {
                    JSONObject result = response.optJSONObject("result");
                    // A successful reply with no result or no reports hands null to onSuccess,
                    // which listeners take to mean nothing more matched.
                    listener.onSuccess(result != null ? result.optJSONArray("reports") : null);
                } else {
                    listener.onFailure();
                }
            }

            // Network errors, failures and error messages all end in the same onFailure, with no
            // detail passed on.
            @Override
            public void onNetworkError(java.io.IOException e) {
                listener.onFailure();
            }

            @Override
            public void onFailure(Throwable t) {
                listener.onFailure();
            }

            @Override
            public void onError(String message) {
                listener.onFailure();
            }
        });
    }

    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
