/*
 * Fetches the generated reports for a report id on the IO scheduler and posts them to reports,
 * with loadingState moving from "loading" to "loaded". On error reports is left unchanged and only
 * "loaded" is posted, so loadingState alone does not tell failure from success.
 */
package mobi.calrono.appsv2.generatedReports

import androidx.lifecycle.MutableLiveData
import io.reactivex.schedulers.Schedulers
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.ApiClient
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

class GeneratedAppReportsRepo {
    val reports = MutableLiveData<ArrayList<GeneratedReportData>>()
    val loadingState = MutableLiveData<String>()

    fun getReports(params: GeneratedReportsRequest) {
        loadingState.postValue("loading")
        val context = CalronoApplication.getInstance().applicationContext
        val client = ApiClient.getClient(context).create(ReportsService::class.java)

        client.getReports(params.reportId)
            .subscribeOn(Schedulers.io())
            .subscribe({response ->
                reports.postValue(response.result)
                loadingState.postValue("loaded")
            }) {
                loadingState.postValue("loaded")
            }
    }
}
