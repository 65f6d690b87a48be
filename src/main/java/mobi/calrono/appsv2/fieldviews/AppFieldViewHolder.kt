/*
 * Binds a form field whose value is an object picked from an API dropdown list. setHost must run
 * before binding. It finds the views, makes a tap on the row open the dropdown screen unless the
 * field is read-only, and makes the clear icon drop the stored value. bindData reads the value
 * from the item's inline data when dataFetchSub is set, or else from the activity's field values
 * keyed by _id. It then fills the value views from the api_display keys. The collect methods copy
 * field items into output lists and mark them read-only.
 */
package mobi.calrono.appsv2.fieldviews

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.appsv2.AppFieldDisplyActivity
import mobi.calrono.appsv2.FormDataBuilder
import mobi.calrono.appsv2.RecordFormFragment
import mobi.calrono.appsv2.dropdown.ui.ApiDropdownList
import org.json.JSONObject

// Field row showing up to three values of an item picked from an API dropdown
class AppFieldViewHolder(itemView: View) : FieldViewHolder(itemView) {
    private var value1View: TextView? = null
    private var value2View: TextView? = null
    private var value3View: TextView? = null
    override fun setHost(host: RecordFormFragment?) {
        this.host = host
        // A null activity gives null, but an activity of any other type throws on this cast.
        activity = host?.getActivity() as AppFieldDisplyActivity?
        labelView = itemView.findViewById(R.id.lbl)
        dividerView = itemView.findViewById(R.id.line)
        errorView = itemView.findViewById(R.id.errorMsg)
        value1View = itemView.findViewById(R.id.value1)
        value2View = itemView.findViewById(R.id.value2)
        value3View = itemView.findViewById(R.id.value3)
        iconView = itemView.findViewById(R.id.clearButton)
        itemView.setOnClickListener {
            // Taps before any field data is bound do nothing.
            val fData = fieldData ?: return@setOnClickListener
            if (!fData.optBoolean("readOnly")) {
                val intent = Intent(host?.context, ApiDropdownList::class.java)
                // The whole field definition goes to the dropdown screen as JSON text, and the
                // result returns to the host fragment under CREATE_REPORT.
                intent.putExtra("field", fData.toString())
                host?.startActivityForResult(intent, FormPageFragment.CREATE_REPORT)
            }
        }
        // Removes the value stored under this field's _id from the activity's shared values, then
        // has the adapter rebind this row so the value views clear.
        iconView.setOnClickListener { v ->
            activity!!.getFieldValues().remove(fieldData!!.optString("_id"))
            host?.adapter?.notifyItemChanged(adapterPosition)
            iconView.setVisibility(View.INVISIBLE)
        }
        applyTheme()
    }

    override fun bindData(item: JSONObject?, pos: Int) {
        bindFieldData(item)
        // item must be non-null. Rows with dataFetchSub carry their value inline under data rather
        // than in the activity's values.
        val isDataFetchSub = item!!.optBoolean("dataFetchSub", false)
        val data: JSONObject?
        data =
            if (isDataFetchSub) item.optJSONObject("data") else (host?.getActivity() as AppFieldDisplyActivity).getFieldValues()
                .optJSONObject(item.optString("_id"))
        // Clearing first keeps a recycled row from showing the previous field's values.
        value1View?.setText("")
        value2View?.setText("")
        value3View?.setText("")
        if (data != null) {
            val api_display = item.optJSONArray("api_display")
            if (api_display != null && api_display.length() > 0) {
                iconView.setVisibility(View.VISIBLE)
                // Entry i of api_display fills value view i+1. For example, keys [name, city] with
                // data {name: A} show A in the first view and leave the second blank. Entries past
                // the third set nothing.
                for (i in 0 until api_display.length()) {
                    if (data.opt(api_display.optJSONObject(i).optString("key")) != null) {
                        when (i) {
                            0 -> value1View?.setText(
                                data.optString(
                                    api_display.optJSONObject(i).optString("key")
                                )
                            )
                            1 -> value2View?.setText(
                                data.optString(
                                    api_display.optJSONObject(i).optString("key")
                                )
                            )
                            2 -> value3View?.setText(
                                data.optString(
                                    api_display.optJSONObject(i).optString("key")
                                )
                            )
                            else -> {
                            }
                        }
                        // Stops after the third slot only when its key was present; otherwise the
                        // loop runs on with no effect.
                        if (i == 2) break
                    }
                }
            }
        }
        // Overrides the visibility set above, so the clear icon shows only for a present value on
        // an editable field. A read-only row with data hides it.
        if (data != null && !item.optBoolean("readOnly", false)) iconView.setVisibility(View.VISIBLE) else {
            iconView.setVisibility(View.INVISIBLE)
        }
    }

    // Collecting this field's items into the given lists
    override fun collectRepeating(
        builder: FormDataBuilder,
        list: ArrayList<JSONObject?>?,
        item: JSONObject?,
        action: String?,
        allData: JSONObject?
    ) {
    }

    override fun collectEditable(
        builder: FormDataBuilder,
        list: ArrayList<JSONObject?>?,
        item: JSONObject?,
        action: String?,
        allData: JSONObject?
    ) {
        // Skips the field when the stored value is missing or is blank after trimming spaces and
        // control characters.
        val `val`: Any? = allData?.opt(item?.optString("_id"))
        if (`val` != null && `val`.toString().trim { it <= ' ' } != "") {
            // The read-only flag is set on the object built from the item's text, not on item
            // itself.
            val _temp_readOnly_item = JsonUtils.toJsonObject(item.toString())
            JsonUtils.putSafe(_temp_readOnly_item, "readOnly", true)
            // For a dataFetchSub action the stored value is embedded, and bindData later reads it
            // in place of the activity's values.
            if ("dataFetchSub" == action) {
                JsonUtils.putSafe(_temp_readOnly_item, "data", `val`)
                JsonUtils.putSafe(_temp_readOnly_item, "dataFetchSub", true)
            }
            list?.add(_temp_readOnly_item)
        }
    }

    override fun collectDisplay(
        builder: FormDataBuilder,
        list: ArrayList<JSONObject?>?,
        item: JSONObject?,
        action: String?,
        allData: JSONObject?
    ) {
        // Unlike collectEditable, this marks the passed item itself, and adds it only when allData
        // has a value for its _id. Any other action adds the item unchanged.
        if ("dataFetchSub" == action) {
            JsonUtils.putSafe(item, "readOnly", true)
            JsonUtils.putSafe(item, "dataFetchSub", true)
            if (allData?.opt(item?.optString("_id")) != null) {
                val `val`: Any? =
                    allData?.opt(item?.optString("_id"))
                JsonUtils.putSafe(item, "data", `val`)
                list!!.add(JsonUtils.toJsonObject(item.toString()))
            }
        } else {
            list!!.add(JsonUtils.toJsonObject(item.toString()))
        }
    }

    override fun onDone() {}
}
