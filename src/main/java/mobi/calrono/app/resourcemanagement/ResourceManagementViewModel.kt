/*
 * Sends paged resource queries to the server as multipart form posts and reports each request's
 * progress through string LiveData values: "loading", "loaded", "error" or "server_error". There
 * are two independent request paths, each with its own disposable. The positional listing stores
 * its response in a numbered slot, and the next-page listing stores its response in
 * selectedResource. initPageSlots must run before getResourceListing, because the listing callback
 * assigns resourceList[position] and that index must already exist.
 */
package mobi.calrono.app.resourcemanagement

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
import okhttp3.MultipartBody
import org.json.JSONObject
import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime

class ResourceManagementViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context = application

    val listingStatus = MutableLiveData<String>()
    val nextPageStatus = MutableLiveData<String>()

    /** Listing responses, one slot per position. */
    val resourceList = mutableListOf<ResourceItemResponse?>()
    /** Page rows per position, kept parallel to resourceList. */
    val pages = mutableListOf<List<JSONObject>?>()

    /** Resource items. */
    lateinit var resources: List<JSONObject>
    /** App schema. */
    lateinit var appSchemaJson: JSONObject
    lateinit var report: JSONObject
    /** Raw rows for the current page. */
    lateinit var currentPage: List<JSONObject>
    /** Rows of the current page after conversion. */
    lateinit var convertedCurrentPage: List<JSONObject>

    var date: LocalDate? = null
    var times: ArrayList<LocalTime>? = null

    /** Latest successful response of the next-page listing. */
    var selectedResource: ResourceItemResponse? = null

    /**
     * Highest valid slot index, set only by initPageSlots.
     */
    var lastIndex = 0
        private set
    private var listingDisposable: Disposable? = null
    private var nextPageDisposable: Disposable? = null

    /**
     * Appends count null slots to both lists. For example, count 3 sets lastIndex to 2 and adds
     * slots 0 to 2. Count 0 gives lastIndex -1 and an empty range.
     */
    fun initPageSlots(count: Int) {
        lastIndex = count - 1
        for (i in 0..lastIndex) {
            resourceList.add(null)
            pages.add(null)
        }
    }

    /**
     * Nulls slots start through lastIndex in both lists. A start above lastIndex clears nothing.
     */
    fun clearPagesFrom(start: Int) {
        for (i in start..lastIndex) {
            resourceList[i] = null
            pages[i] = null
        }
    }

    fun dispose() {
        listingDisposable?.dispose()
        nextPageDisposable?.dispose()
    }

    fun getResourceListing(bulkData: String, position: Int, limit: Int, skip: Int) {
        // Cancels any listing request still running, so a slower earlier response cannot overwrite
        // the status or a slot after this newer request.
        listingDisposable?.dispose()
        listingStatus.value = "loading"
        val bulkDataJson = JSONObject(bulkData).apply {
            // skip is treated as a page number and turned into an item offset, so skip 2 with
            // limit 20 sends skip 40. Any skip or limit already in bulkData is replaced.
            put("skip", skip * limit)
            put("limit", limit)
        }
        val body: MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkDataJson.toString())
            .build()
        val resourceCall = ApiClient.getClient(context).create(ApiService::class.java)
        // Work runs on the IO scheduler, but results come back on the main thread, where
        // LiveData.value may be set. An IOException in the error callback becomes "error", and any
        // other throwable becomes "server_error".
        listingDisposable = resourceCall.fetchResources(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response == null || !response.success) {
                    // A null or unsuccessful response leaves the slot as it was.
                    listingStatus.value = "server_error"
                } else {
                    resourceList[position] = response
                    listingStatus.value = "loaded"
                }
            }, { throwable ->
                if (throwable is IOException) listingStatus.value = "error"
                else listingStatus.value = "server_error"
            })
    }

    fun getResourceListingNext(bulkData: String, limit: Int, skip: Int) {
        // Cancels only the previous next-page request. A running positional listing is unaffected.
        nextPageDisposable?.dispose()
        nextPageStatus.value = "loading"
        val bulkDataJson = JSONObject(bulkData).apply {
            put("skip", skip * limit)
            put("limit", limit)
        }
        val body: MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkDataJson.toString())
            .build()
        val resourceCall = ApiClient.getClient(context).create(ApiService::class.java)
        nextPageDisposable = resourceCall.fetchResources(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response == null || !response.success) {
                    nextPageStatus.value = "server_error"
                } else {
                    // Unlike the positional listing, each successful response replaces the single
                    // selectedResource.
                    selectedResource = response
                    nextPageStatus.value = "loaded"
                }
            }, { throwable ->
                if (throwable is IOException) nextPageStatus.value = "error"
                else nextPageStatus.value = "server_error"
            })
    }
}
