/*
 * Backs a global search screen by sending the query to the search endpoint, flattening the JSON
 * reply into OtherPosts rows and storing them in the Room table under the "global_search" source
 * type. The UI never reads network results directly. feeds is a paged LiveData that initPagedList
 * builds from that table, so rows appear once saveFeeds has inserted them. refresh schedules the
 * cache delete on a background call, rebuilds the paged list and then starts a new fetch.
 * networkState and hasResults tell observers about loading progress and whether the last search
 * returned any rows.
 */
package mobi.calrono.app.newfeeds

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.ItemKeyedDataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.UUID
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.feedsV2.FeedsApi
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.feedsV2.models.OtherPosts
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.room.mail.OtherPostsDao
import mobi.calrono.app.util.AsyncCallback
import mobi.calrono.app.util.CalronoAsyncCall
import mobi.calrono.app.network.ApiCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import okhttp3.MultipartBody

class NewFeedsViewModel : ViewModel() {
    /**
     * Stays null until initPagedList or refresh runs, so observers must call one of them first.
     */
    var feeds: LiveData<PagedList<Feeds>>? = null
        private set
    /**
     * Keeps the in-flight request so that a new fetch can cancel it before starting its own.
     */
    private var networkCall: ApiCall<JsonElement>? = null
    /**
     * Only ever set to "loading" or "loaded". It uses postValue because the network callbacks may
     * not run on the main thread.
     */
    val networkState: MutableLiveData<String> = MutableLiveData()
    val hasResults: MutableLiveData<Boolean> = MutableLiveData()
    val query: ValueHolder = ValueHolder()

    private var pagedFeeds: LiveData<ItemKeyedDataSource<String, Feeds>> = MutableLiveData()

    fun clearCache() {
        CalronoAsyncCall().executeInBackground(ClearCacheTask())
    }

    /**
     * Runs the insert on the calling thread, which is the network callback thread when onSuccess
     * calls it.
     */
    fun saveFeeds(feeds: List<OtherPosts>) {
        val db =
            CalronoDBTools.getInstance(CalronoApplication.getInstance().applicationContext)
        val postDao = db.otherPostsDao()
        postDao.insertPosts(feeds, "global_search")
    }

    // Deletes the cached global search posts of the current account.
    class ClearCacheTask : AsyncCallback<Boolean, Void> {
        /**
         * Always returns true. The empty onError and onCompleted mean neither the result nor any
         * failure reaches the ViewModel.
         */
        override fun clearCache(vararg params: Void): Boolean {
            val db =
                CalronoDBTools.getInstance(CalronoApplication.getInstance().applicationContext)
            val postDao = db.otherPostsDao()
            val userId = DialogUtils.getAccountId(CalronoApplication.getInstance().applicationContext)
            postDao.deleteByType("global_search", userId)
            return true
        }

        override fun onError(t: Throwable) {
        }

        override fun onCompleted(result: Boolean) {
        }
    }

    fun initPagedList() {
        val db =
            CalronoDBTools.getInstance(CalronoApplication.getInstance().applicationContext)
        val otherPostsDao: OtherPostsDao = db.otherPostsDao()
        val userId: String = DialogUtils.getAccountId(
            CalronoApplication.getInstance().applicationContext
        )
        val factory: DataSource.Factory<Int, Feeds> =
            otherPostsDao.getFeedsFactory(userId, "global_search")
        // Uses 20 rows per page without placeholders, so the list grows as the user scrolls and
        // pages are read from the database.
        val config = PagedList.Config.Builder().setEnablePlaceholders(false).setPageSize(20).build()
        val builder = LivePagedListBuilder(factory, config)
        // Assigns a new LiveData object on each call, so observers of an earlier feeds instance
        // must subscribe again after a refresh.
        feeds = builder.build()

    }

    fun refresh() {
        clearCache()
        initPagedList()
        fetchFeeds()
    }

