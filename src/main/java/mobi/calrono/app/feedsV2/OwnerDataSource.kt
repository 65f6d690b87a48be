/*
 * Pages lists of Owner records for several screens, where the request's method name chooses both
 * the JSON shape of the "bulkData" form field and which feeds API call is made. Each load posts a
 * loadState string ("initialLoading" or "loading", then "loaded" or "error") for an observer,
 * cancels the previous call and replaces it, and after a non-empty page moves seqId to the cursor
 * for the next one. seqId, call and loadState are shared by all loads. method must be set before
 * the first load, since fetchPage ends with a non-null assertion on it.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.MutableLiveData

import androidx.paging.ItemKeyedDataSource

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.io.IOException

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.Owner
import mobi.calrono.app.network.ApiCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient

import okhttp3.MultipartBody

class OwnerDataSource : ItemKeyedDataSource<String, Owner>() {
    /**
     * Kept so the next fetchPage can cancel it before replacing it; it only ever refers to the
     * latest request.
     */
    private var call: ApiCall<JsonElement>? = null
    /**
     * Optional; when null no state is posted. postValue may be called from any thread.
     */
    private var loadState: MutableLiveData<String>? = null
    /**
     * Its role depends on the branch: sent as "offset" for user_profile and as "seq_id" otherwise.
     */
    private var seqId: String = ""
    private var method: OwnerListRequest? = null

    fun setSeqId(seqId: String) {
        this.seqId = seqId
    }

    fun getLoadState(): MutableLiveData<String>? {
        return loadState
    }

    fun setLoadState(loadState: MutableLiveData<String>?) {
        this.loadState = loadState
    }

    fun setMethod(method: OwnerListRequest) {
        this.method = method
    }

    fun getMethod(): OwnerListRequest? {
        return method
    }

    /**
     * Posted before the request so an observer sees loading at once.
     */
    override fun loadInitial(params: ItemKeyedDataSource.LoadInitialParams<String>, callback: ItemKeyedDataSource.LoadInitialCallback<Owner>) {
        loadState?.postValue("initialLoading")
        fetchPage(true,callback, null)
    }

    override fun loadAfter(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<Owner>) {
        loadState?.postValue("loading")
        fetchPage(false,null, callback)
    }

    private fun fetchPage(
        initial:Boolean,
        initialCallback: ItemKeyedDataSource.LoadInitialCallback<Owner>?,
        callback:ItemKeyedDataSource.LoadCallback<Owner>?) {

        val bulkData = JsonObject()
        // Branches test with contains, so the first match wins; the endpoint choice below tests
        // the same markers in a different order.
        if(method?.getMethodName()?.contains("attndOwners")==true){
            bulkData.addProperty("_id",method!!.getId())
            bulkData.addProperty("type",method!!.getType())
            bulkData.addProperty("sub_type",method!!.attndSubType)
            bulkData.addProperty("seq_id",seqId)
            bulkData.addProperty("search_key",method!!.getSearchKey())
        }else if((method?.getMethodName() ?: "").contains("user_profile")){
            bulkData.addProperty("_id",method?.getProfileId())
            // Here "_id" carries the profile id and "type" carries getId().
            bulkData.addProperty("type",method?.getId())
            bulkData.addProperty("offset",seqId)
            // Offset paging with a fixed page of 20, seqId being the offset.
            bulkData.addProperty("limit", 20)
        }else if((method?.getMethodName() ?: "").contains("global_search")){
            bulkData.addProperty("search", "people")
            // "name" is left out entirely when there is no search key.
            if (method?.getSearchKey() != null) {
                bulkData.addProperty("name", method?.getSearchKey())
            }
            bulkData.addProperty("seq_id", seqId)
        }else{
            bulkData.addProperty("seq_id",seqId)
            bulkData.addProperty("_id",method?.getId())
            bulkData.addProperty("type",method?.getType())
            bulkData.addProperty("sub_type",method?.getSubType())
            // For invite method names the search text goes under "name", otherwise under
            // "search_key".
            if((method?.getMethodName() ?: "").contains("invite")){
                bulkData.addProperty("name",method?.getSearchKey())
            }else{
                bulkData.addProperty("search_key",method?.getSearchKey())
            }
            bulkData.addProperty("profile_id", method?.getProfileId())
        }



        // addProperty replaces an existing key, so a "name" set above is overwritten with the same
        // search key.
        if (method?.isNameSearch()!!) {
            bulkData.addProperty("name", method?.getSearchKey())
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString()).build()

        // Cancelled first so only one request from this source is in flight at a time.
        call?.cancel()
        if((method?.getMethodName() ?: "").contains("user_profile")){
            call = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java).fetchUserProfileOwners(body)
        }else if((method?.getMethodName() ?: "").contains("invite")){
            call = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java).fetchInviteOwners(body)
        }else if((method?.getMethodName() ?: "").contains("global_search")){
            call = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java).fetchGlobalSearchPeople(body)
        }else if(method?.getMethodName()?.contains("attndOwners")==true){
            call = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java).fetchAttndOwners(body)
        }else{
            call = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java).fetchOwners(body)
        }

        call?.enqueue(object : ApiCallback<JsonElement> {
            // Every failure sets loadState to "error", so observers leave the loading state
            // without taking the failure for a loaded page.
            override fun onIOException(e: IOException){
                loadState?.postValue("error")
            }
            override fun onThrowable(t: Throwable) {
                loadState?.postValue("error")
            }
            override fun onErrorMessage(errorMessage: String) {
                loadState?.postValue("error")
            }
            override fun onSuccess(response: JsonElement) {
                if (response.asJsonObject != null) {
                    if (response.asJsonObject.get("success").asBoolean) {
                        val results: MutableList<Owner>? = Gson().fromJson(
                            response.asJsonObject.get("result"),
                            object : TypeToken<List<Owner?>?>() {}.type
                        )
                        if (results?.isNotEmpty() == true) {
                            // Next cursor by branch: global_search takes the response's top-level
                            // "seq_id", attndOwners takes the last owner's _id, and the rest take
                            // a non-null "pagination" if present, else the last owner's _id; e.g.
                            // a user_profile reply with pagination "40" makes the next request
                            // send offset "40".
                            seqId = if((method?.getMethodName() ?: "").contains("global_search")){
                                response.asJsonObject.get("seq_id").asString
                            }else if(method?.getMethodName()?.contains("attndOwners")==true){
                                results[results.size - 1]._id!!
                            }else if (response.asJsonObject.has("pagination") &&
                                    !response.asJsonObject.get("pagination").isJsonNull
                                ){response.asJsonObject.get("pagination").asString
                            } else {results[results.size - 1]._id!!}

                            // initial decides which of the two callbacks is non-null, so exactly
                            // one is used.
                            if (!initial)
                                callback?.onResult(results)
                            else
                                initialCallback?.onResult(results)
                        }
                    }
                }
                // "loaded" is posted after every successful response, even when success is false
                // or the page is empty and no paging callback was called.
                loadState?.postValue("loaded")
            }
        })
    }

    override fun loadBefore(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<Owner>) {}

    override fun getKey(item: Owner): String {
        // The same _id is the fallback cursor above, so keys and cursors agree for those branches.
        return item._id ?: ""
    }
}
