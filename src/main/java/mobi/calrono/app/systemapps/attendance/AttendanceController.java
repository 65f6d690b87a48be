package mobi.calrono.app.systemapps.attendance;

/**
 * The panel behind the attendance settings dialog. The screen hands its own panel to SnoozeDialog.
 */
public abstract class AttendanceController {
}
