/*
 * Fetches dropdown options from the remote source named by the dropdown field, turns them into
 * list rows, and packs chosen rows into result Intents. loadOptions posts the field's source
 * identifiers as a multipart bulkData form and reports progress through the shared callback. On
 * success, the rows built by toListItems go to showItems. When the user selects, the Intents carry
 * the repo field JSON, the chosen option values and the field's _id.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.IOException
import java.util.ArrayList
import java.util.UUID

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import mobi.calrono.app.network.ApiService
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

class ApiDropdownType(
    dropdownField: JSONObject,
    callback: DropdownCallback,
    private val repoCallback: DropdownRepo
) : DropdownType(dropdownField, callback) {

    /**
     * Uses the generic DropdownAdapter, which reports picks back through the given selection
     * callback.
     */
    override fun createSelectionView(
        apiSelectionCallBack: ApiSelectionCallback
    ): BaseDropdownAdapter {
       return DropdownAdapter(apiSelectionCallBack)
    }

    override fun loadOptions(params:DropdownReqParams?) {

        // Only identifiers taken from the dropdown field go into the request; params is not read
        // here, so no search text, filters or paging reach the server.
        val json= JSONObject()
        json.put("appId",dropdownField.optString("source_id"))
        json.put("dd_id",dropdownField.optString("_id"))
        json.put("fieldId",dropdownField.optString("display_field_id"))
        json.put("sourceType",dropdownField.optString("source"))
        val request=MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
            "bulkData", json.toString()
        ).build()

        val call = ApiClient.getInstance(CalronoApplication.getInstance().applicationContext)
            .create(ApiService::class.java).postDropdownOptions(request)


        // State becomes "loading" before the call is queued, and each of the four callback paths
        // sets it back to "loaded".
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
                // When success is false, no rows are shown and response.error is not used; only
                // the state is reset.
                if(response.success){
                    callback.showItems(toListItems(response.options,dropdownField))
                }
                callback.setState("loaded")

            }
        })



    }

    /**
     * Builds the multi-select result: "data" is a JSON array of each selected row's raw value, in
     * the map's iteration order.
     */
    override fun buildSelectionIntent(
        dropdownListItem: java.util.LinkedHashMap<String, DropdownListItem>
    ): Intent {
        val intent= Intent()
        intent.putExtra("field",repoCallback.field.toString())
        intent.putExtra("data",toJsonArray(dropdownListItem).toString())
        intent.putExtra("_id",repoCallback.field.optString("_id"))
        return intent
    }

    override fun buildItemIntent(dropdownListItem: DropdownListItem): Intent {
        val intent= Intent()
        intent.putExtra("field",repoCallback.field.toString())
        // value is nullable, and a null value is passed as the text "null".
        intent.putExtra("data",dropdownListItem.value.toString())
        intent.putExtra("_id",repoCallback.field.optString("_id"))
        return intent
    }

     /**
      * Maps each server option to a row. Display slots are filled from the keys listed in the
      * field's api_display array, and the raw option is kept as value.
      */
     fun toListItems(
        newReports: ArrayList<JsonObject>,
        dropdownField: JSONObject
    ): ArrayList<DropdownListItem> {
        val list=ArrayList<DropdownListItem>()
        // If api_display is absent or empty, the result is empty even when options arrived, so
        // showItems receives an empty list.
        val displayFields=dropdownField.optJSONArray("api_display")
        if(displayFields!=null){
            if(displayFields.length()>0){
                for(m in newReports){
                    val listItem= DropdownListItem()


                    // Example: with api_display [{key:"name"},{key:"code"}] and option
                    // {"id":7,"name":"Bolt","code":{"a":1}}, displayItem1 is "Bolt", displayItem2
                    // stays null because code is an object, and id is "7".
                    for (i in 0 until (displayFields.length())) {

                        // Keys that are missing, JSON null, objects or arrays fail this check and
                        // leave their slot null; Gson's asString then returns numbers and booleans
                        // as text.
                        if (m.get(displayFields.optJSONObject(i).optString("key"))?.isJsonPrimitive == true) {
                            when (i) {

                                0 -> listItem.displayItem1 =
                                    m.get(displayFields.optJSONObject(i).optString("key")).asString
                                1 -> listItem.displayItem2 =
                                    m.get(displayFields.optJSONObject(i).optString("key")).asString
                                2 -> listItem.displayItem3 =
                                    m.get(displayFields.optJSONObject(i).optString("key")).asString
                            }
                            // The loop stops only once the third slot is filled from a primitive.
                            // Any further indices fall through the when and have no effect, so at
                            // most three slots are filled.
                            if (i == 2) break
                        }

                    }
                    listItem.value =m

                    // Options without a primitive "id" get a random UUID, so their id changes on
                    // every load and two such options never share one.
                    if(m.get("id")?.isJsonPrimitive != true){
                        listItem.id= UUID.randomUUID().toString()
                    }else{
                        listItem.id=m.get("id").asString
                    }

                    list.add(listItem!!)
                }
            }
        }



        return list
    }

     /**
      * Collects the raw value of each row in the LinkedHashMap's insertion order into one Gson
      * array.
      */
     fun toJsonArray(dropdownListItems: java.util.LinkedHashMap<String, DropdownListItem>): JsonArray {
        val jArray= JsonArray()
        dropdownListItems.values.forEach {
            jArray.add(it.value)
        }
        return jArray;
    }

}
