/*
 * Shows one row per leave request from a JSONArray set through updateData, which also tells the
 * owning fragment whether to show its search empty state and then redraws the whole list. Binding
 * reads each JSON object for either its compensatory dates or its applied date range, its status
 * with a matching icon tint, a pluralised duration, the last update time, profile details and the
 * leave type. A row tap passes the position bound to that row back to the fragment to open
 * details. updateData must run before the RecyclerView first asks for a count.
 */
package mobi.calrono.app.leavemanagement.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.leavemanagement.Fragment.ManagerLeaveInboxFragment
import mobi.calrono.app.leavemanagement.LeaveDateUtils
import mobi.calrono.app.util.DateFormatter
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.app.views.SemiBoldAutoHideTextView

import org.json.JSONArray
import org.json.JSONObject

class ManagerAdapter(private val fragment: ManagerLeaveInboxFragment) :
    RecyclerView.Adapter<ManagerAdapter.RowHolder>() {
    /**
     * Replaced wholesale by updateData; because it is lateinit, getItemCount throws if the list is
     * shown before the first updateData call.
     */
    lateinit var data: JSONArray
    /**
     * Colours are resolved once from the fragment's resources when the adapter is built, so the
     * fragment must be attached by then or Fragment.getResources throws IllegalStateException.
     */
    private val approvedColor = fragment.resources.getColor(R.color.approved)
    private val rejectedColor = fragment.resources.getColor(R.color.rejected)
    private val canceledColor = fragment.resources.getColor(R.color.cancelled)
    private val pendingColor = fragment.resources.getColor(R.color.pending)
    private val approvedCanceledColor= fragment.resources.getColor(R.color.approved_canceled)

    /**
     * Built on the first bind of a row that has no compensatory dates.
     */
    private val dateConverter: LeaveDateUtils by lazy {
        LeaveDateUtils()
    }

    /**
     * applyStatusColor reads this array by index, so the order is fixed: 0 approved, 1 rejected, 2
     * canceled, 3 pending, 4 approved-canceled.
     */
    private val statusColors = intArrayOf(
        approvedColor,
        rejectedColor,
        canceledColor,
        pendingColor,
        approvedCanceledColor
    )

    /**
     * Forwards the position captured when the row was bound; the view argument is not used.
     */
    fun onItemClicked(position: Int, v: View?) {
        fragment.openLeaveDetails(position)
    }


    /**
     * Each child view is looked up once when the holder is created, so binding does no
     * findViewById; each cast throws ClassCastException if the layout uses a different view class
     * for that id.
     */
    class RowHolder(row: View) : RecyclerView.ViewHolder(row) {
        var nameView: SemiBoldAutoHideTextView
        var dateFromView: CalronoTextView

        var comboTagView: CalronoTextView

        var statusView: CalronoTextView
        var dateCountView: SemiBoldAutoHideTextView
        var timeView: CalronoTextView

        var statusIcon: ImageView
        var profileSection: View


        var contentLayout: LinearLayout

        var leaveTypeView:CalronoTextView


        init{
            nameView = row.findViewById<View>(R.id.txtName) as SemiBoldAutoHideTextView
            dateFromView = row.findViewById<View>(R.id.txtDateFrom) as CalronoTextView
            comboTagView = row.findViewById<View>(R.id.comboTag) as CalronoTextView

            statusView = row.findViewById<View>(R.id.txtStatus) as CalronoTextView
            dateCountView = row.findViewById(R.id.txtDateCount) as SemiBoldAutoHideTextView
            timeView = row.findViewById(R.id.time) as CalronoTextView
            statusIcon = row.findViewById(R.id.status)
            profileSection = row.findViewById(R.id.profileSection)
            contentLayout = row.findViewById(R.id.content1)

            leaveTypeView= row.findViewById(R.id.leave_type)
        }
    }

    /**
     * The status is lowercased before matching, so "Approved" still gets index 0. The withdrawal
     * and approved-canceled cases also overwrite the status text with a string resource, which is
     * why onBindViewHolder calls this only after setting statusView.
     */
    private fun applyStatusColor(holder: RowHolder, status: String) {
        when (status.lowercase()) {
            "pending" -> holder.statusIcon.setColorFilter(statusColors[3])
            "rejected" -> holder.statusIcon.setColorFilter(statusColors[1])
            "canceled" -> holder.statusIcon.setColorFilter(statusColors[2])
            "approved" -> holder.statusIcon.setColorFilter(statusColors[0])
            "withdrawal","approved-canceled" -> {
                holder.statusIcon.setColorFilter(statusColors[4])
                holder.statusView.setText(R.string.withdrawal)
            }
        }
    }


    override fun getItemCount(): Int {
        return data.length()
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val jsonData = data.optJSONObject(position)

        // Compensatory requests show only their first date plus a count of the others, and they
        // show the combo tag, which the other branch hides again on recycled rows.
        if(jsonData.has("compensatory_dates")){
            val dates=jsonData.optJSONArray("compensatory_dates")
            val firstDate=dates.optJSONObject(0)
            if(firstDate!=null){
                // With three entries, the text is the first date in dd MMM form followed by " +2",
                // from dates.length() - 1.
                if(dates.length()>1){
                    // Dates arrive as dd-MM-yyyy and are reformatted to day and short month.
                    holder.dateFromView.text = JsonUtils.formatDate(JsonUtils.parseDate(firstDate.optString("date"),"dd-MM-yyyy"),"dd MMM")+" +"+(dates.length()-1)
                }else{
                    holder.dateFromView.text=JsonUtils.formatDate(JsonUtils.parseDate(firstDate.optString("date"),"dd-MM-yyyy"),"dd MMM")
                }
            }
            holder.comboTagView.visibility = View.VISIBLE
        }else{
            // The raw applied_from and applied_to strings go to formatLeaveRange; optString yields
            // "" for a missing key.
            holder.dateFromView.text =
                dateConverter.formatLeaveRange(jsonData.optString("applied_from"),jsonData.optString("applied_to"))
            holder.comboTagView.visibility = View.GONE
        }



        // A new listener is set on every bind, and it uses the position passed to this bind.
        holder.itemView.setOnClickListener(View.OnClickListener { v ->
            val position: Int = position
            onItemClicked(position, v)
        })

        holder.nameView.text = jsonData.optString("name")
        val status = jsonData.optString("status")
        holder.statusView.text = status
        // The plural quantity is reduced to 1 or 2, but the duration string itself is the format
        // argument. For example, "0.5" picks the quantity-1 form and shows 0.5, while "3" picks
        // quantity 2. A missing duration gives NaN from optDouble, which fails <= 1 and so picks
        // 2.
        val max = if (jsonData.optDouble("duration") <= 1) 1 else 2
        val dates = fragment.resources.getQuantityString(R.plurals.no_of_days, max, jsonData.optString("duration"))
        holder.dateCountView.text = dates

        applyStatusColor(holder, status)

        // last_updated_on is parsed with the dd-MM-yyyy HH:mm:ss pattern before DateFormatter
        // renders it.
        holder.timeView.text =
            DateFormatter.formatDateTime(JsonUtils.parseDate(jsonData.optString("last_updated_on"),"dd-MM-yyyy HH:mm:ss"))

        // The profile section is filled from the same request object.
        DialogUtils.bindProfileSection(holder.profileSection,jsonData)

        // The leave type is nested as type.type. The text is cleared only when the type object is
        // absent.
        if(jsonData.optJSONObject("type")!=null){
            val leaveType=jsonData.optJSONObject("type").optString("type")
            if(leaveType!=""){
                holder.leaveTypeView.text=DialogUtils.formatLeaveType(leaveType)
            }
        }else{
            holder.leaveTypeView.text=""
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.approveal_row_item, parent, false)
        return RowHolder(view)
    }

    /**
     * The search empty state is shown only when a search returns no rows; an empty non-search list
     * turns it off. The fragment is updated before notifyDataSetChanged, and the adapter does no
     * diffing, so every row rebinds.
     */
    fun updateData(data: JSONArray, isSearch: Boolean) {
        this.data = data
        if (data.length() == 0 && isSearch) {
            fragment.updateSearchEmptyState(true)
        } else {
            fragment.updateSearchEmptyState(false)
        }
        notifyDataSetChanged()
    }
}
