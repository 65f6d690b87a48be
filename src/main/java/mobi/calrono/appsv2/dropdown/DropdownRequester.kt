/*
 * Builds the request body for fetching the options of a dropdown field from that field's source,
 * then starts an ApiRequestTask that hands the answer to the given ResponseCallback. The started
 * task is kept in request, so it can still be reached after fetchOptions returns, and each call
 * replaces it.
 */
package mobi.calrono.appsv2.dropdown

import android.content.Context
import android.os.AsyncTask

import mobi.calrono.app.feeds.ApiRequestTask
import mobi.calrono.app.feeds.ResponseCallback
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils

import org.json.JSONObject

class DropdownRequester {
    lateinit var request: ApiRequestTask
    @JvmOverloads
    fun fetchOptions(
        context: Context, appField: JSONObject,
        conditionFieldsData: JSONObject?,
        appid: String,
        userId: String,
        accountId: String,
        responseHandler: ResponseCallback,
        pagination: Any? = null
    ) {
        val data = JSONObject()
        // appId, and the ApiConfig.APP_ID_KEY entry below, both take the field's source_id, while
        // dd_id takes the field's own _id.
        JsonUtils.put(data, "appId", appField.optString("source_id"))
        JsonUtils.put(data, "userId", userId)
        JsonUtils.put(data, "accountId", accountId)
        JsonUtils.put(data, "view", "dd")
        JsonUtils.put(data, "sourceType", appField.optString("source"))
        JsonUtils.put(data, "dd_id", appField.optString("_id"))
        //in case of copy stage change the type
        if (appField.optString("type") == "copyStageData") JsonUtils.put(
            data,
            "type",
            "copyStageData"
        )

        //if there is any condition field add it to the parameter
        if (conditionFieldsData != null && conditionFieldsData.length() > 0) JsonUtils.put(
            data,
            "conditionFieldValues",
            conditionFieldsData
        )
        // Only a non-empty condition object is sent above, so a null or {} value leaves
        // conditionFieldValues out of the body.
        JsonUtils.put(data, ApiConfig.APP_ID_KEY, appField.optString("source_id"))
        //the next page of the options, as the last answer gave it
        if (pagination != null) JsonUtils.put(data, "pagination", pagination)
        val request = JSONObject()
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "calrono/get-dropdown-options/")
        JsonUtils.put(request, "data", data)
        this.request = ApiRequestTask(context, responseHandler, 2)
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // waiting on the serial executor.
        this.request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request)
    }
}
