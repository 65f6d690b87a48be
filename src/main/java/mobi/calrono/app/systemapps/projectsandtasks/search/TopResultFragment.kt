/*
 * Shows the top search results for people, projects and tasks, driven by a SearchViewModel scoped
 * to the hosting activity. A non-empty query asks the view model to search. topResultStatus
 * switches the loading indicator and the error prompt, and topResult fills three lists with at
 * most two entries each. A "view all" title appears when a category has more than two results, and
 * tapping one sets the view model's pageIndex. searchPromptView, firstSection and fourthSection
 * take turns as the visible state: prompt, no results or failure, and result lists.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.databinding.RecyclerSectionsBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TopResultResponse

class TopResultFragment : Fragment(), View.OnClickListener {
    /**
     * Assigned in onCreateView, so any access before the view is created throws.
     */
    lateinit var binding: RecyclerSectionsBinding
    private lateinit var viewModel: SearchViewModel
    /**
     * Created in onViewCreated, and the ?. calls in onResultsLoaded do nothing while they are
     * still null.
     */
    private var projectsAdapter: ProjectsAdapter? = null
    private var tasksAdapter: TaskResultsAdapter? = null
    private var peopleAdapter: PeopleAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance() = TopResultFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The result container stays hidden until a successful response with matches arrives.
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.top_result_fragment, container, false)
        binding.fourthSection.visibility = View.GONE
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Taking the view model from the activity shares its query and results with everything
        // else that uses the same activity. A fragment without an activity fails here with an
        // exception.
        val vm = activity?.run {
            ViewModelProviders.of(this)[SearchViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        viewModel = vm

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
        // LiveData hands over its current value on observe, so an existing query can start a
        // search right away.
        vm.searchQuery.observe(viewLifecycleOwner) {
            onQueryChanged(it)
        }

        binding.thirdList.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        projectsAdapter = ProjectsAdapter()
        binding.thirdList.adapter = projectsAdapter
        binding.thirdList.addItemDecoration(
            DividerItemDecoration(
                binding.thirdList.getContext(),
                RecyclerView.VERTICAL
            )
        )
        // Each title's click is routed to onClick, which tells the titles apart by view id.
        binding.secondTitle.setOnClickListener(this);

        binding.fifthList.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        tasksAdapter = TaskResultsAdapter()
        binding.fifthList.adapter = tasksAdapter
        binding.fifthList.addItemDecoration(
            DividerItemDecoration(
                binding.fifthList.getContext(),
                RecyclerView.VERTICAL
            )
        )
        binding.fourthTitle.setOnClickListener(this);

        binding.firstList.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        peopleAdapter = PeopleAdapter()
        binding.firstList.adapter = peopleAdapter
        binding.firstList.addItemDecoration(
            DividerItemDecoration(
                binding.firstList.getContext(),
                RecyclerView.VERTICAL
            )
        )
        binding.firstTitle.setOnClickListener(this);

        // These observers are registered after the adapters exist, so the first result delivered
        // can fill the lists.
        vm.topResultStatus.observe(viewLifecycleOwner) {
            onLoadingStateChanged(it)
        }
        vm.topResult.observe(viewLifecycleOwner) {
            onResultsLoaded(it)
        }
    }

    /**
     * A null or empty query sends no request. It shows the prompt and hides both the no-results
     * state and the results.
     */
    private fun onQueryChanged(query: String?) {
        if (query != null && query != "") {
            viewModel.searchTopResults()
        } else {
            binding.searchPromptView.visibility = View.VISIBLE
            binding.firstSection.visibility = View.GONE
            binding.fourthSection.visibility = View.GONE
        }
    }

    /**
     * Only the strings "loading" and "error" have meaning here. Any other value just hides the
     * indicator, and "error" also returns the screen to the prompt.
     */
    private fun onLoadingStateChanged(state: String?) {
        if (state == "loading") {
            binding.loadingIndicator.visibility = View.VISIBLE

        } else {
            binding.loadingIndicator.visibility = View.GONE
        }

        if (state == "error") {
            binding.searchPromptView.visibility = View.VISIBLE
            binding.firstSection.visibility = View.GONE
            binding.fourthSection.visibility = View.GONE
        }
    }

    /**
     * When a successful response has zero matches in all three categories, it shows the no-results
     * state; otherwise it shows the result container and each category with matches. For example,
     * three matched projects show two rows plus the view-all title, while exactly two show two
     * rows with the title hidden.
     */
    private fun onResultsLoaded(topResultResponse: TopResultResponse?) {
        if (topResultResponse != null && topResultResponse.success) {

            if(topResultResponse.result.projects.matchedCount == 0 &&
                topResultResponse.result.tasks.matchedCount == 0 &&
                topResultResponse.result.peoples.matchedCount == 0) {

                binding.firstSection.visibility = View.VISIBLE
                binding.searchPromptView.visibility = View.GONE
                binding.fourthSection.visibility = View.GONE
            }
            else {
                binding.searchPromptView.visibility = View.GONE
                binding.firstSection.visibility = View.GONE
                binding.fourthSection.visibility = View.VISIBLE


                if (topResultResponse.result.projects.matchedCount > 0) {
                    binding.thirdSection.visibility = View.VISIBLE
                    val list = topResultResponse.result.projects.matchedResults
                    projectsAdapter?.replaceProjects(list.take(2))

                    // The view-all decision uses the size of matchedResults, not matchedCount.
                    if (list.size > 2) {
                        binding.secondTitle.visibility = View.VISIBLE
                    } else {
                        binding.secondTitle.visibility = View.GONE
                    }
                }
                else {
                    binding.thirdSection.visibility = View.GONE
                }

                if (topResultResponse.result.tasks.matchedCount > 0) {
                    binding.fifthSection.visibility = View.VISIBLE
                    val list = topResultResponse.result.tasks.matchedResults
                    tasksAdapter?.replaceTasks(list.take(2))

                    if (list.size > 2) {
                        binding.fourthTitle.visibility = View.VISIBLE
                    } else {
                        binding.fourthTitle.visibility = View.GONE
                    }
                }
                else {
                    binding.fifthSection.visibility = View.GONE
                }
            }

            // The people section is set outside the branch above. When all counts are zero, its
            // matchedCount of 0 hides it.
            if (topResultResponse.result.peoples.matchedCount > 0) {
                binding.secondSection.visibility = View.VISIBLE
                val list = topResultResponse.result.peoples.matchedResults
                peopleAdapter?.replaceUsers(list.take(2))

                if (list.size > 2) {
                    binding.firstTitle.visibility = View.VISIBLE
                } else {
                    binding.firstTitle.visibility = View.GONE
                }
            }
            else {
                binding.secondSection.visibility = View.GONE
            }
        }
        else {
            // A null or unsuccessful response shows the no-results state and a server error toast.
            binding.firstSection.visibility = View.VISIBLE
            binding.searchPromptView.visibility = View.GONE
            binding.fourthSection.visibility = View.GONE
            Toast.makeText(context, getText(R.string.server_error_msg), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps each view-all id to a pageIndex of 1, 2 or 3 for projects, tasks and people; any other
     * id changes nothing.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.projectViewAll -> {
                viewModel.pageIndex.value = 1
            }
            R.id.taskViewAll -> {
                viewModel.pageIndex.value = 2
            }
            R.id.peopleViewAll -> {
                viewModel.pageIndex.value = 3
            }
        }
    }
}
