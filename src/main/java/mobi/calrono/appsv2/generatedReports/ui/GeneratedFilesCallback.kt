/*
 * Actions a generated files list sends to its host: opening a report file, or downloading a file
 * from a URL under a given name.
 */
package mobi.calrono.appsv2.generatedReports.ui

import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData

interface GeneratedFilesCallback {
    fun openReport(generatedReportData: GeneratedReportFilesData)

    fun downloadFile(url: String, name: String)
}
