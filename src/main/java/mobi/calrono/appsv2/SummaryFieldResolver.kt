package mobi.calrono.appsv2

import org.json.JSONObject

/**
 * FieldValueResolver under the names the summary rows and data-fetch screens use. A summary label
 * without a stage_id reads a value kept on the record itself (resolveStage, calculate).
 */
class SummaryFieldResolver(type: String) : FieldValueResolver(type) {

    fun resolveField(summaryFieldObj: JSONObject?, fieldJson: JSONObject?): Any = resolve(summaryFieldObj, fieldJson)

    fun evaluate(field: JSONObject?, doc: JSONObject?): Any = resolve(field, doc)

    fun extractValue(field: JSONObject?, doc: JSONObject?): Any = fetch(field, doc)

    fun resolveStage(field: JSONObject?, report: JSONObject?): String {
        if (field == null || report == null) return ""
        val own = readPath(report, field.optString("_id"))
        if (!isBlank(own)) return displayText(own)
        return displayText(fetch(field, report))
    }

    fun calculate(field: JSONObject?, report: JSONObject?): String = resolveStage(field, report)
}
