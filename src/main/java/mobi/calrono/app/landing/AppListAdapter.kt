package mobi.calrono.app.landing

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.appsv2.AppFieldDisplyActivity
import org.json.JSONObject

/**
 * The apps of one account as a grid of icon and name. Tapping an app opens it in that account.
 */
class AppListAdapter(private val activity: Activity?, private val accountKey: String) : BaseAdapter() {
    val items: ArrayList<JSONObject> = ArrayList()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): JSONObject = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.app_grid_item, parent, false)
        val app = items[position]
        view.findViewById<TextView>(R.id.appName).text = app.optString("appname")
        val iconView = view.findViewById<ImageView>(R.id.appIcon)
        val icon = app.optString("icon")
        if (icon != "") {
            Picasso.get().load(DialogUtils.getFileUrl(parent.context, icon)).into(iconView)
        } else {
            iconView.setImageResource(R.drawable.app_grid_icon)
        }
        view.setOnClickListener { openApp(app) }
        return view
    }

    private fun openApp(app: JSONObject) {
        val context = activity ?: return
        val intent = Intent(context, AppFieldDisplyActivity::class.java)
        intent.putExtra("appId", app.optString("_id"))
        intent.putExtra("customApp", true)
        intent.putExtra("app_name", app.optString("appname"))
        intent.putExtra("accountDetailsDto", JsonUtils.getAccountDetails(context, accountKey).toString())
        context.startActivity(intent)
    }
}
