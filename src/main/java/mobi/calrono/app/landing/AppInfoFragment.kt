/*
 * Shows the details of one app, taken from the hosting activity's appConfig JSON. newInstance
 * stores appId in the arguments, and onCreate reads it back. onCreateView calls buildAppInfo,
 * which casts the host, copies the config fields and sets a "local" flag on each document in the
 * media list. It then fills in the name, the description, a horizontal media list and wrapping
 * category tags. When a section has no data, its label and divider line are hidden along with it.
 */
package mobi.calrono.app.landing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import java.io.File
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.FileUtils
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.appsv2.AppReportActivity as BaseActivity
import mobi.calrono.appsv2.ListItemAdapter
import org.json.JSONArray
import org.json.JSONObject

class AppInfoFragment : Fragment() {

    private var appId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if the arguments exist but carry no appId; newInstance always puts one
            // in.
            appId = it.getString("appId")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_app_info, container, false)
        val appInfo = buildAppInfo()
        view.findViewById<TextView>(R.id.appName).text = appInfo.name

        // optString returns an empty string instead of null when "desc" is absent, so the
        // empty-string test is what hides the section for configs without a description.
        if (appInfo.description != null && !appInfo.description.equals("")) {
            view.findViewById<TextView>(R.id.description).text = appInfo.description
        } else {
            view.findViewById<TextView>(R.id.descriptionLbl).visibility = View.GONE
            view.findViewById<TextView>(R.id.description).visibility = View.GONE
            view.findViewById<View>(R.id.line1).visibility = View.GONE
        }
        if (appInfo.media != null && appInfo.media!!.length() > 0) {
            val recyclerView = view.findViewById<RecyclerView>(R.id.mediaList)
            val horizontalLayoutManager =
                LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
            recyclerView.layoutManager = horizontalLayoutManager
            // The adapter receives the same array that markLocalDocuments changed in place, so
            // each "docs" entry already carries its "local" flag.
            recyclerView.adapter = ListItemAdapter(activity, appInfo.media)
        } else {
            view.findViewById<View>(R.id.mediaList).visibility = View.GONE
            view.findViewById<View>(R.id.medialbl).visibility = View.GONE
        }

        if (appInfo.categories != null && appInfo.categories!!.length() > 0) {
            val categoryLayout = view.findViewById<FlexboxLayout>(R.id.category)
            // Inflates one tag_item per category and reads the text from that entry's "name"
            // field; each entry must be a JSON object for optJSONObject(k) to return a value here.
            for (k in 0 until appInfo.categories!!.length()) {
                val rootView: View =
                    LayoutInflater.from(context!!).inflate(R.layout.tag_item, categoryLayout, false)

                val tag: TextView = rootView.findViewById<TextView>(R.id.tag)
                tag.text = appInfo.categories!!.optJSONObject(k).optString("name")
                categoryLayout.addView(rootView)
            }

        } else {
            view.findViewById<TextView>(R.id.categoryLbl).visibility = View.GONE
            view.findViewById<FlexboxLayout>(R.id.category).visibility = View.GONE
            view.findViewById<View>(R.id.line2).visibility = View.GONE
        }

        return view;
    }



    private fun buildAppInfo(): AppInfo {
        // Throws ClassCastException if the host is not an AppReportActivity; appConfig and
        // getAppName() must also be non-null, or the !! calls throw.
        val activity=activity as BaseActivity
        val appInfo = AppInfo()
        appInfo.name = activity.getAppName()!!
        appInfo.description = activity.appConfig!!.optString("desc")
        appInfo.categories = activity.appConfig!!.optJSONArray("categories")
        // The media array is updated in place and then returned, so appConfig ends up holding the
        // "local" flags too.
        appInfo.media =
            markLocalDocuments(activity.appConfig!!.optJSONArray("media"))
        appInfo.icon=activity.appConfig!!.optString("icon")
        return appInfo
    }

    // Flags every document in the media list whose file is already stored on the device.
    private fun markLocalDocuments(JArray: JSONArray?): JSONArray? {
        if (JArray != null && JArray.length() > 0) {
            for (i in 0 until JArray.length()) {
                val `object` = JArray.optJSONObject(i)
                // Only entries whose type is "docs" are checked; all other media entries are left
                // unchanged.
                if (`object`!!.optString("type") == "docs") {
                    // The stored file name is the base name of filepath plus the extension. For
                    // example, if getFileName gives "abc" and extensionKey gives "pdf", the lookup
                    // name is "abc.pdf".
                    val fileID = JsonUtils.getFileName(`object`.optString("filepath")) + "." + extensionKey(`object`)
                    if (File(FileUtils.getLocalPath(context, fileID)).exists()) {
                        JsonUtils.setField(`object`, "local", true)
                    } else {
                        // Falls back to the entry's own localFilePath when no file exists under
                        // the derived name; only when both checks fail is "local" set to false.
                        if (File(FileUtils.getLocalPath(context, `object`.optString("localFilePath"))).exists()) {
                            JsonUtils.setField(`object`, "local", true)
                        } else {
                            JsonUtils.setField(`object`, "local", false)
                        }
                    }
                }
            }
        }
        return JArray
    }

    /**
     * Returns the value of fileExtension when it is non-empty, otherwise the value of extension.
     * For example, {"extension":"docx"} yields "docx", and an entry with neither key yields an
     * empty string.
     */
    private fun extensionKey(`object`: JSONObject?): String {
        return `object`!!.optString(
            if (`object`.optString("fileExtension") == "") "extension" else "fileExtension"
        )
    }

    companion object {
        /**
         * Puts appId into the arguments Bundle so that onCreate can read it, including after the
         * fragment is recreated.
         */
        fun newInstance(appID:String) =
            AppInfoFragment().apply {
                arguments = Bundle().apply {
                    putString("appId", appID)
                }
            }

    }
}
