/*
 * Supplies the pages of a tag filter pager: with no account id it offers a Tasks page and a
 * Projects page, otherwise only the task page. Titles come from a fixed two-entry list indexed by
 * position.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TagFilterPagerAdapter(fm : FragmentManager, private val accountId: String?) : FragmentStatePagerAdapter(fm)  {

    override fun getCount() = if(accountId == null) 2 else 1

    override fun getPageTitle(position : Int) : CharSequence {
        return listOf("Tasks", "Projects")[position]
    }

    override fun getItem(position : Int) : Fragment {
        // With an account id the count is 1, so this branch only ever serves position 0.
        return if(accountId != null)
            return  TaskTagFilterFragment.newInstance()
        else
            when(position) {
                0 -> TaskTagFilterFragment.newInstance()
                1 -> ProjectTagFilterFragment.newInstance()
                else -> TaskTagFilterFragment.newInstance()
            }
    }
}
