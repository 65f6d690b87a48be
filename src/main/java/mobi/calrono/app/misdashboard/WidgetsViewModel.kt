/*
 * Backs one widget page: the setters supply the dashboard, account and optional app id before the
 * load calls. In dashboard mode, titleData mirrors the stored dashboard data, and a successful
 * network response is written to the database, which then relays it through titleData. In app mode
 * nothing is stored and titleData takes the response data directly. requestStatus reports LOADING,
 * then LOADED or FAILED, for each request.
 */
package mobi.calrono.app.misdashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.room.CalronoDBTools
import okhttp3.MultipartBody

class WidgetsViewModel : AndroidViewModel {
    private var requestDisposable: Disposable? = null
    private var dashboardId: String? = null
    private var accountId: String? = null
    private var appId: String? = null
    /**
     * A mediator, so it can relay values from a Room LiveData source added in makeDatabaseCall.
     */
    val titleData: MediatorLiveData<String> = MediatorLiveData()
    val requestStatus: MutableLiveData<RequestStatus>? = MutableLiveData()

    constructor(application: Application) : super(application)

    fun setDashboardId(dashboardId: String?) {
        this.dashboardId = dashboardId
    }

    fun setAccountId(accountId: String?) {
        this.accountId = accountId
    }

    fun setAppId(appId: String?) {
        this.appId = appId
    }

    fun makeDatabaseCall() {
        val dbTools = CalronoDBTools
            .getInstance(getApplication<Application>())
        // Only dashboard mode reads the database; in app mode titleData is filled from the network
        // response instead.
        if (appId == null) {
            val dao: DashboardDao = dbTools.misDashboardDao()
            val loadedData = dao
                .observeDashboardData(dashboardId!!, accountId!!)
            // Sources are only active while titleData has an active observer; each change to the
            // stored data is then posted on.
            titleData.addSource(loadedData
            ) { s: String ->
                titleData.postValue(loadedData.value)
            }
        }
    }

    fun makeNetworkCall() {
        // A refresh drops the answer still pending, so an older answer cannot land after a newer one.
        requestDisposable?.dispose()
        val service: ApiService = ApiClient
            .getClient(getApplication<Application>())
            .create(ApiService::class.java)
        // The request body is one form field, bulkData, holding JSON such as {"dashboardId":"d1"},
        // or {"appId":...} in app mode.
        val bulkData = JsonObject()
        if (appId != null) {
            bulkData.addProperty("appId", appId)
        } else {
            bulkData.addProperty("dashboardId", dashboardId)
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString())
            .build()

        // setValue must run on the main thread, so makeNetworkCall has to be called from there.
        requestStatus?.setValue(RequestStatus("",
            RequestStatus.NetworkStates.LOADING))
        // The request runs on the io scheduler and its results arrive on the main thread, which
        // lets handleResponse and onError use setValue.
        val observable =
                service.fetchDashboardData(body)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        requestDisposable = observable.subscribe(Consumer { data: DashboardResponse -> handleResponse(data) },
                Consumer<Throwable> { throwable: Throwable -> onError(throwable) })
    }

    fun handleResponse(data: DashboardResponse) {
        if (data.success) {
            requestStatus?.setValue(RequestStatus("",
                RequestStatus.NetworkStates.LOADED))
            val dao: DashboardDao = CalronoDBTools.
            getInstance(getApplication<Application>()).misDashboardDao()
            // In dashboard mode, success stores the payload under the account and dashboard, so
            // both must be non-null.
            if (appId == null) {
                dao.updateDashboardData(accountId!!, dashboardId!!, data.result!!.data)
            }
        } else {
            requestStatus?.setValue(RequestStatus("",
                RequestStatus.NetworkStates.FAILED))
        }
        // In app mode the response data is posted whether or not success is set.
        if (appId != null) {
            titleData.postValue(data.result!!.data)
        }
    }

    /**
     * The throwable is not inspected; every error becomes FAILED with the message "ERROR".
     */
    fun onError(th: Throwable) {
        requestStatus?.setValue(RequestStatus("ERROR",
            RequestStatus.NetworkStates.FAILED))
    }

    /**
     * Disposing here stops a pending response from reaching this model after it is cleared.
     */
    override fun onCleared() {
        if (requestDisposable != null) {
            requestDisposable!!.dispose()
        }
        super.onCleared()
    }
}
