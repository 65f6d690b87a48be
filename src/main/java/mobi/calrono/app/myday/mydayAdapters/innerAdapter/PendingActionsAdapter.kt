/*
 * Shows pending actions as RecyclerView rows built from each action's report JSON: app name, who
 * assigned it, the creation day, the due date state, an avatar and up to two summary values. Until
 * setItems supplies a list, items is null and the adapter reports one dummy row with a placeholder
 * layout. getItemCount records which of the two modes is active in currentViewType, and
 * onCreateViewHolder reads that field to pick the layout. Tapping a row's app section opens
 * AppFieldDisplyActivity for that app with the account details attached. Tapping its report
 * section opens the same activity with an enriched copy of the report as notification data.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.myday.data.pojo.PendingActionModel
import mobi.calrono.app.util.ImageLoader
import mobi.calrono.appsv2.AppFieldDisplyActivity

import net.danlew.android.joda.DateUtils

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

/**
 * The account JSON is kept for the adapter's lifetime and is sent as a string with every app-click
 * intent.
 */
class PendingActionsAdapter(private val accountDetailsDTOJson: JSONObject) : RecyclerView.Adapter<PendingActionsAdapter.BaseActionViewHolder>() {
    private var items: List<PendingActionModel>? = null
    private val VIEW_TYPE_NORMAL = 1
    private val VIEW_TYPE_DUMMY = 2
    /**
     * Starts at 0 and is set only by getItemCount, to VIEW_TYPE_DUMMY or VIEW_TYPE_NORMAL.
     */
    private var currentViewType = 0

    fun getAccountDetails(): JSONObject? {
        return accountDetailsDTOJson
    }

