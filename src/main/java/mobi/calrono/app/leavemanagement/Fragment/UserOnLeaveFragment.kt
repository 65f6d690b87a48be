/*
 * Lists users on leave inside a LeaveLandingActivity. The view is built once and the same root is
 * returned whenever the view is recreated. On first build the fragment wires the adapter and list,
 * takes the LandingPageViewModel scoped to the activity, and watches its JSON live data. Each
 * non-null JSON object's top-level keys go to the adapter as user ids. Setting the title needs
 * leaveActivity, which is only assigned when the host is a LeaveLandingActivity.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.viewmodel.LandingPageViewModel

class UserOnLeaveFragment : Fragment() {

    lateinit var leaveActivity: LeaveLandingActivity

    lateinit var rootView: View

    lateinit var viewModel: LandingPageViewModel

    lateinit var userOnLeavePreviewAdapter: LeaveUserAdapter

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        leaveActivity.requireActionBar().setTitle(getString(R.string.on_leave))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Setup runs only once, so the observer is registered a single time even when the view is
        // recreated.
        if (!::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.fragment_user_on_leave_preview, container, false)
            if (activity is LeaveLandingActivity) {
                leaveActivity = (activity as LeaveLandingActivity)
                userOnLeavePreviewAdapter = LeaveUserAdapter(leaveActivity)
                // Enables onCreateOptionsMenu, where the action bar title is set.
                setHasOptionsMenu(true)
                rootView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = userOnLeavePreviewAdapter
                rootView.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
                    LinearLayoutManager(leaveActivity.applicationContext)
                // Scoping to the activity shares one view model instance with the other fragments
                // of that activity.
                viewModel = ViewModelProviders.of(leaveActivity).get(LandingPageViewModel::class.java)
                // The observer follows this fragment's lifecycle, not this fragment's view.
                viewModel.jsonLiveData.observe(this, Observer { json ->
                    if (json != null) {
                        // Only the keys are used, e.g. {"u1":…,"u2":…} yields ["u1","u2"] in the
                        // object's own key order.
                        val date = JsonParser().parse(json.toString()).asJsonObject.keySet().toList()
                        userOnLeavePreviewAdapter.setLeaveUserIds(date.toMutableList())

                    }
                })
            }
        }
        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
