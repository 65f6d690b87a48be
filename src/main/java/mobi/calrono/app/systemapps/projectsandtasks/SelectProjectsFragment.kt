/*
 * Shows a dialog listing the user's open, non-deleted projects in one account, newest first,
 * fetched from Firestore in pages of 15. onCreateView starts the first query, and onInitialLoad
 * hands its result to appendProjects. When that first page is full, onInitialLoad stores the last
 * document as a cursor, builds the endless scroll listener and attaches it, in that order. Each
 * later page starts after lastDocument. The host must implement ProjectSelectionListener, and the
 * adapter receives it to report a picked project.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import mobi.calrono.app.databinding.ProjectsSelectListBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects

class SelectProjectsFragment : DialogFragment() {

    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Cursor for startAfter in the next page query. It is set only from a page that held exactly
     * 15 documents.
     */
    private var lastDocument: DocumentSnapshot? = null
    /**
     * Created by setupPagination and then added to the list by attachScrollListener, which fails
     * with a null error if the listener was not built first.
     */
    private var scrollListener: EndlessRecyclerScrollListener? = null
    private lateinit var adapter: ProjectsAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var userId: String
    private lateinit var accountId: String
    private var projectId: String?= null
    private lateinit var binding: ProjectsSelectListBinding
    private val viewCache : MutableMap<Int, View> = mutableMapOf()

    private var listener: ProjectSelectionListener? = null

    interface ProjectSelectionListener  {
        fun onProjectSelected(projects: Projects)
    }

    companion object {
        fun newInstance(userId:String, accountId:String, projectId:String?): SelectProjectsFragment {
            val fragment = SelectProjectsFragment()
            val args = Bundle()
            args.putString("userIdWorker",userId)
            args.putString("accountId",accountId)
            args.putString("projectId",projectId)
            fragment.arguments = args
            return fragment
        }

        /**
         * Runs on the Firestore callback. A failed task, a null result or an empty result adds
         * nothing and leaves paging off.
         */
        private fun onInitialLoad(fragment: SelectProjectsFragment, task : Task<QuerySnapshot>) {
            if (task.isSuccessful) {
                task.result?.let {documentSnapshots ->
                    if (documentSnapshots.size() > 0) {
                        fragment.appendProjects(documentSnapshots)
                        // a full page means more projects may follow
                        if(documentSnapshots.size() == 15){
                            fragment.lastDocument = documentSnapshots.documents.get(documentSnapshots.size() - 1)
                            // The cursor must be set before any onLoadMore runs, because that
                            // query calls startAfter(lastDocument!!).
                            fragment.setupPagination()
                            fragment.attachScrollListener()
                        }

                    }
                }


            }

        }

        private fun onCloseClick(fragment:SelectProjectsFragment, view:View) {
            fragment.dismiss()
        }

    }

    /**
     * onAttach runs before onCreate, so listener is already set when onCreate passes it to the
     * adapter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ProjectSelectionListener ) {
            listener = context
        } else {

            // A host that does not implement ProjectSelectionListener makes attaching fail at
            // once.
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        projectId = arguments?.getString("projectId")
        // userId and accountId are required arguments, and a missing one throws here. projectId
        // may be null and is passed through to the adapter as documentId.
        userId = arguments?.getString("userIdWorker")!!
        accountId = arguments?.getString("accountId")!!
        adapter = ProjectsAdapter(userId.toString(), documentId = projectId,listener, object: ProjectsAdapter.DismissListener {
            override fun onDismiss() {
                dismiss()
            }

        })
        layoutManager =LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_projects_select_list, container, false)

        binding.projectsList.layoutManager = layoutManager
        binding.projectsList.adapter = adapter
        binding.closeButton.setOnClickListener {onCloseClick(this@SelectProjectsFragment, it)}
        // The first page is requested each time the view is created.
        loadProjects()
        return binding.root
    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        val size = Point()
        val d = dialog?.window?.windowManager?.defaultDisplay
        d?.getSize(size)
        // The dialog is sized to 95% of the screen width and 80% of its height. For example, a
        // 1080x1920 display gives 1026x1536.
        dialog?.window?.setLayout((size.x * .95).toInt(), (size.y * .8).toInt())
        dialog?.window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    fun clearViews(){
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Only ADDED changes become Projects. A document that fails to convert is logged and skipped,
     * and the rest of the page is still appended.
     */
    private fun appendProjects(documentSnapshots:QuerySnapshot){
        val changesToCommit = mutableListOf<Projects>()
        for (item in documentSnapshots.documentChanges) {
            when (item.type) {
                DocumentChange.Type.ADDED -> {
                    try {
                        val projects = item.document.toObject(Projects::class.java)
                        changesToCommit.add(projects)
                    }catch (e: Exception){
                        Log.d("HUDDLESPARSING","${e.message} ${e.localizedMessage} ${item.document.data}")
                    }
                }
                DocumentChange.Type.MODIFIED -> {

                }
                DocumentChange.Type.REMOVED-> {

                }
            }
        }
        val size = adapter.projects.size
        adapter.projects.addAll(changesToCommit)
        // Rows go on after the existing ones. For example, 15 rows already shown plus a converted
        // page of 15 notifies the range from 15 with count 15.
        adapter.notifyItemRangeInserted(size, changesToCommit.size)
    }

    private fun loadProjects() {
        val query= firestore.collection("${ProjectsUtils.getAccountPath(accountId)}projects/")
            .whereEqualTo("deleted", false)
            .orderBy("createdDate", Query.Direction.DESCENDING)
            .whereEqualTo("status", "opened")
            .whereArrayContains("users", userId)
            .limit(15L)

        query.get().addOnCompleteListener {
            onInitialLoad(this@SelectProjectsFragment, it)
        }
    }

    private fun setupPagination() {
        scrollListener = object : EndlessRecyclerScrollListener(layoutManager = layoutManager as LinearLayoutManager) {

            override fun onLoadMore(
                currentPage: Int,
                totalItemCount: Int,
                view: RecyclerView
            ) {
                // Handles a later page the same way as the first load. A full page moves the
                // cursor forward, and a shorter non-empty page removes every scroll listener from
                // the list, so no more loads are asked for.
                val onPageLoaded = OnCompleteListener<QuerySnapshot> { task ->
                    if (task.isSuccessful) {
                        task.result?.let {documentSnapshots ->
                            if (documentSnapshots.size() > 0) {
                                appendProjects(documentSnapshots)
                                if(documentSnapshots.size() == 15){
                                    lastDocument = documentSnapshots.documents.get(documentSnapshots.size() - 1)
                                }else{
                                    binding.projectsList.clearOnScrollListeners()
                                }
                            }
                        }


                    }
                }

                // This is the same filter and order as the first query, continued after the last
                // document already received.
                val query= firestore.collection("${ProjectsUtils.getAccountPath(accountId)}projects/")
                    .orderBy("createdDate", Query.Direction.DESCENDING)
                    .whereEqualTo("deleted", false)
                    .whereEqualTo("status", "opened")
                    .whereArrayContains("users", userId)
                    .startAfter(lastDocument!!)
                    .limit(15L)

                query.get().addOnCompleteListener {
                    onPageLoaded.onComplete(it)
                }

            }
        }
    }

    private fun attachScrollListener() {
        binding.projectsList.addOnScrollListener(scrollListener!!)
    }

}
