package mobi.calrono.app.systemapps.projectsandtasks;

import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.systemapps.projectsandtasks.models.DuplicateResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchPeopleResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchProjectsResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchTasksResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.TopResultResponse;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Projects and tasks endpoints. Each takes a multipart form with one "bulkData" JSON field. The
 * search calls share one endpoint; the "index" key of the JSON picks what is searched.
 */
public interface ProjectsApi {

    @POST("projects/search/")
    ApiCall<TopResultResponse> searchTopResults(@Body RequestBody body);

    @POST("projects/search/")
    ApiCall<SearchProjectsResponse> searchProjects(@Body RequestBody body);

    @POST("projects/search/")
    ApiCall<SearchTasksResponse> searchTasks(@Body RequestBody body);

    @POST("projects/search/")
    ApiCall<SearchPeopleResponse> searchPeople(@Body RequestBody body);

    @POST("projects/duplicate/")
    ApiCall<DuplicateResponse> duplicateProject(@Body RequestBody body);
}
