/*
 * Named response wrapping a list of reports; equality compares only the id.
 */
package mobi.calrono.appsv2.generatedReports.models

data class GenereratedReportResponse(val _id: String) {

    lateinit var name: String
    lateinit var result: ArrayList<GeneratedReportData>
}
