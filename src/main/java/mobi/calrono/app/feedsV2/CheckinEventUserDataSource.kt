/*
 * Pages through the users of one event for the Paging library, posting each request as a multipart
 * form whose bulkData field is JSON holding the cursor seq_id and the event _id. loadInitial and
 * loadAfter both go through fetchPage, and its isInitial flag picks which of the two callbacks
 * gets the parsed list. After each non-empty page, seqId takes the last item's _id, so the next
 * request continues from there. networkState, when set, goes to "loading" only for the first page
 * and to "loaded" when any response or failure comes back.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.CheckinEventUserModel
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import okhttp3.MultipartBody
import java.io.IOException

class CheckinEventUserDataSource(id:String) : ItemKeyedDataSource<String, CheckinEventUserModel>() {

    /**
     * Null until the owner assigns it; every postValue here goes through ?., so nothing is posted
     * while it is unassigned.
     */
    var networkState: MutableLiveData<String>? = null
    /**
     * Cursor sent as seq_id; it starts empty for the first page and then holds the _id of the last
     * item received.
     */
    var seqId = ""
    private var pendingId = ""
    var eventId = id
    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<CheckinEventUserModel>) {
        networkState?.postValue("loading")
        fetchPage(true, callback, null)
    }

    private fun fetchPage(isInitial: Boolean, initialCallback: LoadInitialCallback<CheckinEventUserModel>?, callback: LoadCallback<CheckinEventUserModel>?){
        val dataObject = JsonObject()
        dataObject.addProperty("seq_id", seqId)
        dataObject.addProperty("_id", eventId)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", dataObject.toString()).build()
        val ApiService = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java)
        val call = ApiService.getCheckinEventUsers(body)
        call.enqueue(object : ApiCallback<JsonElement> {
            override fun onSuccess(response: JsonElement) {
                networkState?.postValue("loaded")
                if (response.asJsonObject != null && response.asJsonObject.get("success").asBoolean) {
                    val results = Gson().fromJson<List<CheckinEventUserModel>>(response.asJsonObject.get("result"), object : TypeToken<List<CheckinEventUserModel>>() {}.type)
                    // When success is false or the page is empty, neither callback gets a result.
                    if (results != null && results.isNotEmpty()) {
                        // If the page holds ids a, b, c, seqId becomes c and the next loadAfter
                        // sends seq_id c; the !! throws if that last item has no _id.
                        val lastItemId = results[results.size - 1]._id!!
                        seqId = lastItemId
                        if (isInitial) {
                            initialCallback?.onResult(results)
                        } else {
                            callback?.onResult(results)
                        }
                    }
                }
            }

            // A failed page posts "loaded" too, so the screen stops showing its loader.
            override fun onServerError(errorMessage: String) {
                networkState?.postValue("loaded")
            }

            override fun onIoError(e: IOException) {
                networkState?.postValue("loaded")
            }

            override fun onFailure(t: Throwable) {
                networkState?.postValue("loaded")
            }

        })
    }

    override fun getKey(item: CheckinEventUserModel): String {
        // A missing _id is keyed as an empty string.
        return item._id ?: ""
    }

    /**
     * Left empty, so the list only grows toward the end.
     */
    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<CheckinEventUserModel>) {
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<CheckinEventUserModel>) {
        // params.key is not read; the cursor comes from the seqId left by the previous page.
        fetchPage(false, null, callback)
    }
}
