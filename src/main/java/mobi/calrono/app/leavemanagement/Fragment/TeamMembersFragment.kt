package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.Adapter.TeamMemeberAdapter
import mobi.calrono.app.leavemanagement.Adapter.UserListViewModel
import mobi.calrono.app.leavemanagement.Adapter.UserViewModelFactory

/**
 * The members of the user's team (or organisation), paged from the server; a tap opens the
 * member's leave details. The "type" argument picks the list.
 */
class TeamMembersFragment : Fragment() {

    private var rootView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            val recyclerView = RecyclerView(inflater.context)
            recyclerView.id = R.id.rv_team_members
            recyclerView.layoutManager = LinearLayoutManager(inflater.context)
            rootView = recyclerView
            val host = activity
            // The rows open the details through the landing activity, so the list is filled only
            // there.
            if (host is LeaveLandingActivity) {
                setHasOptionsMenu(true)
                val userType = arguments?.getString("type") ?: ""
                val adapter = TeamMemeberAdapter(host)
                recyclerView.adapter = adapter
                val viewModel = ViewModelProviders.of(this, UserViewModelFactory(userType)).get(UserListViewModel::class.java)
                viewModel.pagedList.observe(this, Observer { adapter.submitList(it) })
            }
        }
        return rootView
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {
        (activity as? LeaveLandingActivity)?.getToolbarHelper()?.setTitle(getString(R.string.my_tab_team))
    }
}
