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
    lateinit var request: ApiRequestTask2

    fun postApiCall(context:Context, appid: String, api_id: String, reportId: String, nodes: JSONArray, responseHandler: ResponseCallback) {

        val _obj0 = JSONObject()
        val _obj = JSONObject()

        JsonUtils.putSafe(_obj0, "appId", appid)
        JsonUtils.putSafe(_obj0, "apiId", api_id)
        JsonUtils.putSafe(_obj0, "_id", reportId)
        JsonUtils.putSafe(_obj0, "nodes", nodes)

        val url = ApiConfig.baseUrl + "calrono/api-call/"

        // The request wraps the target url together with the payload under "data".
        JsonUtils.putSafe(_obj, "url", url)
        JsonUtils.putSafe(_obj, "data", _obj0)

        // Keeps one call in flight per caller: any earlier pending request is cancelled before the
        // new one starts.
        if (this::request.isInitialized)
            request.cancel(true)

        request = ApiRequestTask2(context, responseHandler, 2)
        // The thread pool executor lets this run alongside other tasks rather than queuing behind
        // them.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _obj)
    }
}