    fun fetchFeeds() {
        networkState?.postValue("loading")

        val bulkData = JsonObject()
        bulkData.addProperty("search", "all")
        // A null query value is sent as an empty name rather than omitting the field.
        if (query?.value != null) {
            bulkData.addProperty("name", query?.value)
        } else {
            bulkData.addProperty("name", "")
        }

        val requestBody: MultipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString())
            .build()
        // Cancels the previous search so that only the latest request stays open.
        if (networkCall != null) {
            networkCall?.cancel()
        }
        networkCall =
            ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(
                FeedsApi::class.java
            ).searchFeeds(requestBody)
        networkCall?.enqueue(object : ApiCallback<JsonElement> {
            // All three failure paths only end the loading state and leave hasResults at its
            // previous value.
            override fun onFailure(e: IOException) {
                Log.v("", "")
                networkState?.postValue("loaded")
            }

            override fun onError(t: Throwable) {
                Log.v("", "")
                networkState?.postValue("loaded")
            }

            override fun onServerError(errorMessage: String) {
                Log.v("", "")
                networkState?.postValue("loaded")

            }

            override fun onSuccess(response: JsonElement) {
                val feeds = parseSearchResults(response)
                saveFeeds(feeds)
                networkState?.postValue("loaded")
                // The count includes title and "view all" rows, but those are only added for
                // groups that have data. So it is zero only when no group returned anything.
                hasResults?.postValue(feeds.size != 0)
            }
        })
    }

    /**
     * Maps a result group type to its capitalised plural heading, for example "poll" becomes
     * "Polls". Any other type yields an empty heading.
     */
    private fun pluralizeType(input: String): String {
        when (input) {
            "post" -> return "posts".capitalize()
            "event" -> return "events".capitalize()
            "people" -> return "people".capitalize()
            "poll" -> return "polls".capitalize()
            "channel" -> return "channels".capitalize()
            "group" -> return "groups".capitalize()
        }
        return ""
    }

    private fun createTitlePost(feed: JsonObject, accountId: String): OtherPosts {
        val post = OtherPosts()
        post.type = "title"
        post.text = pluralizeType(feed["type"].asString)
        post.account_id = accountId
        post.sourceType = "global_search"
        // Header rows get fresh random ids, so they never clash with item ids and differ on every
        // fetch.
        post.id = UUID.randomUUID().toString()
        return post
    }

    private fun createViewAllPost(type: String, accountId: String): OtherPosts {
        val post = OtherPosts()
        post.type = "view_all"
        post.text = "View all"
        post.source = type
        post.sourceType = "global_search"
        post.account_id = accountId
        post.id = UUID.randomUUID().toString()
        return post
    }

    // Flattens the search response into title, item and "view all" rows.
    private fun parseSearchResults(obj: JsonElement): ArrayList<OtherPosts> {
        val posts: ArrayList<OtherPosts> = ArrayList()
        // If the "result" array is missing, an empty list is returned and accountId is never read.
        val result = obj.asJsonObject.getAsJsonArray("result")
        if (result != null) {

            val accountId = obj.asJsonObject["accountId"].asString
            for (i in 0 until result.size()) {
                val data = result[i].asJsonObject.getAsJsonArray("data")
                // Groups with no data produce no title row and no "view all" row.
                if (data != null && data.size() > 0) {
                    posts.add(createTitlePost(result[i].asJsonObject, accountId))
                    if (result[i].asJsonObject["type"].asString.equals("event") ||
                        result[i].asJsonObject["type"].asString.equals("poll") ||
                        result[i].asJsonObject["type"].asString.equals("post")
                    ) {
                        // Event, poll and post items are deserialised whole by Gson, keeping
                        // whatever fields the server sends.
                        posts.addAll(Gson().fromJson(data, OtherPostsListType().type))
                    } else if (result[i].asJsonObject["type"].asString.equals("channel")
                        || result[i].asJsonObject["type"].asString.equals("group")
                        || result[i].asJsonObject["type"].asString.equals("people")
                    ) {
                        // Channel, group and people entries are built by hand from _id and name,
                        // with source set to the group type.
                        for (j in 0 until data.size()) {
                            val post = OtherPosts()
                            post.type = "feeds_user"
                            post.id = data[j].asJsonObject["_id"].asString
                            post.text = data[j].asJsonObject["name"].asString
                            post.source = result[i].asJsonObject["type"].asString
                            post.sourceType = "global_search"
                            post.account_id = accountId
                            // The thumbnail is optional. Without it, images is left unset.
                            if (data[j].asJsonObject["profile_pic_thumbnail"] != null) {
                                val images = ArrayList<String>()
                                images.add(data[j].asJsonObject["profile_pic_thumbnail"].asString)
                                post.images = images
                            }
                            posts.add(post)
                        }
                    }

                    // Every group with data must carry has_more. Gson returns null for an absent
                    // member, so .asBoolean would throw.
                    if (result[i].asJsonObject["has_more"].asBoolean) {
                        posts.add(
                            createViewAllPost(
                                result[i].asJsonObject["type"].asString,
                                accountId
                            )
                        )
                    }

                }
            }
        }
        // Gives each row its position in the flattened list as a string. For example, two posts
        // with has_more true followed by one person give title 0, posts 1 and 2, view all 3, title
        // 4 and person 5. sourceType is set again because Gson-parsed items do not get it
        // otherwise.
        for (postId in posts.indices) {
            posts[postId].seq_id = postId.toString()
            posts[postId].sourceType = "global_search"
        }
        return posts
    }

    /**
     * A TypeToken subclass keeps the generic List<OtherPosts> type at runtime so that Gson can
     * build the list elements.
     */
    class OtherPostsListType : TypeToken<List<OtherPosts>>()

}
