/*
 * Loads members page by page, going forward only, by posting a multipart form to getMembers. It
 * uses the sequence value of the last received item as a seq_id cursor for the next page. It
 * reports progress through networkState as strings and passes parsed UserProfile lists to
 * whichever paging callback started the request. The cursor is per instance, so a fresh source
 * from the factory starts again from the first page.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.leavemanagement.model.UserProfile

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserProfileDataSource : ItemKeyedDataSource<String, UserProfile>() {

    /**
     * Set by the factory after construction; while it is null, no state is reported.
     */
    var networkState: MutableLiveData<String>? = null
    /**
     * Cursor for the next page. It is empty until the first response, so the first request sends
     * no seq_id.
     */
    var seqId: String? = ""
    var type: String = ""
    var searchKey: String = ""

    val listType: Type = object : TypeToken<List<UserProfile>>() {}.type


    // Load the initial data (first page)
    override fun loadInitial(
        params: LoadInitialParams<String>,
        callback: LoadInitialCallback<UserProfile>
    ) {
        // The requested load size in params is not sent; the page size comes from the response.
        loadData(true,callback,null)

    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<UserProfile>) {
        loadData(false,null,callback)
    }

    /**
     * Left empty, so the list never loads items before the first page.
     */
    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<UserProfile>) {}

    override fun getKey(item: UserProfile): String {
        return ""
    }


    fun loadData(
        firstLoad: Boolean,
        initialCallBack: LoadInitialCallback<UserProfile>?,
        afterCallBack: LoadCallback<UserProfile>?
    ) {
        val json = JsonObject()

        if(seqId!=null && seqId!=""){
            json.addProperty("seq_id",seqId)
        }
        if(!firstLoad){
            // postValue is used here because paging may call loadAfter off the main thread. The
            // first load reports its state only after the response arrives.
            networkState?.postValue("loading")
        }

        if(searchKey!=""){
            json.addProperty("search_key",searchKey)
        }
        json.addProperty("type", type)

        // The request is one form part named bulkData holding the JSON text, for example
        // {"seq_id":"40","search_key":"an","type":...}, with seq_id and search_key omitted when
        // empty.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString())
            .build()

        ApiClient.getRetrofit(CalronoApplication.getInstance().applicationContext).create(ApiService::class.java)
            .getMembers(body).enqueue(object : Callback<JsonElement> {
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    println("Error occurred ${t.localizedMessage}")
                }

                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    val values = response.body()
                    // A page is delivered only when the body exists and its success flag is true.
                    if (values != null && values.asJsonObject != null && values.asJsonObject.get("success").asBoolean == true) {

                        var totalCount: Int? = if (values.asJsonObject.get("total_count") != null) {
                            values.asJsonObject.get("total_count").asInt
                        } else null
                        val list: MutableList<UserProfile> = Gson().fromJson(
                            values.asJsonObject.get("result"),
                            listType
                        )

                        // Empty results are flagged only for searches. Otherwise, the first page
                        // reports initialLoading and later pages report loaded.
                        if (totalCount == 0 && searchKey!="") {
                            networkState?.value = "empty_response"
                        } else if (firstLoad) {
                            networkState?.value = "initialLoading"
                        } else if (!firstLoad) {
                            networkState?.value = "loaded"
                        } else if (list.isEmpty() || list.size <= 6) {
                            networkState?.value = "all_loaded"
                        }

                        if(!list.isNullOrEmpty()){
                            // Advances the cursor. If a page ends with sequence "40", the next
                            // loadAfter sends seq_id "40".
                            seqId=list.get(list.size - 1).sequence
                        }

                        // Exactly one of the two callbacks is non-null, matching firstLoad, so the
                        // result goes back to the load that asked for it.
                        if (firstLoad) {
                            initialCallBack?.onResult(list)
                        } else {
                            afterCallBack?.onResult(list)
                        }

                    }
                }

            })
    }








}
