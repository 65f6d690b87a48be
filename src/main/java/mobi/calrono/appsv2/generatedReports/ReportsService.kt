/*
 * Retrofit declarations of the generated report calls, each returning an RxJava Single of its
 * parsed response model.
 */
package mobi.calrono.appsv2.generatedReports

import io.reactivex.Single
import mobi.calrono.appsv2.generatedReports.models.GenereratedReportFilesResponse
import mobi.calrono.appsv2.generatedReports.models.GenereratedReportResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Generated report endpoints, relative to ApiConfig.BASE_URL.
 */
interface ReportsService {

    @GET("appsv2/generated-reports/")
    fun getReports(@Query("appId") appId: String): Single<GenereratedReportResponse>

    /**
     * Paging is sent as the page and pageSize query parameters; the report list call above takes
     * only appId and has no paging.
     */
    @GET("appsv2/generated-reports/files/")
    fun getReportFiles(
        @Query("reportId") reportId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Single<GenereratedReportFilesResponse>
}
