package mobi.calrono.app.network;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Report endpoints, relative to ApiConfig.BASE_URL. The form's "bulkData" field holds the request
 * as JSON text.
 */
public interface ReportService {

    @POST("appsv2/reports/status/")
    ApiCall<ResponseBody> updateStatus(@Body MultipartBody body);
}
