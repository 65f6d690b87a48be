package mobi.calrono.app.landing

import android.app.Activity
import android.os.AsyncTask
import mobi.calrono.app.db.AppDatabase
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.systemapps.attendance.AttendanceCalculator
import mobi.calrono.app.systemapps.attendance.Attnd
import org.json.JSONObject

/**
 * Looks through the signed-in accounts for one that must not be left by a logout: a running trip
 * meter gives {"trip_meter": true, accountId, _id (the user), accountName}; an open work session
 * gives {accountId, name, errorMessage}. Null when no account has either.
 */
class LogoutBlockerTask(private val onFetched: (JSONObject?) -> Unit) :
    AsyncTask<Activity, Void, JSONObject?>() {

    override fun doInBackground(vararg activities: Activity?): JSONObject? {
        val context = activities.firstOrNull()?.applicationContext ?: return null
        val accounts = PrefsHelper.getJsonArray(context, "accountDetails")
        for (i in 0 until accounts.length()) {
            val account = accounts.optJSONObject(i) ?: continue
            val accountId = account.optString("accountId")
            val accountName = account.optString("accountName", account.optString("name"))
            if (AttendanceCalculator.hasTripData(context, accountId)) {
                return JsonUtils.buildJson("trip_meter", true, "accountId", accountId,
                    "_id", account.optString("userId"), "accountName", accountName)
            }
            val action = AppDatabase.getInstance(context).getPendingAction(accountId).optString("action")
            if (action != "" && !Attnd.isLogoutAction(accountId, context)) {
                return JsonUtils.buildJson("accountId", accountId, "name", accountName,
                    "errorMessage", context.getString(R.string.logout_open_session))
            }
        }
        return null
    }

    override fun onPostExecute(result: JSONObject?) {
        onFetched(result)
    }
}
