/*
 * Loads one page of generated report files and sets each item's state. An item is success when a
 * matching name.extension exists in the external document directory, and none otherwise. The list
 * and a status string are then posted. The first page posts "loading" and later pages
 * "pagination", and both success and error end with "loaded". fetchNextPage advances params.page
 * before reloading.
 */
package mobi.calrono.appsv2.generatedReports

import android.util.Log
import androidx.lifecycle.MutableLiveData
import io.reactivex.schedulers.Schedulers
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.ApiClient
import mobi.calrono.appsv2.files.FileDownloadStatus
import mobi.calrono.appsv2.files.CalronoFiles
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData

class GeneratedReportFilesRepo {
    val files = MutableLiveData<ArrayList<GeneratedReportFilesData>>()
    val statusLiveData = MutableLiveData<String>()
    var isEmpty = false

    /**
     * Changes each item's state in place and returns the same list it was given.
     */
    fun updateStates(l:ArrayList<GeneratedReportFilesData>): ArrayList<GeneratedReportFilesData> {
        val helper = CalronoFiles()
        for (i in l) {
           if (helper.existsInExternalDir(i.name + "." + i.extension, CalronoFiles.FileType.DOCUMENT)) {
               i.state = FileDownloadStatus.successStatus
           } else {
               i.state = FileDownloadStatus.noneStatus
           }
        }
        return l
    }

    fun getGeneratedReportFiles(params: GeneratedReportsRequest) {
        statusLiveData.postValue(if (params.page == 1) "loading" else "pagination")
        val context = CalronoApplication.getInstance().applicationContext
        val client = ApiClient.getClient(context).create(ReportsService::class.java)

        client.getReportFiles(params.reportId, params.page, params.pageSize)
            .subscribeOn(Schedulers.io())
            .subscribe({response ->
                files.postValue(updateStates(response.result))
                statusLiveData.postValue("loaded")
                // This is set after both posts, and is true only when this page returned no items.
                isEmpty = if (response.result.size == 0) true else false
            }) {
                Log.v("","")
                statusLiveData.postValue("loaded")
            }
    }

    fun fetchNextPage(params: GeneratedReportsRequest) {
        // page moves on by pageSize, e.g. page 2 and pageSize 20 give 22.
        params.page = params.page + params.pageSize
        getGeneratedReportFiles(params)
    }
}
