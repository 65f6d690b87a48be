/*
 * Fetches tag suggestions for a SuggestionsFragment in pages of up to 50, using the fragment's
 * type and searchText as the query. Each call posts a bulkData form through FeedsApi.getTags and
 * cancels any earlier call still held in call. A successful response stores next_offset in offset
 * for the following request and passes a non-empty result list to callBack. networkState goes to
 * "loading" when the request starts and to "loaded" or "error" when it ends.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.ApiCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import okhttp3.MultipartBody
import java.io.IOException

class TagFeedsLoader() {
    /**
     * With the no-argument constructor, both lateinit fields must be assigned before fetchTags
     * reads them, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var networkState: MutableLiveData<String>
    lateinit var callBack: TagsCallBack
    /**
     * fetchTags never resets this value; it changes only from next_offset, so if a response gives
     * 50, the next call sends offset 50.
     */
    var offset = 0
    private var call: ApiCall<JsonElement>? = null

    constructor(networkState: MutableLiveData<String>, callBack: TagsCallBack) : this() {
        this.networkState = networkState
        this.callBack = callBack
    }

    fun fetchTags(fragment: SuggestionsFragment) {
        val dataObject = JsonObject()
        dataObject.addProperty("type", fragment.type)
        dataObject.addProperty("search_key", fragment.searchText)
        dataObject.addProperty("offset", offset)
        dataObject.addProperty("limit", 50)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", dataObject.toString()).build()
        // a new search replaces any request still in flight
        if (call != null) {
            call?.cancel()
        }
        val ApiService = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java)
        call = ApiService.getTags(body)
        networkState.postValue("loading")
        call?.enqueue(object : ApiCallback<JsonElement> {
            override fun onSuccess(response: JsonElement) {
                networkState.postValue("loaded")
                if (response.asJsonObject != null && response.asJsonObject.get("success").asBoolean) {
                    offset = response.asJsonObject.get("next_offset").asInt
                    // Parsed as a raw List, so the element types are whatever Gson builds from the
                    // JSON.
                    val results = Gson().fromJson<List<*>>(response.asJsonObject.get("result"), object : TypeToken<List<*>>() {}.type)
                    if (results != null && results.isNotEmpty()) {
                        callBack.onTagsLoaded(results)
                    }
                }
            }

            override fun onServerError(errorMessage: String) {
                // Unlike the paged data sources, failures here post "error" rather than "loaded".
                networkState.postValue("error")
            }

            override fun onIoError(e: IOException) {
                networkState.postValue("error")
            }

            override fun onFailure(t: Throwable) {
                networkState.postValue("error")
            }

        })

    }
}
