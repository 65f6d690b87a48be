/*
 * Loads report-backed dropdown options with search, filters, nodes, a report id and scroll paging,
 * and builds rows whose display text comes from a FieldValueResolver. loadOptions fills a bulkData
 * form from both the dropdown field and params, then reports "loading" and "loaded" through the
 * shared callback. A successful reply also sets the empty flag, while a failed reply's error text
 * goes to showError. Rows use the option's "_id" as both id and pagination marker. Selection
 * Intents carry the repo dropdownField JSON with either all chosen values or a single report.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.IOException
import java.util.ArrayList
import java.util.UUID

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
import mobi.calrono.appsv2.FieldValueResolver
import mobi.calrono.appsv2.dropdown.DropdownCallback
import mobi.calrono.appsv2.dropdown.DropdownRepo
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.ApiSelectionCallback
import mobi.calrono.appsv2.dropdown.ui.i.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdown.ui.i.DropdownAdapter

import okhttp3.MultipartBody

import org.json.JSONObject

class ReportDropdownType(
    dropdownField: JSONObject,
    callback: DropdownCallback,
    private val repoCallback: DropdownRepo
) : DropdownType(dropdownField, callback) {

    /**
     * Uses the same generic DropdownAdapter as the plain API source.
     */
    override fun createSelectionView(
        apiSelectionCallBack: ApiSelectionCallback
    ): BaseDropdownAdapter {
        return DropdownAdapter(apiSelectionCallBack)
    }

    /**
     * params must not be null: the !! when reading search throws on null before any request is
     * built or any state is set.
     */
    override fun loadOptions(params:DropdownReqParams?) {

            val json=JSONObject()
            JsonUtils.putSafe(json,ApiConfig.SOURCE_ID,dropdownField.optString("source_id"))
            JsonUtils.putSafe(json,"view","dd")
            JsonUtils.putSafe(json,"sourceType",dropdownField.optString("source"))
            JsonUtils.putSafe(json,"dd_id",dropdownField.optString("_id"))
            JsonUtils.putSafe(json,"searchKeyword",params!!.search)
            JsonUtils.putSafe(json,"inputType","scanner")
            JsonUtils.putSafe(json,"appId",dropdownField.optString(ApiConfig.APP_ID))

            // The "copyStageData" type is forwarded only when the field declares it; other types
            // send no "type" key.
            if(dropdownField.optString("type")=="copyStageData")
                JsonUtils.putSafe(json,"type","copyStageData")

            // Filter values are sent only when present and non-empty, so an empty set adds no
            // conditionFieldValues key.
            if(params.filterValues!=null){
                if(params.filterValues!!.length()>0){
                    JsonUtils.putSafe(json,"conditionFieldValues",params.filterValues)
                }
            }

            if(params.nodes!=null) JsonUtils.putSafe(json,"nodes",params.nodes)

            // An empty reportId counts as absent and adds no "_id" to the request.
            if(params.reportId!=null&&params.reportId!=""){
                JsonUtils.putSafe(json,"_id",params.reportId)
            }

            // A seq_id marks the request as loading more rows on scroll, so "action" is set to
            // loadOnScroll together with it.
            if(params.seq_id!=null){
               JsonUtils.putSafe(json,"seq_id",params.seq_id)
                JsonUtils.putSafe(json,"action","loadOnScroll")
            }

            val request=MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                "bulkData", json.toString()
            ).build()

            val call = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext)
                .create(ApiService::class.java).postDropdownOptions(request)


        // Set only after the request is built, so an exception while building it leaves the state
        // unchanged.
        callback.setState("loading")
        call.enqueue(object : ApiCallback<ApiDropdownResponse> {
            override fun onIoError(e: IOException) {
                callback.setState("loaded")
            }

            override fun onError(t: Throwable) {
                callback.setState("loaded")
            }

            override fun onErrorMessage(errorMessage: String) {
                callback.setState("loaded")
            }

            override fun onSuccess(response: ApiDropdownResponse) {
                if(response.success){

                    val items=toListItems(response.options,dropdownField)
                    // The empty flag is set before the rows are shown, so a zero-row reply is
                    // reported as empty rather than just blank.
                    callback.setEmpty(items.size==0)
                    callback.showItems(items)
                }else{
                    // Unlike the plain API source, a failed reply surfaces its error text before
                    // the state is reset.
                    callback.showError(response.error)
                }
                callback.setState("loaded")

            }
        })



    }

    override fun buildSelectionIntent(
        dropdownListItem: java.util.LinkedHashMap<String, DropdownListItem>
    ): Intent {
        // Same shape as the plain API source: the "data" array holds each selected row's raw
        // value, in map order.
        val jArray = JsonArray()
        dropdownListItem.values.forEach {
            jArray.add(it.value)
        }
        val intent = Intent()
        intent.putExtra("field", repoCallback.dropdownField.toString())
        intent.putExtra("data", jArray.toString())
        intent.putExtra("_id", repoCallback.dropdownField.optString("_id"))
        return intent
    }

    override fun buildItemIntent(dropdownListItem: DropdownListItem): Intent {
        val intent = Intent()
        intent.putExtra("field", repoCallback.dropdownField.toString())
        // The single pick goes under "report" rather than "data"; string interpolation turns a
        // null value into "null".
        intent.putExtra("report", "${dropdownListItem.value}")
        intent.putExtra("_id", repoCallback.dropdownField.optString("_id"))
        return intent
    }

     /**
      * Builds rows from report options. Each of the first three display_fields entries is resolved
      * against the option through a FieldValueResolver created with "summary_fields".
      */
     fun toListItems(
        newReports: ArrayList<JsonObject>,
        dropdownField: JSONObject
    ): ArrayList<DropdownListItem> {
        val list=ArrayList<DropdownListItem>()
        // If display_fields is absent or empty, no rows are produced and the caller reports the
        // reply as empty.
        val displayFields=dropdownField.optJSONArray("display_fields")
        if(displayFields!=null){
            if(displayFields.length()>0){
                val fieldValueResolver=FieldValueResolver("summary_fields")
                for(m in newReports){
                    val listItem= DropdownListItem()


                    // Each slot re-serializes the Gson option and parses it again with
                    // JsonUtils.parseJson before resolving. The break at index 2 caps the slots at
                    // three, and a null resolver result becomes the text "null".
                    for (i in 0 until (displayFields.length())) {
                            when (i) {
                                0 -> listItem.displayItem1 =  fieldValueResolver.resolve(displayFields.optJSONObject(i),JsonUtils.parseJson(m.toString())).toString()
                                1 -> listItem.displayItem2 = fieldValueResolver.resolve(displayFields.optJSONObject(i),JsonUtils.parseJson(m.toString())).toString()
                                2 -> listItem.displayItem3 =  fieldValueResolver.resolve(displayFields.optJSONObject(i),JsonUtils.parseJson(m.toString())).toString()
                            }
                            if (i == 2) break

                    }
                    listItem.value =m

                    // Only an absent "_id" gets a random UUID; any other "_id" is read with
                    // asString.
                    if(m.get("_id")==null){
                        listItem.id= UUID.randomUUID().toString()
                    }else{
                        listItem.id=m.get("_id").asString
                    }
                    // The pagination marker copies the row id, so random-id rows also carry a
                    // random marker.
                    listItem.pagination=listItem.id

                    list.add(listItem!!)
                }
            }
        }



        return list
    }


}
