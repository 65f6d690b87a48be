/*
 * Holds a JSONArray of apps that setItems replaces before refreshing the whole list. Each row
 * shows the app's name and its icon, loaded with Picasso or a default drawable. A tap passes the
 * app and the landing activity's accountDetails to AppListAdapter.openApp, then dismisses the
 * sheet.
 */
package mobi.calrono.app.landing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * The apps of one My Day shortcut group, icon and name each. Tapping one opens the app in the
 * landing screen's account and closes the sheet.
 */
class AppsAdapter(
    private val activity: CalronoLandingFragmentActivity,
    private val sheet: DialogFragment
) : RecyclerView.Adapter<AppsAdapter.AppHolder>() {
    private var items = JSONArray()

    fun setItems(items: JSONArray?) {
        // A null array becomes empty, giving zero rows.
        this.items = items ?: JSONArray()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppHolder {
        return AppHolder(LayoutInflater.from(parent.context).inflate(R.layout.app_grid_item, parent, false))
    }

    override fun onBindViewHolder(holder: AppHolder, position: Int) {
        // A non-object entry binds as an empty app: blank name, default icon, and a tap opens
        // AppFieldDisplyActivity with an empty id.
        val app = items.optJSONObject(position) ?: JSONObject()
        holder.name.text = app.optString("appname")
        val icon = app.optString("icon")
        if (icon != "") {
            Picasso.get().load(DialogUtils.getFileUrl(activity, icon)).into(holder.icon)
        } else {
            holder.icon.setImageResource(R.drawable.app_grid_icon)
        }
        holder.itemView.setOnClickListener {
            AppListAdapter.openApp(activity, app, activity.accountDetails)
            // The sheet closes only after the app's screen has been started.
            sheet.dismiss()
        }
    }

    override fun getItemCount(): Int = items.length()

    class AppHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.appIcon)
        val name: TextView = view.findViewById(R.id.appName)
    }
}
