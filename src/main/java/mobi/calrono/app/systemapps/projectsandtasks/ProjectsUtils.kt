package mobi.calrono.app.systemapps.projectsandtasks

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task
import org.json.JSONArray
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Shared helpers of projects and tasks: Firestore paths of an account, status labels and colours,
 * and the activity records written next to every change.
 */
object ProjectsUtils {

    /**
     * Every collection of an account lives under "accounts/{accountId}/", so callers append the
     * collection name, e.g. "tasks/".
     */
    @JvmStatic
    fun getAccountPath(accountId: String?): String {
        return "accounts/$accountId/"
    }

    @JvmStatic
    fun getStatusLabel(context: Context?, status: String?): String {
        return when (status) {
            null, "" -> ""
            "opened", "open" -> context?.getString(R.string.status_open) ?: "Open"
            "closed" -> context?.getString(R.string.status_closed) ?: "Closed"
            "created" -> context?.getString(R.string.status_created) ?: "Created"
            else -> capitalize(status)
        }
    }

    /**
     * Default statuses get their fixed label; custom statuses show the name they were saved with.
     */
    @JvmStatic
    fun getStatusLabel(context: Context?, status: TaskStatus): String {
        return if (status.type == "default") getStatusLabel(context, status.value) else capitalize(status.value)
    }

    /**
     * The colour follows the primary status, so custom statuses share the colour of the default
     * one they stand for.
     */
    @JvmStatic
    fun getStatusColor(context: Context, primaryStatus: String?): Int {
        val colorRes = when (primaryStatus) {
            "closed" -> R.color.status_closed
            "opened", "open" -> R.color.status_open
            else -> R.color.status_created
        }
        return ContextCompat.getColor(context, colorRes)
    }

    @JvmStatic
    fun getDefaultStatuses(): ArrayList<TaskStatus> {
        val statuses = ArrayList<TaskStatus>()
        for (status in Constants.TaskStatuses.values()) {
            statuses.add(TaskStatus(status.`val`, "default", status.id, status.`val`))
        }
        return statuses
    }

    /**
     * Days from today to the end date. No end date gives an empty text.
     */
    @JvmStatic
    fun getDaysLeft(context: Context, startDate: Date?, endDate: Date?): String {
        if (endDate == null) return ""
        val today = startOfDay(Date())
        if (startDate != null && startOfDay(startDate).after(today)) {
            val daysToStart = TimeUnit.MILLISECONDS.toDays(startOfDay(startDate).time - today.time)
            return context.getString(R.string.starts_in_days, daysToStart)
        }
        val days = TimeUnit.MILLISECONDS.toDays(startOfDay(endDate).time - today.time)
        return when {
            days > 0 -> context.getString(R.string.days_left, days)
            days == 0L -> context.getString(R.string.due_today)
            else -> context.getString(R.string.overdue_by_days, -days)
        }
    }

    @JvmStatic
    fun designationsToJson(designations: List<String>?): JSONArray {
        val array = JSONArray()
        designations?.forEach { array.put(it) }
        return array
    }

    /**
     * Search results carry the matched words in highlight markup, which is rendered here.
     */
    @JvmStatic
    fun format(text: String?): CharSequence {
        if (text == null) return ""
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).trim()
    }

    /**
     * Builds one activity record: what changed (component and action), on which project or task
     * (module), by whom, with the change itself in data. The timestamps are filled by the server.
     */
    @JvmStatic
    fun createActivityMap(
        context: Context,
        component: String?,
        action: String?,
        data: Any?,
        module: String?,
        project: Project?,
        task: Task?,
        userId: String?
    ): MutableMap<String, Any?> {
        val userDetails = PrefsHelper.getJsonObject(context, "userDetails_" + PrefsHelper.getString(context, "currentAccountId"))
        val firstName = userDetails?.optString("firstName") ?: ""
        val lastName = userDetails?.optString("lastName") ?: ""
        val userName = firstName + if (lastName == "") "" else " $lastName"
        val photoUrl = userDetails?.optString("profilePicThumbnailUrl")

        val deviceInfo = HashMap<String, Any?>()
        deviceInfo["platform"] = "android"
        deviceInfo["model"] = Build.MODEL
        deviceInfo["osVersion"] = Build.VERSION.RELEASE

        val activity = HashMap<String, Any?>()
        activity["component"] = component
        activity["action"] = action
        activity["module"] = module
        activity["project"] = project
        activity["task"] = task
        activity["data"] = data
        activity["user"] = mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.User(userId, userName, photoUrl)
        activity["lastUpdatedBy"] = LastUpdatedBy(userId, userName, photoUrl)
        activity["deviceInfo"] = deviceInfo
        activity["createdDate"] = FieldValue.serverTimestamp()
        activity["lastUpdated"] = FieldValue.serverTimestamp()
        return activity
    }

    /**
     * Writes the activity into the given collection of the account: as a new document, or into
     * the document "to" when one is named.
     */
    @JvmStatic
    fun addActivity(to: String?, collection: String, activity: Map<String, Any?>, context: Context, accountId: String?) {
        val firestore = FirebaseFirestore.getInstance()
        val path = getAccountPath(accountId) + collection
        if (to == null) {
            firestore.collection(path).add(activity)
        } else {
            firestore.collection(path).document(to).set(activity)
        }
    }

    /**
     * Saves the item as a new document of the collection, and the activity record only once the
     * item is stored.
     */
    @JvmStatic
    fun saveWithActivity(activity: Map<String, Any?>, collection: String, item: Any, accountId: String?) {
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection(getAccountPath(accountId) + collection).document().set(item)
            .addOnSuccessListener {
                firestore.collection(getAccountPath(accountId) + "activities/").add(activity)
            }
    }

    private fun capitalize(text: String): String {
        if (text.isEmpty()) return text
        return text.substring(0, 1).uppercase(Locale.getDefault()) + text.substring(1)
    }

    private fun startOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }
}
