/*
 * Sends one text message to one user. The request body carries the sender's userId from the
 * account details, a "to" array holding the recipient's _id from userString, the device time zone,
 * a one-element messages array and the caller's type. The body is first saved through AppDatabase
 * under the account id, then an ApiRequestTask posts it to MessagingConstants.URL and reports back
 * through messageReqHandler.
 */
package mobi.calrono.app.myday.utils

import android.content.Context

import mobi.calrono.app.db.AppDatabase
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.ApiConfig
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.systemapps.messaging.ApiRequestTask
import mobi.calrono.app.systemapps.messaging.MessagingConstants
import mobi.calrono.app.systemapps.messaging.ResponseCallback

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.Calendar

object MessageSender {
    @JvmStatic
    fun sendMessage(
        type: String,
        msgToSend: String,
        accountDetailsDTOJson: JSONObject,
        userString: String,
        messageReqHandler: ResponseCallback,
        context: Context
    ) {
        var userJson: JSONObject? = null
        try {
            userJson = JSONObject(userString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val c = Calendar.getInstance()
        // temp_id is the current time in milliseconds, written as a decimal string.
        val tempId: String = "" + c.timeInMillis
        val messageArray = JSONArray()
        val textMessage = JSONObject()
        JsonUtils.putValue(textMessage, "text", msgToSend)
        JsonUtils.putValue(textMessage, "temp_id", tempId)
        messageArray.put(textMessage)

        val url = MessagingConstants.URL
        val requestAction = "send message request"
        val timeZone: String = DialogUtils.getTimeZone()
        val `object` = JSONObject()
        JsonUtils.putValue(`object`, ApiConfig.USER_ID, accountDetailsDTOJson.optString("userId"))
        // userString must be valid JSON. If parsing fails, userJson stays null and the !! here
        // throws NullPointerException.
        JsonUtils.putValue(`object`, "to", JSONArray(arrayListOf(userJson!!.optString("_id"))))
        JsonUtils.putValue(`object`, "time_zone", timeZone)
        JsonUtils.putValue(`object`, "messages", messageArray)
        JsonUtils.putValue(`object`, "type", type)

        // The body is stored before the network request is created, so it is saved even if the
        // send later fails.
        recordReport(`object`, accountDetailsDTOJson, context)

        ApiRequestTask(
            context, url, `object`, requestAction,
            messageReqHandler, true, accountDetailsDTOJson.optString("accountId")
        ).execute()

    }

    private fun recordReport(reportJson: JSONObject, accountDetailsDTOJson: JSONObject, contextCase: Context) {
        // Only the application context is handed to the database, so a short-lived activity
        // context is not retained.
        val context = contextCase.applicationContext

        val db: AppDatabase = AppDatabase.getInstance(context)
        // Calling run() rather than start() executes storeReport on the calling thread, so the
        // save finishes before recordReport returns.
        Thread(Runnable { storeReport(db, reportJson, accountDetailsDTOJson) }).run()
    }


    private fun storeReport(db: AppDatabase, reportJson: JSONObject, accountDetailsDTOJson: JSONObject) {
        // Saved under the accountId from the account details, which is an empty string if that key
        // is missing.
        db.saveReport(reportJson, accountDetailsDTOJson.optString("accountId"))
    }
}
