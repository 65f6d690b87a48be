package mobi.calrono.appsv2.activityTimeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.db.AppDatabase
import mobi.calrono.appsv2.AppReportActivity
import org.json.JSONObject

/**
 * The activity timeline of a customer or contact record ("appId", "_id" in the arguments): every
 * action taken on the record's workflow, oldest first, as "action - user, time" with its comment.
 * The record is read from the device, or is the host's record when it is not stored yet. Without
 * a record id the list stays empty.
 */
class ActivityTimelineFragment : Fragment() {

    private fun timelineOf(record: JSONObject?): List<String> {
        val lines = ArrayList<String>()
        val stages = record?.optJSONArray("stageActions") ?: return lines
        for (i in 0 until stages.length()) {
            val actions = stages.optJSONObject(i)?.optJSONArray("actions") ?: continue
            for (j in 0 until actions.length()) {
                val action = actions.optJSONObject(j) ?: continue
                val user = action.optJSONObject("user")?.optString("name") ?: action.optString("by")
                var line = action.optString("actionLbl", action.optString("action")) + " - " + user + ", " + action.optString("at")
                if (action.optString("comment").isNotEmpty()) {
                    line += "\n" + action.optString("comment")
                }
                lines.add(line)
            }
        }
        return lines
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val args = ActivityArguments(arguments?.getString("appId") ?: "", arguments?.getString("_id") ?: "")
        val viewModel = ViewModelProvider(this, ActivityTimelineViewModelFactory(args)).get(ActivityTimelineViewModel::class.java)
        val host = activity as? AppReportActivity
        var record: JSONObject? = null
        if (viewModel.activityArguments.recordId.isNotEmpty() && host != null) {
            record = AppDatabase.getInstance(inflater.context).getReport(false, viewModel.activityArguments.appId,
                host.accountId ?: host.currentAccountId, viewModel.activityArguments.recordId, null) ?: host.report
        }
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, timelineOf(record))
        return list
    }
}
