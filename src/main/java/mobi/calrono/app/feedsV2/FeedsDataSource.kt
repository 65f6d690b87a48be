/*
 * Supplies the paged feed list, taking the first page from the feeds cached in Room for the
 * current account and going to the network when that cache is empty. Later pages always come from
 * the network through fetchFromNetwork, which sends seqId in a bulkData form field and hands the
 * response to FeedsNetworkCallback. That callback parses the result with FeedParser, moves seqId
 * to the last item's seq_id, delivers the page and writes it to the database in the background, so
 * a later initial load can start from the cache. networkState is shared with the owner and moves
 * between "loading" and "loaded".
 */
package mobi.calrono.app.feedsV2

import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.util.AsyncCallback
import mobi.calrono.app.util.CalronoAsyncCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.FeedParser
import okhttp3.MultipartBody
import java.io.IOException

class FeedsDataSource : ItemKeyedDataSource<String, Feeds>() {
    var networkState: MutableLiveData<String>? = null
    /**
     * Cursor for the next network page, set from the last cached feed or the last fetched page, so
     * the first network request after a non-empty cache continues after the cached items.
     */
    var seqId = ""

    // the first page comes from the feeds cached in the local database, or from the network when none are cached
    private fun loadFromDatabase(callback: LoadInitialCallback<Feeds>) {
        object : AsyncTask<Void?, Void?, Void?>() {
            /**
             * Carries the cached list from doInBackground to onPostExecute.
             */
            var feedsLiveData = MutableLiveData<List<Feeds>>()
            var feedsList = ArrayList<Feeds>()
            override fun doInBackground(vararg params: Void?): Void? {
                try {
                    val context = CalronoApplication.getInstance().applicationContext
                    val accountId = DialogUtils.getAccountId(context)
                    val instance = CalronoDBTools.getInstance(context)
                    val feedsDao = instance.feedsDao()
                    feedsList.addAll(feedsDao.getFeeds(accountId))
                    if (feedsList.size > 0) {
                        val lastItemId = feedsList[feedsList.size - 1].seq_id!!
                        seqId = lastItemId
                    }
                    feedsLiveData.postValue(feedsList)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(v: Void?) {
                super.onPostExecute(v)
                try {
                    val list1 = feedsLiveData.value
                    // An empty cache sends the initial load to the network; otherwise the cached
                    // list becomes the first page.
                    if (list1 != null && list1.isEmpty()) {
                        fetchFromNetwork(true, callback, null)
                    } else {
                        callback.onResult(list1!!)
                    }
                } catch (e: Exception) {
                }
            }
        }.execute()
    }

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<Feeds>) {
        loadFromDatabase(callback)
    }

    private fun fetchFromNetwork(isInitial: Boolean, initialCallback: LoadInitialCallback<Feeds>?, callback: LoadCallback<Feeds>?) {
        val dataObject = JsonObject()
        dataObject.addProperty("seq_id", seqId)
        val multipartBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", dataObject.toString()).build()
        val apiService = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(FeedsApi::class.java)
        val feedsCall = apiService.getFeeds(multipartBody)
        // A LoadInitialCallback is also a LoadCallback, so one constructor argument serves both
        // initial and later loads.
        feedsCall?.enqueue(FeedsNetworkCallback(isInitial, this, initialCallback ?: callback))
    }

    /**
     * isInitial is passed on to FeedParser.parse, and the data source reference lets the callback
     * update seqId and networkState.
     */
    class FeedsNetworkCallback(private val isInitial: Boolean, private val dataSource: FeedsDataSource, private val callback: LoadCallback<Feeds>?) : ApiCallback<JsonElement> {

        // A failed page posts "loaded", so networkState does not stay at "loading".
        override fun onServerError(errorMessage: String) { dataSource.networkState?.postValue("loaded") }

        override fun onSuccess(response: JsonElement) {
            if (response.asJsonObject != null && response.asJsonObject.get("success").asBoolean) {
                val results = FeedParser.parse(response.asJsonObject.getAsJsonArray("result"), isInitial)
                // An unsuccessful or empty page delivers nothing and leaves both seqId and
                // networkState unchanged.
                if (results.size > 0) {
                    val seqId = results[results.size - 1].seq_id!!
                    dataSource.seqId = seqId
                    callback?.onResult(results)
                    CalronoAsyncCall().executeInBackground(SaveFeedsTask(results))
                    dataSource.networkState?.postValue("loaded")
                }
            }
        }

        /**
         * Inserts each fetched feed through the feeds DAO, one insert per item, and ignores both
         * the result and any error.
         */
        class SaveFeedsTask(feedsList: List<Feeds>) : AsyncCallback<Boolean, Void?> {
            private val feeds: List<Feeds>
            override fun saveFeeds(vararg params: Void?): Boolean {
                val instance = CalronoDBTools.getInstance(CalronoApplication.getInstance().applicationContext)
                val length = feeds.size
                for (i in 0 until length) {
                    val feedsDao = instance.feedsDao()
                    val feeds = feeds[i]
                    feedsDao.insert(feeds)
                }
                return true
            }

            override fun onSaved(output: Boolean) {}
            override fun onError(e: Throwable) {}

            init {
                feeds = feedsList
            }
        }

        override fun onIoError(e: IOException) { dataSource.networkState?.postValue("loaded") }
        override fun onFailure(t: Throwable) { dataSource.networkState?.postValue("loaded") }
    }

    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<Feeds>) {}

    override fun getKey(item: Feeds): String {
        // A missing seq_id is keyed as an empty string; fetchFromNetwork reads seqId, not
        // params.key.
        return item.seq_id ?: ""
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<Feeds>) {
        // Stays "loading" until FeedsNetworkCallback posts "loaded".
        networkState?.postValue("loading")
        fetchFromNetwork(false, null, callback)
    }
}
