/*
 * Pages a customer's email threads from the server into a Paging ItemKeyedDataSource, going
 * forward only by a server-supplied offset. Initial and later loads both go through loadEmails,
 * which builds a request body from the EmailSearchParams, sends it with ApiRequestTask2 and passes
 * the reply to handleResponse. handleResponse parses each thread into a CustomerEmail, keeps the
 * next offset for the following page and reports progress through optional LiveData.
 * setEmailMethod must be called before the first load.
 */
package mobi.calrono.appsv2

import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.email.models.CustomerEmail
import mobi.calrono.app.feeds.ApiRequestTask2
import mobi.calrono.app.feedsV2.EmailSearchParams
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils

import org.json.JSONObject

class CustomerEmailDataSource : ItemKeyedDataSource<String, CustomerEmail>() {
    /**
     * Gets "loading" when a load starts and "loaded" when its reply is handled; nothing is posted
     * while it is null.
     */
    private var loadState: MutableLiveData<String>? = null
    private var hasResults: MutableLiveData<Boolean>? = null
    /**
     * -1 means no page has arrived yet, so the request carries no offset and the first reply
     * decides hasResults. After that it holds the reply's next_offset, e.g. 20, which the next
     * loadAfter sends as "offset".
     */
    private var nextOffset = -1
    private var emailMethod: EmailSearchParams? = null

    @Override
    override fun loadAfter(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<CustomerEmail>) {
        // The key in params is not used; the next page comes from nextOffset alone.
        if (loadState != null)
            loadState!!.postValue("loading")
        loadEmails(callback)
    }

    /**
     * The empty body never calls the callback, so no items are ever placed before the first page.
     */
    @Override
    override fun loadBefore(params: ItemKeyedDataSource.LoadParams<String>, callback: ItemKeyedDataSource.LoadCallback<CustomerEmail>) {

    }

    @Override
    override fun getKey(item: CustomerEmail): String {
        return item._id ?: ""
    }

    @Override
    override fun loadInitial(params: ItemKeyedDataSource.LoadInitialParams<String>, callback: ItemKeyedDataSource.LoadInitialCallback<CustomerEmail>) {
        if (loadState != null) {
            loadState!!.postValue("loading")
        }
        loadEmails(callback)
    }

    fun loadEmails(callback: ItemKeyedDataSource.LoadCallback<CustomerEmail>) {
        val reqObj = JSONObject()
        val requestData = buildRequestParams()
        if (nextOffset != -1) {
            JsonUtils.put(requestData, "offset", nextOffset)
        }
        JsonUtils.put(reqObj, "url", ApiConfig.BASE_URL + "integrations/google/device/threads/get/")
        JsonUtils.put(reqObj, "data", requestData)
        // The lambda captures this callback, so each reply reaches the load that asked for it.
        val apiRequestTask = ApiRequestTask2(CalronoApplication.getInstance().applicationContext, { response: String?, responseCode: Int -> handleResponse(callback, response, responseCode) }, 2,
            if (emailMethod != null) emailMethod!!.requestTag else null)
        apiRequestTask.execute(reqObj)
    }

    private fun buildRequestParams(): JSONObject {
        val req = JSONObject()
        // Every branch dereferences emailMethod with !!, so a load before setEmailMethod throws.
        if (emailMethod!!.searchKey != null) {
            JsonUtils.put(req, "search_key", emailMethod!!.searchKey)
        }

        // A multi-app search sends the whole app_ids array. A single-app search sends app_code,
        // the report id as _id and the first appIds entry as app_id, e.g. ["a1","a2"] gives "a1";
        // a null or empty appIds sends no app_id.
        if (emailMethod!!.isMultiApp) {
            JsonUtils.put(req, "app_ids", emailMethod!!.appIds)
        } else {
            JsonUtils.put(req, "app_code", emailMethod!!.appCode)
            JsonUtils.put(req, "_id", emailMethod!!.reportId)
            val appIds = emailMethod!!.appIds
            if(appIds != null){
                if(appIds.length()>0) {
                    JsonUtils.put(req, "app_id", appIds.optString(0))
                }
            }
        }
        return req
    }

    private fun handleResponse(callback: ItemKeyedDataSource.LoadCallback<CustomerEmail>, response: String?, responseCode: Int) {
        // Items are delivered only for a 200 code with success true; otherwise the callback is not
        // invoked, yet loadState still moves to "loaded" below.
        if (responseCode == 200) {
            val json = Gson().fromJson(response, JsonObject::class.java)
            if (json.asJsonObject.get("success").asBoolean) {
                val emails = parseThreads(json.asJsonObject.get("result").asJsonArray)

                // hasResults is set only for the first page, so a later empty page does not turn
                // it false. setValue, unlike postValue, must run on the main thread.
                if (nextOffset == -1) {
                    if (hasResults != null) {
                        hasResults!!.setValue(emails.size > 0)
                    }
                }
                nextOffset = json.asJsonObject.get("next_offset").asInt
                callback.onResult(emails)
            }
        }
        if (loadState != null) {
            loadState!!.postValue("loaded")
        }
    }

    private fun parseThreads(arr: JsonArray?): List<CustomerEmail> {
        val array = ArrayList<CustomerEmail>()
        // A null or empty array gives an empty list, and threads for which parseThread returns
        // null are dropped.
        if (arr != null) {
            if (arr.size() > 0) {
                for (i in 0..arr.size() - 1) {
                    val json = arr.get(i).asJsonObject
                    val email = parseThread(json)
                    if (email != null) {
                        array.add(email)
                    }
                }
            }
        }
        return array
    }

    private fun parseThread(json: JsonObject): CustomerEmail? {
        // A thread with no or an empty thread_messages array gives null.
        if (json.getAsJsonArray("thread_messages") != null) {
            val messages = json.getAsJsonArray("thread_messages")
            if (messages != null && messages.size() > 0) {
                // The last entry of thread_messages supplies the sender, date, snippet, from and
                // message-id.
                val lastMessageJson = messages.get(messages.size() - 1).asJsonObject
                val fromField = lastMessageJson.get("sender")
                val fromJson = ((if (fromField != null) fromField.asJsonObject else null)) as JsonObject?
                val dateTime = Calendar.getInstance()
                dateTime.time =
                    SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(lastMessageJson["date"].asString)
                var profilePic = ""
                var name = ""
                // Without a sender object, both name and picture stay empty strings.
                if (fromJson != null) {
                    if (fromJson.has("profile_pic_thumbnail")) {
                        profilePic = fromJson["profile_pic_thumbnail"].asString
                    }
                    name = fromJson["name"].asString
                }
                val temp = if(json.get("account_id") != null) json.get("account_id").asString else null
                // _id fills two slots, messages.size() gives the message count, e.g. 3 for three
                // messages, and json.toString() keeps the raw thread.
                return CustomerEmail(
                    json.get("_id").asString
                    , json.get("Subject")?.asString
                    , json.get("_id")?.asString
                    , lastMessageJson.get("snippet")?.asString
                    , dateTime.timeInMillis, profilePic, name
                    , lastMessageJson.get("from")?.asString
                    ,lastMessageJson.get("message-id")?.asString
                    , messages.size()
                    , temp, json.toString()
                )
            }
        } else {
            return null
        }
        return null
    }

    fun setHasResultsLiveData(hasResults: MutableLiveData<Boolean>?) {
        this.hasResults = hasResults
    }

    fun setEmailMethod(emailMethodObj: EmailSearchParams) {
        this.emailMethod = emailMethodObj
    }

    fun setLoadStateLiveData(loadState: MutableLiveData<String>?) {
        this.loadState = loadState
    }
}
