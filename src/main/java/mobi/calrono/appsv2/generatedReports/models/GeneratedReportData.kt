/*
 * Holds one report's id and name; equality compares only the id.
 */
package mobi.calrono.appsv2.generatedReports.models

data class GeneratedReportData(val _id: String) {
    lateinit var name: String

}
