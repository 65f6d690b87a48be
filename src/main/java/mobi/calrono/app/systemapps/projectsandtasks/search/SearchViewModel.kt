/*
 * Runs searches for top results, projects, tasks and people, and exposes their results and states
 * as LiveData. Callers set the query with setSearchQuery, then call searchTopResults or a
 * per-category search; each request sends the query as JSON inside one multipart form field named
 * bulkData. Each category pairs a result LiveData with a status that moves from "loading" to
 * "loaded" or "error", and errors also show a toast. The load-more methods fetch a later page and
 * append it to the list already loaded, so they rely on a first-page search having succeeded.
 * onCleared cancels all pending calls.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import java.io.IOException
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsApi
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchPeopleResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchProjectsResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchTasksResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.models.TopResultResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew
import mobi.calrono.app.network.ApiCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import okhttp3.MultipartBody

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Application context, which lives at least as long as this ViewModel, so it can be held for
     * toasts and for ApiClient.
     */
    private val appContext: Context = application

    /**
     * Read by every request as search_key; if it was never set, Gson writes search_key as JSON
     * null.
     */
    val searchQuery = MutableLiveData<String>()
    /**
     * Only written by setPageIndex; the loadMore methods take their page from their own parameter
     * instead.
     */
    val pageIndex = MutableLiveData<Int>()

    /**
     * Holds the latest successful top-results response and is left unchanged when a request fails.
     */
    var topResult = MutableLiveData<TopResultResponse>()
    /**
     * Status values used by every category: "loading" when a request starts, "loaded" on success,
     * "error" on failure.
     */
    val topResultStatus = MutableLiveData<String>()
    private var topResultCall: ApiCall<TopResultResponse>? = null

    val projectsResult = MutableLiveData<List<Projects>>()
    val projectsStatus = MutableLiveData<String>()
    /**
     * Each list category holds the first-page call and the load-more call apart, so a new search
     * and onCleared can cancel both.
     */
    private var projectsCall: ApiCall<SearchProjectsResponse>? = null
    private var projectsPageCall: ApiCall<SearchProjectsResponse>? = null

    val tasksResult = MutableLiveData<List<Tasks>>()
    val tasksStatus = MutableLiveData<String>()
    private var tasksCall: ApiCall<SearchTasksResponse>? = null
    private var tasksPageCall: ApiCall<SearchTasksResponse>? = null

    val usersResult = MutableLiveData<List<UserNew>>()
    val peopleStatus = MutableLiveData<String>()
    private var peopleCall: ApiCall<SearchPeopleResponse>? = null
    private var peoplePageCall: ApiCall<SearchPeopleResponse>? = null

    /**
     * Cancels both the first-page and the load-more call of every category, plus the top-results
     * call, so no request is left pending once the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        projectsCall?.cancel()
        projectsPageCall?.cancel()
        tasksCall?.cancel()
        tasksPageCall?.cancel()
        peopleCall?.cancel()
        peoplePageCall?.cancel()
        topResultCall?.cancel()
    }

    /**
     * The four error helpers differ only in which status they mark; the toast uses the application
     * context, so it does not depend on any activity.
     */
    private fun setTopResultError(s: String) {
        topResultStatus.value = "error"
        Toast.makeText(appContext, s, Toast.LENGTH_SHORT).show()
    }

    private fun setProjectsError(s: String) {
        projectsStatus.value = "error"
        Toast.makeText(appContext, s, Toast.LENGTH_SHORT).show()
    }

    private fun setTasksError(s: String) {
        tasksStatus.value = "error"
        Toast.makeText(appContext, s, Toast.LENGTH_SHORT).show()
    }

    private fun setPeopleError(s: String) {
        peopleStatus.value = "error"
        Toast.makeText(appContext, s, Toast.LENGTH_SHORT).show()
    }

    fun setPageIndex(i: Int) {
        pageIndex.value = i
    }

    fun setSearchQuery(qry: String) {
        searchQuery.value = qry
    }

    fun searchTopResults() {
        // Only the latest top-results call stays pending when the query changes quickly.
        topResultCall?.cancel()
        topResultStatus.value = "loading"
        // Example: for the query "abc", the bulkData part is
        // {"search_key":"abc","top_results":true}.
        val json = JsonObject()
        json.addProperty("search_key", searchQuery.value)
        json.addProperty("top_results", true)
        val finalBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString()).build()
        topResultCall = ApiClient.getInstance(appContext).getService(ProjectsApi::class.java)
            .searchTopResults(finalBody)
        topResultCall?.enqueue(object : ApiCallback<TopResultResponse> {
            override fun onError(errorMessage: String) {
                setTopResultError(errorMessage)
            }

            override fun onResponse(response: TopResultResponse) {
                // A response whose success is false reports its error text, or "Server Error" when
                // that is null; status and value are set with .value, which LiveData allows only
                // on the main thread.
                if (response.success) {
                    topResultStatus.value = "loaded"
                    topResult.value = response
                } else
                    setTopResultError(response.error ?: "Server Error")
            }

            override fun onFailure(e: IOException) {
                // An IOException is reported with its message, or "Network Error" when it has
                // none.
                setTopResultError(e.message ?: "Network Error")
            }

            override fun onThrowable(t: Throwable) {
                setTopResultError(t.message ?: "Server Error")
            }

        })
    }

    fun searchProjects() {
        // Both projects calls are cancelled, so neither a first page nor a later page of the old
        // query is left pending.
        projectsCall?.cancel()
        projectsPageCall?.cancel()
        projectsStatus.value = "loading"
        val json = JsonObject()
        json.addProperty("search_key", searchQuery.value)
        json.addProperty("index", "projects")
        // pagination_index 0 asks for the first page; loadMoreProjects sends whatever index it is
        // given.
        json.addProperty("pagination_index", 0)
        val finalBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString()).build()
        projectsCall = ApiClient.getInstance(appContext).getService(ProjectsApi::class.java)
            .searchProjects(finalBody)
        projectsCall?.enqueue(object : ApiCallback<SearchProjectsResponse> {
            override fun onError(errorMessage: String) {
                setProjectsError(errorMessage)
            }

            override fun onResponse(response: SearchProjectsResponse) {
                if (response.success) {
                    projectsStatus.value = "loaded"
                    // Replaces the whole list. A success response must carry result, since !!
                    // throws if it is null.
                    projectsResult.value = response.result!!.matchedResults
                } else
                    setProjectsError(response.error ?: "Server Error")
            }

            override fun onFailure(e: IOException) {
                setProjectsError(e.message ?: "Network Error")
            }

            override fun onThrowable(t: Throwable) {
            }

        })
    }

    /**
     * The pageIndex parameter shadows the pageIndex LiveData, so the index sent is the argument.
     * projectsResult must already hold a list, because the success handler reads it with !! before
     * appending.
     */
    fun loadMoreProjects(pageIndex: Int) {
        projectsStatus.value = "loading"
        val json = JsonObject()
        json.addProperty("search_key", searchQuery.value)
        json.addProperty("index", "projects")
        json.addProperty("pagination_index", pageIndex)
        val finalBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString()).build()
        projectsPageCall = ApiClient.getInstance(appContext).getService(ProjectsApi::class.java)
            .searchProjects(finalBody)
        projectsPageCall?.enqueue(object : ApiCallback<SearchProjectsResponse> {
            override fun onError(errorMessage: String) {
                setProjectsError(errorMessage)
            }

            override fun onResponse(response: SearchProjectsResponse) {
                if (response.success) {
                    projectsStatus.value = "loaded"
                    // A new list is built and assigned, so observers receive a fresh instance; for
                    // example, 10 loaded items plus 10 from this page gives 20 items, in that
                    // order.
                    val proj = ArrayList<Projects>()
                    proj.addAll(projectsResult.value!!)
                    proj.addAll(response.result!!.matchedResults)
                    projectsResult.value = proj
                } else
                    setProjectsError(response.error ?: "Server Error")
            }

            override fun onFailure(e: IOException) {
                setProjectsError(e.message ?: "Network Error")
            }

            override fun onThrowable(t: Throwable) {
            }

        })
    }

    /**
     * Same flow as searchProjects, with index "users"; a new search cancels both the first-page
     * and load-more people calls.
     */
    fun searchPeople() {
        peopleCall?.cancel()
        peoplePageCall?.cancel()
        peopleStatus.value = "loading"
        val json = JsonObject()
        json.addProperty("search_key", searchQuery.value)
        json.addProperty("index", "users")
        json.addProperty("pagination_index", 0)
        val finalBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString()).build()
        peopleCall = ApiClient.getInstance(appContext).getService(ProjectsApi::class.java)
            .searchPeople(finalBody)
        peopleCall?.enqueue(object : ApiCallback<SearchPeopleResponse> {
            override fun onError(errorMessage: String) {
                setPeopleError(errorMessage)
            }

            override fun onResponse(response: SearchPeopleResponse) {
                if (response.success) {
                    peopleStatus.value = "loaded"
                    // Replaces the people list with the first page; a success response without
                    // result throws at !!.
                    usersResult.value = response.result!!.matchedResults
                } else
                    setPeopleError(response.error ?: "Server Error")
            }

            override fun onFailure(e: IOException) {
                setPeopleError(e.message ?: "Network Error")
            }

            override fun onThrowable(t: Throwable) {
            }

        })
    }

    /**
     * Appends a page of users to usersResult, so searchPeople must have loaded a list first, or
     * the !! on usersResult.value throws.
     */
    fun loadMorePeople(pageIndex: Int) {
        peopleStatus.value = "loading"
        val json = JsonObject()
        json.addProperty("search_key", searchQuery.value)
        json.addProperty("index", "users")
        json.addProperty("pagination_index", pageIndex)
        val finalBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString()).build()
        peoplePageCall = ApiClient.getInstance(appContext).getService(ProjectsApi::class.java)
            .searchPeople(finalBody)
        peoplePageCall?.enqueue(object : ApiCallback<SearchPeopleResponse> {
            override fun onError(errorMessage: String) {
                setPeopleError(errorMessage)
            }

            override fun onResponse(response: SearchPeopleResponse) {
                if (response.success) {
                    peopleStatus.value = "loaded"
                    // Old users come first and this page's users follow, in a new list, so
                    // observers see a changed value.
                    val people = ArrayList<UserNew>()
                    people.addAll(usersResult.value!!)
                    people.addAll(response.result!!.matchedResults)
                    usersResult.value = people
                } else
                    setPeopleError(response.error ?: "Server Error")
            }

            override fun onFailure(e: IOException) {
                setPeopleError(e.message ?: "Network Error")
            }

            override fun onThrowable(t: Throwable) {
            }

        })
    }

    /**
     * Same flow as searchProjects, with index "tasks"; both pending tasks calls are cancelled
     * first.
     */
    fun searchTasks() {
        tasksCall?.cancel()
        tasksPageCall?.cancel()
        tasksStatus.value = "loading"
        val json = JsonObject()
        json.addProperty("search_key", searchQuery.value)
        json.addProperty("index", "tasks")
        json.addProperty("pagination_index", 0)
        val finalBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString()).build()
        tasksCall = ApiClient.getInstance(appContext).getService(ProjectsApi::class.java)
            .searchTasks(finalBody)
        tasksCall?.enqueue(object : ApiCallback<SearchTasksResponse> {
            override fun onError(errorMessage: String) {
                setTasksError(errorMessage)
            }

            override fun onResponse(response: SearchTasksResponse) {
                if (response.success) {
                    tasksStatus.value = "loaded"
                    // Replaces the task list with the first page; a success response without
                    // result throws at !!.
                    tasksResult.value = response.result!!.matchedResults
                } else
                    setTasksError(response.error ?: "Server Error")
            }

            override fun onFailure(e: IOException) {
                setTasksError(e.message ?: "Network Error")
            }

            override fun onThrowable(t: Throwable) {
            }

        })
    }

    /**
     * Appends the given page of tasks to tasksResult; a tasks search must have loaded a list
     * first, since the existing list is read with !!.
     */
    fun loadMoreTasks(pageIndex: Int) {
        tasksStatus.value = "loading"
        val json = JsonObject()
        json.addProperty("search_key", searchQuery.value)
        json.addProperty("index", "tasks")
        json.addProperty("pagination_index", pageIndex)
        val finalBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", json.toString()).build()
        tasksPageCall = ApiClient.getInstance(appContext).getService(ProjectsApi::class.java)
            .searchTasks(finalBody)
        tasksPageCall?.enqueue(object : ApiCallback<SearchTasksResponse> {
            override fun onError(errorMessage: String) {
                setTasksError(errorMessage)
            }

            override fun onResponse(response: SearchTasksResponse) {
                if (response.success) {
                    tasksStatus.value = "loaded"
                    // The old tasks are copied ahead of the new page into a fresh list, so
                    // existing rows keep their positions.
                    val tasks = ArrayList<Tasks>()
                    tasks.addAll(tasksResult.value!!)
                    tasks.addAll(response.result!!.matchedResults)
                    tasksResult.value = tasks
                } else
                    setTasksError(response.error ?: "Server Error")
            }

            override fun onFailure(e: IOException) {
                setTasksError(e.message ?: "Network Error")
            }

            override fun onThrowable(t: Throwable) {
            }

        })
    }
}
