/*
 * Shows a bottom sheet with a titled grid of apps, three columns wide. When the view is created,
 * it reads the account id, an items JSON string and a title from the fragment arguments. It parses
 * the items into a JSONArray and hands them to an AppsAdapter built from the host activity and
 * this fragment. It also takes the host activity's sorted app list into sortedApps at that point.
 */
package mobi.calrono.app.myday

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.landing.AppsAdapter
import mobi.calrono.app.landing.CalronoLandingFragmentActivity
import mobi.calrono.app.views.SemiBoldTextView

import org.json.JSONArray
import org.json.JSONObject

class AppsBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Being lateinit, this throws UninitializedPropertyAccessException if read before
     * onViewCreated has assigned it.
     */
    lateinit var sortedApps: List<JSONObject>
    private var items: JSONArray? = null
    private var accountId: String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accountId = arguments?.getString("accountId")
        items = JsonUtils.parseJsonArray(arguments?.getString("items"))

        // requireView is safe to call here because onViewCreated runs only after onCreateView has
        // returned the inflated layout.
        requireView().findViewById<SemiBoldTextView>(ViewIds.titleText).text = arguments?.getString("name")
        // The host activity must be CalronoLandingFragmentActivity. Any other host makes this cast
        // throw ClassCastException.
        sortedApps = (activity as CalronoLandingFragmentActivity).sortedAppsList
        val adapter = AppsAdapter(
            activity as CalronoLandingFragmentActivity,
            this
        )
        // The adapter receives the parsed array as is, which may be null when the argument is
        // missing.
        adapter.setItems(items)
        // The second argument is the span count, so the items flow into rows of three.
        val layoutManager = GridLayoutManager(
            activity,
            3
        )
        val userRecyclerView: RecyclerView = requireView().findViewById(ViewIds.appsRecyclerView)
        userRecyclerView.layoutManager = layoutManager
        userRecyclerView.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
