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
 * action taken on the record's workflow, oldest first, as the server's record keeps them in its
 * "trail" ("action - user, time" with its comment). The record is read from the device, or is the
 * host's record when it is not stored yet or when no record is named (the customers landing adds
 * the timeline without arguments).
 */
class ActivityTimelineFragment : Fragment() {

    private fun timelineOf(record: JSONObject?): List<String> {
        val lines = ArrayList<String>()
        val trail = record?.optJSONArray("trail") ?: return lines
        for (i in 0 until trail.length()) {
            val action = trail.optJSONObject(i) ?: continue
            // The person who acted, by name as the record's trail shows its users
            val by = action.optJSONObject("by")?.optString("name") ?: action.optString("by")
            var line = action.optString("actionLbl", action.optString("type")) + " - " + by + ", " + action.optString("at")
            if (action.optString("comment").isNotEmpty()) {
                line += "\n" + action.optString("comment")
            }
            lines.add(line)
        }
        return lines
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val args = ActivityArguments(arguments?.getString("appId") ?: "", arguments?.getString("_id") ?: "")
        val viewModel = ViewModelProvider(this, ActivityTimelineViewModelFactory(args)).get(ActivityTimelineViewModel::class.java)
        val host = activity as? AppReportActivity
        var record: JSONObject? = null
        if (host != null) {
            if (viewModel.activityArguments.recordId.isNotEmpty()) {
                record = AppDatabase.getInstance(inflater.context).getReport(false, viewModel.activityArguments.appId,
                    host.accountId ?: host.currentAccountId, viewModel.activityArguments.recordId, null)
            }
            record = record ?: host.report
        }
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, timelineOf(record))
        return list
    }
}
