/*
 * Posts a new My Day order to the server and saves it locally on success, reporting progress
 * through status as "loading", "loaded", "error" or "server_error". setMyDayOrderListing builds a
 * multipart form, cancels any earlier request, and subscribes on an IO thread with results
 * delivered on the main thread. onCleared cancels a request still running.
 */
package mobi.calrono.app.settings.reOrderMyDay

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import mobi.calrono.app.myday.MyDayEntity
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.room.CalronoDBTools
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class OrderViewModel(application: Application) :
    AndroidViewModel(application) {
    val status = MutableLiveData<String>()
    private var disposable: Disposable? = null
    private val appContext: Context = application

    fun setMyDayOrderListing(myDayItems: List<JSONObject>, accountId: String) {
        // resultsArray keeps the full entries for the local copy, while the server gets only the
        // _id and name of each, in the same order. For example, {"_id":"a","name":"X","type":"t"}
        // becomes {"_id":"a","name":"X"} in fields. A missing key is sent as an empty string.
        val resultsArray = JSONArray()
        val bulkdata = JSONObject()
        val fieldsArr = JSONArray()

        for (json in myDayItems) {
            resultsArray.put(json)

            fieldsArr.put(
                JSONObject().apply {
                    put("_id", json.optString("_id"))
                    put("name", json.optString("name"))
                }
            )
        }
        bulkdata.put("fields", fieldsArr)

        // The previous request is disposed first, so only the latest submit can change status.
        disposable?.dispose()

        // setValue must run on the main thread, which is why the callbacks below are observed
        // there.
        status.setValue("loading")

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkdata.toString())
            .build()

        disposable =
            ApiClient.getClient(appContext).create(ApiService::class.java)
                .postMyDayOrder(requestBody)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ itRes ->
                    when {
                        itRes != null && itRes.isSuccess() -> {
                            val myDayDao = CalronoDBTools.getInstance(appContext).myDayDao()
                            // The saved row holds the full entries in the posted order, with the
                            // shortcut included when the fragment added it.
                            myDayDao.insert(MyDayEntity(accountId, resultsArray.toString()))
                            status.setValue("loaded")
                        }
                        else -> {
                            status.setValue("server_error")
                        }
                    }
                }, { throwable ->
                    run {
                        // An IOException counts as a connection problem the user can retry; any
                        // other error counts as a server error.
                        when (throwable) {
                            is IOException -> {
                                status.setValue("error")
                            }
                            else -> {
                                status.setValue("server_error")
                            }
                        }
                    }
                })
    }

    override fun onCleared() {
        disposable?.dispose()
        super.onCleared()
    }
}
