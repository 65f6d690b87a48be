/*
 * Pages the leave balances of a landing row, four to a page. Each bind splits the items into
 * chunks, and the FragmentStatePagerAdapter builds one LeaveBalanceFragment per chunk.
 */
package mobi.calrono.app.leavemanagement

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.Fragment.LeaveBalanceFragment
import mobi.calrono.app.leavemanagement.model.BaseData

/**
 * The balances of the landing screen in a pager, four to a page (the rows a LeaveBalanceFragment
 * shows). count is the number of balances when the holder was built.
 */
class ViewPagerHolder(itemView: View, private val activity: LeaveLandingActivity, count: Int) : BaseLeaveViewHolder(itemView) {

    private val viewPager: ViewPager = itemView.findViewById(R.id.leave_details_pager)
    /**
     * Until the first bind there are ceil(count / 4) empty pages. A count of 9 gives (9 + 3) / 4 =
     * 3 pages, and a count of 0 gives none.
     */
    private var pages: List<List<BaseData>> = List((count + PAGE_SIZE - 1) / PAGE_SIZE) { emptyList<BaseData>() }

    private val pagerAdapter = object : FragmentStatePagerAdapter(activity.supportFragmentManager) {
        override fun getCount(): Int = pages.size

        override fun getItem(position: Int): Fragment {
            val fragment = LeaveBalanceFragment()
            fragment.setLeaveBalances(pages[position])
            return fragment
        }

        // POSITION_NONE makes the pager drop and rebuild every page after notifyDataSetChanged, so
        // the pages show the new chunks instead of the old fragments.
        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }

    init {
        viewPager.adapter = pagerAdapter
    }

    override fun bindItems(items: ArrayList<BaseData>) {
        pages = items.chunked(PAGE_SIZE)
        pagerAdapter.notifyDataSetChanged()
    }

    companion object {
        private const val PAGE_SIZE = 4
    }
}
