package mobi.calrono.app.leavemanagement;

import mobi.calrono.app.network.ApiCall;

import okhttp3.b0;
import okhttp3.z;

import retrofit2.w.a;
import retrofit2.w.o;

/**
 * Leave endpoints. Every path is relative except the manager one, which starts with a slash.
 */
public interface LeaveApi {

  @o("/leave/manager/get-applied-leaves/")
  ApiCall<b0> getManagerAppliedLeaves(@a z leaveRequest);

  @o("leave/compensatory-dates/")
  ApiCall<b0> getCompensatoryDates(@a z leaveRequest);

  @o("leave/landing/")
  ApiCall<b0> getLeaveLanding(@a z leaveRequest);

  @o("leave/balance/")
  ApiCall<b0> getLeaveBalance(@a z leaveRequest);

  @o("leave/reportee/get-applied-leaves/")
  ApiCall<b0> getReporteeAppliedLeaves(@a z leaveRequest);
}
