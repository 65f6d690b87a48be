/*
 * Turns a dropdown field's definition into a server request for options, maps the returned records
 * into list items, and packages chosen records into result intents. loadOptions sends the field's
 * source settings, the current search text and the paging key as one multipart part. It then
 * reports progress and items back through the DropdownCallback it was given. toListItems builds
 * each item's labels from the field's summary_fields definition. The two intent builders read the
 * field JSON from the DropdownRepo rather than from the base class's dropdownField.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.appsv2.FieldValueResolver
import mobi.calrono.appsv2.CustomerContactListAdapter
import mobi.calrono.appsv2.dropdown.DropdownCallback
import mobi.calrono.appsv2.dropdown.DropdownRepo
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.ApiSelectionCallback
import mobi.calrono.appsv2.dropdown.ui.i.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdown.ui.i.UserDropdownAdapter
import okhttp3.MultipartBody
import org.json.JSONObject

class UserDropdownType(dropdownField: JSONObject, callback: DropdownCallback, private val repoCallback: DropdownRepo) :
    DropdownType(dropdownField, callback) {
    /**
     * The "data" extra holds the raw record of every selected item, as a JSON array in the order
     * the items were added to the map.
     */
    override fun buildSelectionIntent(dropdownListItem: LinkedHashMap<String, DropdownListItem>): Intent {
        val resultIntent = Intent()
        resultIntent.putExtra("field", repoCallback.dropdownField.toString())
        resultIntent.putExtra("data", toJsonArray(dropdownListItem).toString())
        resultIntent.putExtra("_id", repoCallback.dropdownField.optString(("_id")))
        return resultIntent
    }

    /**
     * A single-item result carries that item's raw record as text under "report" instead of a
     * "data" array.
     */
    override fun buildItemIntent(dropdownListItem: DropdownListItem): Intent {
        val resultIntent = Intent()
        resultIntent.putExtra("field", repoCallback.dropdownField.toString())
        resultIntent.putExtra("report", "${dropdownListItem.value}")
        resultIntent.putExtra("_id", repoCallback.dropdownField.optString(("_id")))
        return resultIntent
    }

    override fun createSelectionView(apiSelectionCallBack: ApiSelectionCallback): BaseDropdownAdapter {
        return UserDropdownAdapter(apiSelectionCallBack)
    }

    override fun loadOptions(reqInputs: DropdownReqParams?) {
        val bulkData = JSONObject()
        bulkData.put(ApiConfig.SOURCE_ID, dropdownField.optString("source_id"))
        bulkData.put("fieldId", dropdownField.optString("_id"))
        bulkData.put("dd_id", dropdownField.optString(("_id")))
        bulkData.put("sourceType", dropdownField.optString("source"))
        bulkData.put("view", dropdownField.optString("dd"))

        // With org.json, putting a null value removes the key, so a request made without search
        // text sends no searchKeyword at all.
        bulkData.put("searchKeyword", reqInputs?.search)
        // A seq_id marks a follow-up page: the server gets the last seen pagination value plus the
        // loadOnScroll action, and without it the first page is requested.
        if (reqInputs?.seq_id != null) {
            bulkData.put("seq_id", reqInputs?.seq_id)
            bulkData.put("action", "loadOnScroll")
        }

        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString())
            .build()
        val apiService = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext).create(
            ApiService::class.java
        )
        val call = apiService.postDropdownOptions(form)
        // "loading" is posted before the request is queued, and every callback below posts
        // "loaded", so the progress state ends even when no items arrive.
        callback.postStatus("loading")
        call.enqueue(object : ApiCallback<ApiDropdownResponse> {
            override fun onSuccess(model: ApiDropdownResponse) {
                // When success is false only the status is posted, so the list keeps whatever
                // items it already shows.
                if (model.success) {
                    val newReports = toListItems(model.options, dropdownField)
                    // setLoading receives true exactly when this page came back with no items.
                    callback.setLoading(newReports.size == 0)
                    callback.postItems(newReports)
                }
                callback.postStatus("loaded")
            }

            override fun onNetworkError(e: IOException) {
                callback.postStatus("loaded")
            }

            override fun onError(t: Throwable) {
                callback.postStatus("loaded")
            }

            override fun onApiError(errMsg: String) {
                callback.postStatus("loaded")
            }

        })
    }

    fun toListItems(
        newReports: ArrayList<JsonObject>,
        dropdownField: JSONObject
    ): ArrayList<DropdownListItem> {
        val items = ArrayList<DropdownListItem>()
        val summaryFields = dropdownField.optJSONObject("summary_fields")
        // Without a summary_fields object, or with an empty one, no record can be labelled, so an
        // empty list is returned whatever the response held.
        if (summaryFields == null || summaryFields.length() <= 0) {
            return items
        }
        val valueResolver = FieldValueResolver("summary_fields")
        val imageResolver = FieldValueResolver("data_fetch")
        var i = 0
        for (report in newReports) {
            val item = DropdownListItem()
            item.value = report

            // The Gson record is reparsed into an org.json object because the resolvers and the
            // optString calls below work on that type.
            val rep = JsonUtils.prepareJsonObject(report.toString())
            val lbl = "${valueResolver.resolve(summaryFields.optJSONObject("leftTopLbl"), rep)}"
            val name = "${valueResolver.resolve(summaryFields.optJSONObject("name"), rep)}"
            val imagesString = "${imageResolver.resolve(summaryFields.optJSONObject("image"), rep)}"

            item.displayItem1 = lbl
            item.displayItem2 = DialogUtils.sanitize("${valueResolver.resolve(summaryFields.optJSONObject("leftMiddleLbl"), rep)}")
            item.displayItem3 = DialogUtils.sanitize("${valueResolver.resolve(summaryFields.optJSONObject("leftBottomLbl"), rep)}")
            item.name = name
            // Colors cycle through the first 20 palette entries by row: the 1st and 21st rows get
            // index 0, and the 2nd and 22nd rows get index 1.
            item.color = CustomerContactListAdapter.colors.get(i++ % 20)
            item.id = rep.optString("_id")
            // The record's _id serves both as the selection key and as the paging key that the
            // list sends back as seq_id for the next page.
            item.pagination = rep.optString("_id")
            // The image value is read as a JSON array of file objects, and only the first entry's
            // filepath is shown; a blank value leaves image unset.
            if (imagesString.trim { it <= ' ' } != "") {
                val images = JsonUtils.prepareJsonArray(imagesString)
                if (images != null && images.length() > 0) {
                    item.image = images.optJSONObject(0).optString("filepath")
                }
            }
            items.add(item)
        }
        return items
    }

    /**
     * Iterating a LinkedHashMap keeps insertion order, so the array lists records in the order
     * they were selected.
     */
    fun toJsonArray(dropdownListItem: LinkedHashMap<String, DropdownListItem>): JsonArray {
        val result = JsonArray()
        for (report in dropdownListItem.values) {
            result.add(report.value)
        }
        return result
    }
}
