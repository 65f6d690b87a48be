package mobi.calrono.appsv2.generatedReports

/**
 * Request of the generated reports of an app, or of the files of one report. page is the position
 * the next page starts at.
 */
class GeneratedReportsRequest(val reportId: String) {
    var page = 1
    var pageSize = 20
}
