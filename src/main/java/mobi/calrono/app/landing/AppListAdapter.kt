/*
 * Serves a grid of apps from a list that the caller fills, reusing recycled views through
 * convertView. On a tap, the instance openApp looks up the account's details from accountKey and
 * passes them to the static openApp. AppsAdapter calls the same static openApp with its own
 * account details. The static method picks the target screen from the app's "type" and adds the
 * account details when present.
 */
package mobi.calrono.app.landing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import mobi.calrono.app.eventAttendace.AttendanceStatus
import mobi.calrono.app.eventAttendace.EventAttendanceActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.leaderboard.LeaderboardActivity
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity
import mobi.calrono.appsv2.AppFieldDisplyActivity
import org.json.JSONObject

/**
 * The apps of one account as a grid of icon and name. Tapping an app opens it in that account.
 */
class AppListAdapter(private val activity: Activity?, private val accountKey: String) : BaseAdapter() {
    /**
     * Filled by the caller; changes show only after notifyDataSetChanged.
     */
    val items: ArrayList<JSONObject> = ArrayList()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): JSONObject = items[position]

    /**
     * The position serves as the id, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused as is, so every field is set below, listener included, to
        // replace the previous app's values.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.app_grid_item, parent, false)
        val app = items[position]
        view.findViewById<TextView>(R.id.appName).text = app.optString("appname")
        val iconView = view.findViewById<ImageView>(R.id.appIcon)
        val icon = app.optString("icon")
        // An empty icon sets the default drawable explicitly, which also clears a recycled view's
        // earlier image.
        if (icon != "") {
            Picasso.get().load(DialogUtils.getFileUrl(parent.context, icon)).into(iconView)
        } else {
            iconView.setImageResource(R.drawable.app_grid_icon)
        }
        view.setOnClickListener { openApp(app) }
        return view
    }

    private fun openApp(app: JSONObject) {
        // Without an activity a tap does nothing.
        val context = activity ?: return
        // The account details are looked up at tap time from accountKey.
        openApp(context, app, JsonUtils.getAccountDetails(context, accountKey))
    }

    companion object {
        /**
         * Opens an app of the account's list, wherever the list is shown: an app whose type names a
         * built-in area (leaves, projects, leaderboard, event_attendance) opens that area, any other
         * app its own screens. Without account details the screen takes the signed-in account.
         */
        @JvmStatic
        fun openApp(context: Context, app: JSONObject, accountDetails: JSONObject?) {
            // For event_attendance, the statuses arrive as JSON text and Gson turns them into a
            // list of AttendanceStatus. A missing key defaults to "[]", giving an empty list. Any
            // unrecognised type, an empty one included, opens AppFieldDisplyActivity with the
            // app's id and name.
            val intent = when (app.optString("type")) {
                "leaves" -> Intent(context, LeaveLandingActivity::class.java)
                "projects" -> Intent(context, ProjectsLandingActivity::class.java)
                "leaderboard" -> Intent(context, LeaderboardActivity::class.java)
                "event_attendance" -> Intent(context, EventAttendanceActivity::class.java)
                    .putExtra("_id", app.optString("_id"))
                    .putParcelableArrayListExtra("attendance_status", Gson().fromJson<ArrayList<AttendanceStatus>>(
                        app.optString("attendance_statuses", "[]"), object : TypeToken<ArrayList<AttendanceStatus>>() {}.type))
                else -> Intent(context, AppFieldDisplyActivity::class.java)
                    .putExtra("appId", app.optString("_id"))
                    .putExtra("customApp", true)
                    .putExtra("app_name", app.optString("appname"))
            }
            // The details are passed as JSON text under accountDetailsDto.
            if (accountDetails != null) intent.putExtra("accountDetailsDto", accountDetails.toString())
            context.startActivity(intent)
        }
    }
}