    /**
     * Gives both row kinds one holder type, so the adapter can bind any holder without checking
     * which kind it is.
     */
    abstract class BaseActionViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(actionModel: PendingActionModel)
    }

    /**
     * This body is empty, and onBindViewHolder never calls bind while items is null.
     */
    internal class DummyActionViewHolder(itemView: View) : BaseActionViewHolder(itemView) {
        override fun bind(actionModel: PendingActionModel) {

        }
    }

    /**
     * Declared inner so the click handlers can reach the adapter's getAccountDetails.
     */
    internal inner class ActionViewHolder constructor(itemView: View) : BaseActionViewHolder(itemView) {
        private val appName: TextView
        private val summaryValue1: TextView
        private val summaryValue2: TextView
        private val assignedBy: TextView
        private val dateAt: TextView
        private val dueDate: TextView
        private val timerIcon: ImageView
        private val profileImage: ImageView
        private val duedateSection: LinearLayout
        private val appNameSection: LinearLayout
        private val reportSection: LinearLayout
        /**
         * Holders are recycled, so every branch below sets text, colour, tint, visibility and
         * listeners again rather than relying on the previous row's state.
         */
        override fun bind(actionModel: PendingActionModel) {
            val report = actionModel.report
            appName.text = actionModel.appName
            var userName = ""
            // With no "by" object, userName stays empty and the label reads "Assigned by: "
            // followed by an empty bold span.
            val userJson = report.optJSONObject("by")
            if (userJson != null) {
                userName = userJson.optString("name")
            }
            val stringBuilder = SpannableStringBuilder("Assigned by: $userName")
            // The bold span starts after the 13-character prefix, so a 4-character name is bolded
            // over characters 13 to 17.
            stringBuilder.setSpan(StyleSpan(Typeface.BOLD), "Assigned by: ".length, "Assigned by: ".length + userName.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

            //date
            var createdAt = ""
            val theDate = report.optString("at")
            // Parses day-month-year with a 24-hour time and reads the text as UTC. The due date
            // below reuses this formatter.
            val dtTimeFormatterUTC =
                DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZoneUTC()
            var formattedDate: DateTime? = null
            try {
                // parseDateTime throws on text that does not match the pattern. The catch leaves
                // formattedDate null.
                formattedDate = dtTimeFormatterUTC.parseDateTime(report.optString("at"))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // An empty or unparsable "at" leaves the label blank. A time on the current day shows
            // "Today". Any other day shows the day of month and the first three letters of the
            // month name in the default locale, or all of a shorter name.
            if (theDate != "" && formattedDate != null) {
                // The parsed instant is checked against the current date, so an action created
                // earlier the same day shows "Today" rather than a day and month.
                if (DateUtils.isToday(formattedDate)) {
                    createdAt = "Today"
                } else {
                    createdAt =
                        formattedDate.dayOfMonth.toString() + " " + formattedDate.monthOfYear()
                            .asText.take(3)
                }
            }

            //due date
            val theDueDate = report.optString("due_date")
            var dueDate1 = ""
            // A missing due_date gives an empty string from optString, so parsing is skipped and
            // the row takes the not-applicable branch.
            if (theDueDate != "") {
                var theDueDate1: DateTime? = null
                try {
                    theDueDate1 = dtTimeFormatterUTC.parseDateTime(report.optString("due_date"))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                if (theDueDate1 != null) {
                    // The due date is compared with the current instant in UTC. Any moment already
                    // past is "overdue". Otherwise it shows the day, the first three letters of
                    // the month name and the four-digit year.
                    dueDate1 = if (theDueDate1.isBefore(DateTime.now(DateTimeZone.UTC))) {
                        "overdue"
                    } else {
                        theDueDate1.dayOfMonth
                            .toString() + " " + theDueDate1.monthOfYear().asText.take(3) +
                                " " + theDueDate1.year
                    }
                }
            }
            // An empty result covers both a missing due_date and an unparsable one. Both show the
            // not-applicable string with grey text and a grey timer icon.
            if (dueDate1 == "") {
                //not applicable
                duedateSection.visibility = View.VISIBLE
                dueDate.text = itemView.resources.getString(R.string.notapplicable)
                dueDate.setTextColor(itemView.resources.getColor(R.color.dark_grey))
                ImageViewCompat.setImageTintList(
                    timerIcon,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.context, R.color.dark_grey)
                    )
                )
            } else {
                duedateSection.visibility = View.VISIBLE
                dueDate.text = dueDate1
                // Overdue is recognised by comparing against the literal text set above and is
                // shown in red. Any future date is shown in orange.
                if (dueDate1 == "overdue") {
                    dueDate.setTextColor(itemView.resources.getColor(R.color.colorRed))
                    ImageViewCompat.setImageTintList(
                        timerIcon,
                        ColorStateList.valueOf(
                            ContextCompat.getColor(itemView.context, R.color.colorRed)
                        )
                    )
                } else {
                    dueDate.setTextColor(itemView.resources.getColor(R.color.inventory_orange))
                    ImageViewCompat.setImageTintList(
                        timerIcon,
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.inventory_orange
                            )
                        )
                    )
                }

            }
            dateAt.text = createdAt
            assignedBy.text = stringBuilder
            // Null when there is no "by" object. optString gives an empty string when the key is
            // absent.
            var profileImageUrl = userJson?.optString("profile_pic_thumbnail")
            if (!profileImageUrl.isNullOrEmpty()) {
                // The !! cannot fail here, because a non-empty thumbnail implies userJson was not
                // null.
                ImageLoader.loadSmall(
                    userJson!!.optString("profile_pic_thumbnail"),
                    profileImage
                )
            } else {
                // The placeholder icon is used when there is no "by" user or its thumbnail is an
                // empty string.
                profileImage.setImageResource(R.drawable.icon_user)
            }
            val summaryJson = report.optJSONArray("summary_values")
            // Both fields are cleared first. With one entry only summaryValue1 is set. With two or
            // more, the first two fill both fields and later entries are ignored.
            summaryValue1.text = ""
            summaryValue2.text = ""
            if (summaryJson != null && summaryJson.length() > 0) {
                if (summaryJson.length() - 1 == 0) {
                    summaryValue1.text = summaryJson.optJSONObject(0).optString("v")
                } else {
                    summaryValue1.text = summaryJson.optJSONObject(0).optString("v")
                    summaryValue2.text = summaryJson.optJSONObject(1).optString("v")
                }
            }
            // Listeners are replaced on every bind, so a recycled row opens its current action
            // rather than an earlier one.
            appNameSection.setOnClickListener { view -> onAppClick(this, actionModel,view) }
            reportSection.setOnClickListener { view -> onReportClick(report,this,view) }
        }

        private fun onAppClick(
            actionViewHolder: ActionViewHolder,
            actionModel: PendingActionModel,
            view: View
        ) {
            // The extras are the app id, customApp set to true, the app name and the adapter's
            // account JSON as text.
            val intent = Intent(actionViewHolder.itemView.context, AppFieldDisplyActivity::class.java)
            intent.putExtra("appId", actionModel.appId)
            intent.putExtra("customApp", true)
            intent.putExtra("app_name", actionModel.appName)
            intent.putExtra("accountDetailsDto", getAccountDetails().toString())
            actionViewHolder.itemView.context.startActivity(intent)
        }

        private fun onReportClick(report: JSONObject, actionViewHolder: ActionViewHolder, view: View) {
            val reportJson = JsonUtils.copyJson(report.toString())
            // "_id" is set to the value of "report_id", or to an empty string if the report has no
            // report_id.
            JsonUtils.putValue(reportJson, "_id", reportJson.optString("report_id"))
            val intent = Intent(actionViewHolder.itemView.context, AppFieldDisplyActivity::class.java)
            intent.putExtra("notification", true)
            JsonUtils.putValue(
                reportJson,
                "accountId",
                DialogUtils.getAccountId(actionViewHolder.itemView.context)
            )
            JsonUtils.putValue(reportJson, "app_code", "workflow")
            intent.putExtra("notification_data", reportJson.toString())
            // NEW_TASK lets startActivity run from a non-activity context. CLEAR_TOP removes any
            // activities above an existing instance of the target in the task.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            actionViewHolder.itemView.context.startActivity(intent)
        }

        /**
         * These lookups must find every id in pending_actions_layout, because the fields are
         * non-null TextView and ImageView types.
         */
        init {
            appName = itemView.findViewById<TextView>(R.id.app_name)
            summaryValue1 = itemView.findViewById<TextView>(R.id.field1)
            summaryValue2 = itemView.findViewById<TextView>(R.id.field2)
            assignedBy = itemView.findViewById<TextView>(R.id.name)
            dateAt = itemView.findViewById<TextView>(R.id.day)
            dueDate = itemView.findViewById<TextView>(R.id.time)
            timerIcon = itemView.findViewById<ImageView>(R.id.timer)
            profileImage = itemView.findViewById<ImageView>(R.id.image)
            duedateSection = itemView.findViewById<LinearLayout>(R.id.ll_duedate)
            appNameSection = itemView.findViewById<LinearLayout>(R.id.ll_appNameSection)
            reportSection = itemView.findViewById<LinearLayout>(R.id.ll_reportSection)
        }
    }

    /**
     * When items is null, only the dummy row exists and nothing is bound.
     */
    override fun onBindViewHolder(holder: BaseActionViewHolder, position: Int) {
        if (items != null) {
            holder.bind(items!![position])
        }
    }

    /**
     * Besides returning the count, this sets currentViewType, which onCreateViewHolder depends on.
     * A null list counts as one dummy row. An empty list counts as zero rows.
     */
    override fun getItemCount(): Int {
        if (items == null) {
            currentViewType = VIEW_TYPE_DUMMY
            return 1
        } else {
            currentViewType = VIEW_TYPE_NORMAL
            return items!!.size
        }
    }

    /**
     * Uses the same null test as getItemCount, so the reported type always matches the layout that
     * onCreateViewHolder chooses.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items == null) VIEW_TYPE_DUMMY else VIEW_TYPE_NORMAL
    }

    /**
     * The layout is chosen from currentViewType rather than the viewType argument. The two agree
     * because both come from whether items is null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseActionViewHolder {
        val baseActionViewHolder: BaseActionViewHolder
        if (currentViewType == VIEW_TYPE_DUMMY) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.pending_actions_layout_dummy, parent, false)
            baseActionViewHolder = DummyActionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.pending_actions_layout, parent, false)
            baseActionViewHolder = ActionViewHolder(view)
        }
        return baseActionViewHolder
    }

    /**
     * Passing null brings back the single dummy row. notifyDataSetChanged rebinds every visible
     * row.
     */
    fun setItems(items: List<PendingActionModel>?) {
        this.items = items
        notifyDataSetChanged()
    }
}
