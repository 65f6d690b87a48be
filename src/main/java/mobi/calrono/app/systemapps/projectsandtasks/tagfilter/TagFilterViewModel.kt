/*
 * Searches projects and tasks by the selected tags and publishes the results through LiveData,
 * each with a status string of loading, loaded or error. A screen sets selectedTags, then calls
 * loadProjects or loadTasks to fetch the first page, and loadProjectsPage or loadTasksPage to
 * append later pages to what is already held. Each request is a multipart form whose bulkData
 * field carries a JSON payload naming the search index, the page number and the filters. Tasks are
 * also limited to projectId when one was given. The four call fields keep the running requests so
 * that new searches and onCleared can cancel them.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsApi
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchProjectsResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchTasksResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.network.ApiCall
import mobi.calrono.app.network.ApiCallback
import mobi.calrono.app.network.ApiClient
import okhttp3.MultipartBody

class TagFilterViewModel(private val application: Application, private val projectId: String?) : AndroidViewModel(application) {
    /**
     * First-page and further-page requests are kept apart so that a new first-page search can
     * cancel both kinds, for tasks or for projects.
     */
    private var tasksCall: ApiCall<SearchTasksResponse>? = null
    private var paginatedTasksCall: ApiCall<SearchTasksResponse>? = null
    private var projectsCall: ApiCall<SearchProjectsResponse>? = null
    private var paginatedProjectsCall: ApiCall<SearchProjectsResponse>? = null
    /**
     * Read by every load method when it builds the tag filter. A null value and an empty list both
     * send an empty tags value.
     */
    val selectedTags: MutableLiveData<List<TagsDetail>> = MutableLiveData()
    val tasks: MutableLiveData<List<Tasks>> = MutableLiveData<List<Tasks>>()
    val tasksStatus: MutableLiveData<String?> = MutableLiveData<String?>()
    val projects: MutableLiveData<List<Projects>> = MutableLiveData()
    val projectsStatus: MutableLiveData<String?> = MutableLiveData<String?>()
    /**
     * Marks projects as failed and shows the message as a short toast, using the application
     * context that this AndroidViewModel holds.
     */
    private fun showProjectsError(status: String) {
        projectsStatus.setValue("error")
        Toast.makeText(application, status, Toast.LENGTH_SHORT).show()
    }

    /**
     * Task counterpart of showProjectsError, writing only tasksStatus.
     */
    private fun showTasksError(status: String) {
        tasksStatus.setValue("error")
        Toast.makeText(application, status, Toast.LENGTH_SHORT).show()
    }

    // Fetches a further page of projects and appends it to the current list
    fun loadProjectsPage(currentPage: Int) {
        projectsStatus.setValue("loading")
        val requestPayload = JsonObject()
        requestPayload.addProperty("index", "projects_tag")
        // The page number is sent as given, while loadProjects always sends 0 for the first page.
        requestPayload.addProperty("pagination_index", currentPage)
        val filters = JsonArray()
        run {
            val tagIds = JsonArray()
            if (selectedTags.getValue() != null) {
                // For selected tags with ids A and B, this yields the filter
                // {"field":"tags","value":["A","B"]}.
                for (tagsDetail in (selectedTags.getValue())!!) {
                    tagIds.add(tagsDetail.id)
                }
            }
            val tagFilter = JsonObject()
            tagFilter.addProperty("field", "tags")
            tagFilter.add("value", tagIds)
            filters.add(tagFilter)
        }

        requestPayload.add("filters", filters)
        Log.d("CHECK8764", requestPayload.toString())
        // The JSON is sent as text in a single form field named bulkData rather than as a JSON
        // request body.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", requestPayload.toString()).build()
        paginatedProjectsCall = ApiClient.getInstance(application).create(ProjectsApi::class.java).searchProjects(requestBody)
        paginatedProjectsCall?.enqueue(object : ApiCallback<SearchProjectsResponse> {
            public override fun onSuccess(responseBody: SearchProjectsResponse) {
                // A response with success false is treated as an error even though the call itself
                // completed.
                if (responseBody.success) {
                    projectsStatus.setValue("loaded")
                    val updatedList = ArrayList<Projects>()
                    // Builds a new list from the current one plus the new page instead of changing
                    // the held list, so observers get a fresh value. This needs projects to
                    // already hold a list from loadProjects.
                    updatedList.addAll((projects.getValue())!!)
                    updatedList.addAll(responseBody.result.matchedResults)
                    projects.setValue(updatedList)
                } else {
                    showProjectsError("Server Error")
                }
            }

            // I/O failures get a fixed Network Error text, while onError shows the message it
            // receives as is.
            public override fun onFailure(ioe: IOException) {
                showProjectsError("Network Error")
            }

            public override fun onThrowable(throwable: Throwable) {}
            public override fun onError(errorMessage: String) {
                showProjectsError(errorMessage)
            }
        })
    }

    fun loadProjects() {
        // Cancels both project requests before starting over, so only the search for the current
        // selection keeps going.
        if (projectsCall != null) {
            projectsCall!!.cancel()
        }
        if (paginatedProjectsCall != null) {
            paginatedProjectsCall!!.cancel()
        }
        projectsStatus.setValue("loading")
        val requestPayload = JsonObject()
        requestPayload.addProperty("index", "projects_tag")
        // Always page 0, because the result replaces projects instead of being appended.
        requestPayload.addProperty("pagination_index", 0)
        val filters = JsonArray()
        run {
            val tagIds = JsonArray()
            if (selectedTags.getValue() != null) {
                for (tagsDetail in (selectedTags.getValue())!!) {
                    tagIds.add(tagsDetail.id)
                }
            }
            val tagFilter = JsonObject()
            tagFilter.addProperty("field", "tags")
            tagFilter.add("value", tagIds)
            filters.add(tagFilter)
        }

        requestPayload.add("filters", filters)
        Log.d("CHECK8764", requestPayload.toString())
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", requestPayload.toString()).build()
        projectsCall = ApiClient.getInstance(application).create(ProjectsApi::class.java).searchProjects(requestBody)
        projectsCall?.enqueue(object : ApiCallback<SearchProjectsResponse> {
            public override fun onSuccess(responseBody: SearchProjectsResponse) {
                if (responseBody.success) {
                    projectsStatus.setValue("loaded")
                    // Replaces the whole list; later pages from loadProjectsPage are appended to
                    // this value.
                    projects.setValue(responseBody.result.matchedResults)
                } else {
                    // Uses the server's error text when present, otherwise a generic message.
                    showProjectsError(responseBody.error ?: "Server Error")
                }
            }

            public override fun onFailure(ioe: IOException) {
                showProjectsError("Network Error")
            }

            public override fun onThrowable(throwable: Throwable) {}
            public override fun onError(errorMessage: String) {
                showProjectsError(errorMessage)
            }
        })
    }

    fun loadTasks() {
        // Same cancellation as loadProjects, for both task requests.
        if (tasksCall != null) {
            tasksCall!!.cancel()
        }
        if (paginatedTasksCall != null) {
            paginatedTasksCall!!.cancel()
        }
        // Status moves to loading before the request so observers can show progress at once.
        tasksStatus.setValue("loading")
        val requestPayload = JsonObject()
        requestPayload.addProperty("index", "tasks_tag")
        requestPayload.addProperty("pagination_index", 0)
        val filters = JsonArray()
        run {
            val tagIds = JsonArray()
            if (selectedTags.getValue() != null) {
                for (tagsDetail in (selectedTags.getValue())!!) {
                    tagIds.add(tagsDetail.id)
                }
            }
            val tagFilter = JsonObject()
            tagFilter.addProperty("field", "tags")
            tagFilter.add("value", tagIds)
            filters.add(tagFilter)
        }

        // Tasks are narrowed to one project only when the ViewModel was built with a projectId,
        // and project searches never add this filter. For tag ids A and B and project P the
        // payload is
        // {"index":"tasks_tag","pagination_index":0,"filters":[{"field":"tags","value":["A","B"]},{"field":"project.id","value":"P"}]}.
        if (projectId != null) {
            val projectIdFilter = JsonObject()
            projectIdFilter.addProperty("field", "project.id")
            projectIdFilter.addProperty("value", projectId)
            filters.add(projectIdFilter)
        }

        requestPayload.add("filters", filters)
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", requestPayload.toString()).build()
        // The call is stored before enqueueing so that a later loadTasks or onCleared can cancel
        // it.
        tasksCall = ApiClient.getInstance(application).create(ProjectsApi::class.java).searchTasks(requestBody)
        tasksCall?.enqueue(object : ApiCallback<SearchTasksResponse> {
            public override fun onSuccess(responseBody: SearchTasksResponse) {
                if (responseBody.success) {
                    tasksStatus.setValue("loaded")
                    tasks.setValue(responseBody.result.matchedResults)
                } else {
                    showTasksError(responseBody.error ?: "Server Error")
                }
            }

            public override fun onFailure(ioe: IOException) {
                showTasksError("Network Error")
            }

            public override fun onThrowable(throwable: Throwable) {}
            public override fun onError(errorMessage: String) {
                showTasksError(errorMessage)
            }
        })
    }

    // Fetches a further page of tasks and appends it to the current list
    fun loadTasksPage(index: Int) {
        tasksStatus.setValue("loading")
        val requestPayload = JsonObject()
        requestPayload.addProperty("index", "tasks_tag")
        // Here index is the page number, not the search index name set just above.
        requestPayload.addProperty("pagination_index", index)
        val filters = JsonArray()
        run {
            val tagIds = JsonArray()
            if (selectedTags.getValue() != null) {
                for (tagsDetail in (selectedTags.getValue())!!) {
                    tagIds.add(tagsDetail.id)
                }
            }
            val tagFilter = JsonObject()
            tagFilter.addProperty("field", "tags")
            tagFilter.add("value", tagIds)
            filters.add(tagFilter)
        }

        if (projectId != null) {
            val projectIdFilter = JsonObject()
            projectIdFilter.addProperty("field", "project.id")
            projectIdFilter.addProperty("value", projectId)
            filters.add(projectIdFilter)
        }

        requestPayload.add("filters", filters)
        Log.d("CHECK8764", requestPayload.toString())
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", requestPayload.toString()).build()
        paginatedTasksCall = ApiClient.getInstance(application).create(ProjectsApi::class.java).searchTasks(requestBody)
        paginatedTasksCall?.enqueue(object : ApiCallback<SearchTasksResponse> {
            public override fun onSuccess(responseBody: SearchTasksResponse) {
                if (responseBody.success) {
                    tasksStatus.setValue("loaded")
                    val updatedList = ArrayList<Tasks>()
                    // Same append rule as loadProjectsPage: tasks must already hold a list from
                    // loadTasks.
                    updatedList.addAll((tasks.getValue())!!)
                    updatedList.addAll(responseBody.result.matchedResults)
                    tasks.setValue(updatedList)
                } else {
                    showTasksError(responseBody.error ?: "Server Error")
                }
            }

            public override fun onFailure(ioe: IOException) {
                showTasksError("Network Error")
            }

            public override fun onThrowable(throwable: Throwable) {}
            public override fun onError(errorMessage: String) {
                showTasksError(errorMessage)
            }
        })
    }

    /**
     * Cancels all four requests when the ViewModel is discarded, so none of them keeps running for
     * a screen that is gone.
     */
    protected override fun onCleared() {
        super.onCleared()
        if (tasksCall != null) {
            tasksCall!!.cancel()
        }
        if (paginatedTasksCall != null) {
            paginatedTasksCall!!.cancel()
        }
        if (projectsCall != null) {
            projectsCall!!.cancel()
        }
        if (paginatedProjectsCall != null) {
            paginatedProjectsCall!!.cancel()
        }
    }
}
