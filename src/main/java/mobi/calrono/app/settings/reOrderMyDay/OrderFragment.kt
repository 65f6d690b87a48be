/*
 * Lets the user drag the stored My Day entries into a new order and post that order to the server.
 * onCreate reads the saved entries for the account from the local database, splits off the
 * shortcut entry and keeps the rest in myDayItems. onCreateView shows them in a list whose drag
 * callback swaps entries in that same list. Done or Retry calls submitOrder, which hands the order
 * to OrderViewModel. It turns each status string the view model publishes into toolbar, progress
 * bar, snackbar or toast changes, and leaves the screen once the post has loaded.
 */
package mobi.calrono.app.settings.reOrderMyDay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import mobi.calrono.app.ViewIds
import mobi.calrono.app.databinding.FragmentOrderListBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.room.CalronoDBTools
import org.json.JSONObject
import java.util.Collections

class OrderFragment : Fragment() {
    private lateinit var binding: FragmentOrderListBinding
    private lateinit var viewModel: OrderViewModel
    private lateinit var userId: String
    private lateinit var accountId: String
    private lateinit var myDayItems: ArrayList<JSONObject>
    // The shortcut entry is kept out of the reorderable list and put back first on submit.
    private var shortcutItem: JSONObject? = null

    /**
     * Drags may go up, down, start or end, and the swipe flags are 0, so rows can be moved but
     * never swiped away; the helper is built on first use, when onCreateView attaches it.
     */
    private val itemTouchHelper by lazy {
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0
        ) {
            // Each step of a drag swaps the dragged row with the row it passes over. For example,
            // dragging row 0 over row 1 swaps entries 0 and 1 of myDayItems, the list submitOrder
            // posts. Both rows are marked changed as well as moved so their contents are bound
            // again for the new positions.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val adapter = recyclerView.adapter as MyItemRecyclerViewAdapter
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                Collections.swap(myDayItems, from, to)
                adapter.notifyItemMoved(from, to)
                adapter.notifyItemChanged(from)
                adapter.notifyItemChanged(to)
                return true
            }

            // Left empty: with no swipe directions registered, there is nothing to handle here.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                //NoOp
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // While a row is dragged it is dimmed to half opacity and its ViewIds.CURSOR image
                // switches to the unfold icon; the cast expects every holder to come from
                // MyItemRecyclerViewAdapter.
                if(actionState == ItemTouchHelper.ACTION_STATE_DRAG){
                    viewHolder?.itemView?.alpha = 0.5f
                    (viewHolder as MyItemRecyclerViewAdapter.ViewHolder).itemView.findViewById<ImageView>(
                        ViewIds.CURSOR).setImageDrawable(
                            ContextCompat.getDrawable(requireContext(),
                                R.drawable.ic_unfold_more_black_24dp))
                }
            }

            // Runs when a drag ends and only restores full opacity; the cursor icon set during the
            // drag is left as it is.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1F
            }
        }
        )
    }

    companion object {
        /**
         * These keys must match the ones onCreate reads; the user id is stored under
         * "userIdWorker".
         */
        fun newInstance(userId: String, accountId: String): OrderFragment =
            OrderFragment().apply {
                arguments = Bundle().apply {
                    putString("userIdWorker", userId)
                    putString("accountId", accountId)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A key missing from the arguments falls back to an empty string.
        arguments?.let {
            userId = it.getString("userIdWorker", "")
            accountId = it.getString("accountId", "")
        }
        myDayItems = arrayListOf()

        // The database is read during onCreate on the main thread. Only the first value returned
        // for the account is used, and it is parsed as a JSON array of entries.
        val myDayDao = CalronoDBTools.getInstance(context).myDayDao()
        val myDay = myDayDao.getValues(accountId)
        if (myDay != null && myDay.isNotEmpty()) {
            val array = JsonUtils.parseJsonArray(myDay[0])
            if (array != null && array.length() > 0) {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i)

                    // If more than one entry has type "shortcut", the later one replaces the
                    // earlier, and only that one is put back on submit.
                    if(item.optString("type") == "shortcut") {
                        shortcutItem = item
                    } else {
                        myDayItems.add(item)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProvider(this).get(OrderViewModel::class.java)
        binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_order_list, container, false)

        setupToolbar()

        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(context)
            // The adapter is given myDayItems, the same list the drag callback swaps and
            // submitOrder copies.
            adapter = MyItemRecyclerViewAdapter(myDayItems)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        itemTouchHelper.attachToRecyclerView(binding.recyclerView)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupToolbar(){
        binding.toolbar.title = "Order My Day"
        binding.toolbar.inflateMenu(R.menu.done_menu)

        // Menu item 0 is the Done action from done_menu; clicks are taken on the done_tv text view
        // inside its action view, so the listener is set there.
        val view = binding.toolbar.menu.getItem(0)
            .actionView?.findViewById<TextView>(R.id.done_tv)

        view?.setOnClickListener { onDoneClick(this, it) }

        // With no entries to reorder, Done is hidden, so an order without entries is never posted
        // from here.
        if(myDayItems.isEmpty()){
            binding.toolbar.menu.getItem(0).isVisible = false
        }
        binding.toolbar.setNavigationOnClickListener {
            onNavigationClick(this, it)
        }
    }

    private fun submitOrder() {
        val order = ArrayList(myDayItems)
        if (shortcutItem != null) {
            // The shortcut goes in at index 0 of a copy, so the posted order is always shortcut
            // first, then the dragged entries, and the list on screen keeps only the entries.
            order.add(0, shortcutItem!!)
        }
        viewModel.setMyDayOrderListing(order, accountId)
        // Observers left from an earlier submit are removed first, so a retry or a second Done
        // does not react twice to each status.
        viewModel.status.removeObservers(viewLifecycleOwner)

        viewModel.status.observe(
            viewLifecycleOwner) { itState ->
            when (itState) {
                "loading" -> {
                    // While the post runs, Done is hidden and the progress bar shown, so the same
                    // order is not sent again from the toolbar meanwhile.
                    binding.toolbar.menu.getItem(0).isVisible = false
                    binding.progressBar.visibility = View.VISIBLE
                }
                "error" -> {
                    // A connection failure, an IOException in the view model, shows Done again and
                    // an indefinite snackbar whose action submits once more.
                    binding.toolbar.menu.getItem(0).isVisible = true
                    binding.progressBar.visibility = View.GONE
                    Snackbar.make(binding.root, R.string.check_internet_conn, Snackbar.LENGTH_INDEFINITE)
                        .setAction(
                            R.string.retry
                        ) { onRetryClick(this, it) }
                        .show()
                }
                "loaded" -> {
                    // On success the progress bar is left visible, since the screen is left
                    // straight away.
                    binding.toolbar.menu.getItem(0).isVisible = true
                    activity?.onBackPressed()
                }
                "server_error" -> {
                    // A failed reply or any other error only shows a short toast; Done comes back
                    // so the user can try again.
                    binding.toolbar.menu.getItem(0).isVisible = true
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun onNavigationClick(
        orderFragment: OrderFragment,
        view: View
    ) {
        orderFragment.activity?.onBackPressed()
    }

    private fun onRetryClick(
        orderFragment: OrderFragment,
        view: View
    ) {
        // Retry submits again, with the shortcut at the front as on Done.
        orderFragment.submitOrder()
    }

    private fun onDoneClick(
        orderFragment: OrderFragment,
        view: View
    ) {
        orderFragment.submitOrder()
    }

}
