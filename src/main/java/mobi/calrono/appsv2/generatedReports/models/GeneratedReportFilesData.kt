/*
 * One downloadable file with link, state and extension; equality compares only id.
 */
package mobi.calrono.appsv2.generatedReports.models

data class GeneratedReportFilesData(val _id: String) {
    lateinit var name: String
    lateinit var export_link: String
    var state: String = ""
    var extension: String = ""
}
