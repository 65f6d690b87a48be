/*
 * Hands the host the data of a generated report chosen in a list.
 */
package mobi.calrono.appsv2.generatedReports.ui

import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

interface GeneratedReportCallback {
    fun onReportClicked(generatedReportData: GeneratedReportData)
}
