/*
 * Holds a single public static request code, 101.
 */
package mobi.calrono.app.leavemanagement;

public class LeaveRequestCodes {
  public static int leaveRequestCode = 101;
}
