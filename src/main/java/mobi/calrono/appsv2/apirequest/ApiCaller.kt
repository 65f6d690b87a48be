/*
 * Builds an API call for one report and runs it on a background task. The app id, API id, report
 * id and nodes go into a data object, which is wrapped with the endpoint URL and run on the shared
 * thread pool. Each new call cancels the task left from the previous call.
 */
package mobi.calrono.appsv2.apirequest

import android.content.Context
import android.os.AsyncTask
import mobi.calrono.app.feeds.ApiRequestTask2
import mobi.calrono.app.feeds.ResponseCallback
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import org.json.JSONArray
import org.json.JSONObject

class ApiCaller {
    /**
     * Most recent task; it stays unset until the first call, hence the isInitialized check.
     */
    lateinit var request: ApiRequestTask2

    fun postApiCall(context:Context, appid: String, api_id: String, reportId: String, nodes: JSONArray, responseHandler: ResponseCallback) {

        val data = JSONObject()
        val requestJson = JSONObject()

        JsonUtils.putSafe(data, "appId", appid)
        JsonUtils.putSafe(data, "apiId", api_id)
        JsonUtils.putSafe(data, "_id", reportId)
        JsonUtils.putSafe(data, "nodes", nodes)

        val url = ApiConfig.baseUrl + "calrono/api-call/"

        JsonUtils.putSafe(requestJson, "url", url)
        JsonUtils.putSafe(requestJson, "data", data)

        if (this::request.isInitialized)
            request.cancel(true)

        request = ApiRequestTask2(context, responseHandler, 2)
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestJson)
    }
}
