/*
 * A Retrofit interface. Each method POSTs the given request body to a leave endpoint and returns
 * an ApiCall that wraps the raw response body.
 */
package mobi.calrono.app.leavemanagement;

import mobi.calrono.app.network.ApiCall;

import okhttp3.ResponseBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LeaveApi {

  /**
   * The leading slash makes Retrofit resolve this path from the host root rather than relative to
   * the base URL's path.
   */
  @POST("/leave/manager/get-applied-leaves/")
  ApiCall<ResponseBody> getManagerAppliedLeaves(@Body RequestBody leaveRequest);

  @POST("leave/compensatory-dates/")
  ApiCall<ResponseBody> getCompensatoryDates(@Body RequestBody leaveRequest);

  @POST("leave/landing/")
  ApiCall<ResponseBody> getLeaveLanding(@Body RequestBody leaveRequest);

  @POST("leave/balance/")
  ApiCall<ResponseBody> getLeaveBalance(@Body RequestBody leaveRequest);

  @POST("leave/reportee/get-applied-leaves/")
  ApiCall<ResponseBody> getReporteeAppliedLeaves(@Body RequestBody leaveRequest);
}
