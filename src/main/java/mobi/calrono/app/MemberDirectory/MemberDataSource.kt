/*
 * Loads pages of members for the paging library from one server endpoint. Each load sends a
 * multipart form whose only field, "bulkData", is a JSON object holding the sequence cursor, the
 * directory type and id, and a search key when one is set. MemberListCallback parses the "result"
 * array, posts a status string to networkState, moves the cursor forward and hands the page to the
 * matching paging callback. The caller must set networkState and memberDirMethodObj before loading
 * begins. The cursor, the hasMoreData flag and the status are shared by the data source and its
 * callback.
 */
package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.MutableLiveData

import androidx.paging.ItemKeyedDataSource

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MemberDataSource: ItemKeyedDataSource<String, MemberListObj>() {
    /**
     * Receives "loaded", "all_loaded" or "search_result_empty" through postValue; while it is
     * null, no status is posted.
     */
    var networkState: MutableLiveData<String>? = null
    var memberDirMethodObj: MemberDirMethodObj? = null
    var hasMoreData = false
    /**
     * Server cursor: it starts as an empty string, and each non-empty page replaces it with the
     * sequence of that page's last item.
     */
    var sequence: String = ""

    private fun loadMembers(isInitial : Boolean, initialCallback: ItemKeyedDataSource.LoadInitialCallback<MemberListObj>?, callback: ItemKeyedDataSource.LoadCallback<MemberListObj>?) {
        val bulkData = JsonObject().apply{
            addProperty("sequence",sequence)
            addProperty("type",memberDirMethodObj?.type)
            addProperty("_id",memberDirMethodObj?.id)
            // A null or empty search key is left out of the request entirely.
            memberDirMethodObj?.searchKey?.let{
                if(it != "" ){
                    addProperty("searchKey", memberDirMethodObj?.searchKey)
                }
            }
        }
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData",bulkData.toString())
            .build()
        // A new client and service are built for every request, using the application context.
        ApiClient.getClient(CalronoApplication.getInstance().applicationContext)
            .create(ApiService::class.java)
            .getMembers(multipart)
            .enqueue(MemberListCallback(isInitial, this, initialCallback,callback))
    }

    override fun loadBefore(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<MemberListObj>) {
    }

    override fun loadAfter(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<MemberListObj>) {
        loadMembers(false,null,callback)
    }

    override fun loadInitial(params: ItemKeyedDataSource.LoadInitialParams<String>, callback: ItemKeyedDataSource.LoadInitialCallback<MemberListObj>) {
        loadMembers(true,callback,null)
    }

    /**
     * Every item returns the same key; the page position is tracked by the sequence field, not by
     * item keys.
     */
    override fun getKey(item: MemberListObj) = ""

    class MemberListCallback(private val isInitial: Boolean,
                             private val dataSource: MemberDataSource,
                             private val initialCallback: ItemKeyedDataSource.LoadInitialCallback<MemberListObj>?,
                             private val callback: ItemKeyedDataSource.LoadCallback<MemberListObj>?):
        Callback<JsonElement> {
        override fun onResponse(
            call: Call<JsonElement>,
            response: Response<JsonElement>
        ) {
            // Retrofit leaves the body null for error responses. This branch and the other failure
            // branches below post "loaded" and deliver no page.
            if( response.body() != null){
                if(response.body()?.asJsonObject != null) {
                    if (response.body()?.asJsonObject?.get("success")?.asBoolean!!) {
                        val list = Gson().fromJson<List<MemberListObj>>(
                            response.body()?.asJsonObject?.get("result"),
                            object : TypeToken<List<MemberListObj>>() {}.type
                        )

                        // On the first page, "loaded" is posted first. A more specific status may
                        // then replace it, but only when the search key is non-null.
                        if(isInitial){
                            dataSource.networkState?.postValue("loaded")
                            dataSource.memberDirMethodObj?.searchKey?.let{
                                if(list.isEmpty()) {
                                    if (it != "") {
                                        dataSource.networkState?.postValue("search_result_empty")
                                    } else {
                                        dataSource.networkState?.postValue("all_loaded")
                                    }
                                }
                                // Seven items count as a full page: 6 results set the flag to
                                // false, and 7 or more set it to true. The flag is only updated on
                                // the first page, and only when a search key is present.
                                dataSource.hasMoreData = if(list.size < 7){
                                    false
                                }else{
                                    true
                                }
                            }
                        }else{
                            // On later pages, an empty result means the server has nothing left to
                            // send.
                            if(list.size == 0){
                                dataSource.networkState?.postValue("all_loaded")
                            }else{
                                dataSource.networkState?.postValue("loaded")
                            }
                        }

                        // An empty list does not move the cursor and reaches only the initial callback. Example:
                        // if the last member has sequence "s9", the next request sends "s9".
                        if(list.size > 0){
                            dataSource.sequence = list[list.size -1].sequence

                                if (isInitial) {
                                    initialCallback?.onResult(
                                        list
                                    )
                                } else {
                                    callback?.onResult(
                                        list
                                    )
                                }
                            } else if (isInitial) {
                                initialCallback?.onResult(list)
                            }
                    } else {
                        dataSource.networkState?.postValue("loaded")
                    }
                }
            } else {
                dataSource.networkState?.postValue("loaded")
            }
        }

        override fun onFailure(
            call: Call<JsonElement>,
            t: Throwable
        ) {
            // Network errors and errors while converting the response end the same way as the
            // other failure branches.
            dataSource.networkState?.postValue("loaded")
        }

    }
}
