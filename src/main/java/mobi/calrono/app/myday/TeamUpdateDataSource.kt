/*
 * Supplies paged team updates to the Android paging library by fetching pages from the server over
 * Retrofit. Both loadInitial and loadAfter post a state to networkState and then call loadPage.
 * loadPage sends the team update method's id and the current seqId cursor as a multipart form
 * field. On a successful reply it stores the returned seq_id, parses the "leaves" array and passes
 * it to whichever callback matches the load. setTeamUpdateMethod should be called before any load;
 * otherwise "_id" is sent as null.
 */
package mobi.calrono.app.myday

import android.util.Log

import androidx.lifecycle.MutableLiveData

import androidx.paging.ItemKeyedDataSource

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.myday.data.models.TeamUpdateUserModel
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TeamUpdateDataSource :
    ItemKeyedDataSource<String, TeamUpdateUserModel>() {
    /**
     * Cursor for the next page, starting at 0. It is replaced only by a successful response that
     * contains "leaves", so a failed request resends the same value.
     */
    var seqId = 0
    private var teamUpdateMethod: LeaveDetailsParams? = null
    /**
     * Assigned from outside; while it is null, no loading state is published.
     */
    var networkState: MutableLiveData<String>? = null // initialLoading, loading, loaded

    private fun loadPage(
        isInitial: Boolean,
        initialCallback: ItemKeyedDataSource.LoadInitialCallback<TeamUpdateUserModel>?,
        callback: ItemKeyedDataSource.LoadCallback<TeamUpdateUserModel>?
    ) {
        val bulkData = JsonObject()
        bulkData.addProperty("_id", teamUpdateMethod?.id)
        bulkData.addProperty("seq_id", seqId)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString()).build()
        // enqueue runs the request asynchronously, so this method returns before any callback
        // receives data.
        ApiClient.getClient(CalronoApplication.getInstance().applicationContext).create(
            ApiService::class.java
        ).fetchTeamUpdates(body).enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                Log.v("", "")
                if (response.body() != null && response.body()!!.asJsonObject != null && response.body()!!.asJsonObject.get(
                        "success"
                    ).asBoolean
                ) {
                    val resultJson = response.body()!!.asJsonObject.getAsJsonArray("leaves")
                    if (resultJson != null) {
                        // the server returns the cursor for the next page
                        seqId = response.body()!!.asJsonObject.get("seq_id").asInt
                        val gson = Gson()
                        // The anonymous TypeToken subclass keeps the generic List element type,
                        // which Gson needs to build TeamUpdateUserModel objects rather than raw
                        // maps.
                        val listType = object :
                            TypeToken<List<TeamUpdateUserModel?>?>() {}.type
                        val result =
                            gson.fromJson<List<TeamUpdateUserModel>?>(
                                resultJson,
                                listType
                            )
                        // The same request serves both load paths, and isInitial decides which of
                        // the two callbacks gets the parsed list.
                        if (isInitial) {
                            initialCallback?.onResult(result)
                        } else {
                            callback?.onResult(result)
                        }
                    }
                }
                // "loaded" is posted after every response, including unsuccessful ones, so
                // observers stop showing progress either way.
                networkState?.postValue("loaded")
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                Log.v("", "")
                networkState?.postValue("loaded")
            }
        })
    }

    /**
     * params.key is ignored; the next page is selected by seqId alone.
     */
    override fun loadAfter(
        params: ItemKeyedDataSource.LoadParams<String>,
        callback: ItemKeyedDataSource.LoadCallback<TeamUpdateUserModel>
    ) {
        networkState?.postValue("loading")
        loadPage(false, null, callback)
    }

    override fun loadInitial(
        params: ItemKeyedDataSource.LoadInitialParams<String>,
        callback: ItemKeyedDataSource.LoadInitialCallback<TeamUpdateUserModel>
    ) {
        networkState?.postValue("initialLoading")
        loadPage(true, callback, null)
    }

    fun setTeamUpdateMethod(mydayTeamUpdateMethodObj: LeaveDetailsParams) {
        teamUpdateMethod = mydayTeamUpdateMethodObj
    }

    /**
     * Left empty, so the list only ever grows forward from the initial page.
     */
    override fun loadBefore(
        params: ItemKeyedDataSource.LoadParams<String>,
        callback: ItemKeyedDataSource.LoadCallback<TeamUpdateUserModel>
    ) {
    }

    /**
     * Every item gets the same empty key, which is harmless because loadAfter never reads the key.
     */
    override fun getKey(item: TeamUpdateUserModel): String {
        return ""
    }
}
