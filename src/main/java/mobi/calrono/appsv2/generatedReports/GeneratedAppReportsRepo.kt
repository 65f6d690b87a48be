package mobi.calrono.appsv2.generatedReports

import androidx.lifecycle.r
import io.reactivex.o.a
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.v.ApiClient
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

class GeneratedAppReportsRepo {
    val reports = r<ArrayList<GeneratedReportData>>()
    val loadingState = r<String>()

    /**
     * loadingState becomes "loaded" on success and on error alike, so it does not mean reports
     * changed.
     */
    fun getReports(params: GeneratedReportsRequest) {
        loadingState.m("loading")
        val context = CalronoApplication.i().applicationContext
        val client = ApiClient.getClient(context).b(ReportsService::class.java)

        client.getReports(params.reportId)
            .d(a.a())
            .b({response ->
                reports.m(response.result)
                loadingState.m("loaded")
            }) {
                loadingState.m("loaded")
            }
    }
}
