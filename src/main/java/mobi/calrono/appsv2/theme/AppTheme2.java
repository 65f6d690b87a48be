package mobi.calrono.appsv2.theme;

import android.content.Context;

/**
 * The light theme of the app and report screens.
 */
public class AppTheme2 extends LeaveState {

    /**
     * The colour a screen paints its status bar with.
     */
    public final int leaveApi;

    public AppTheme2(Context context) {
        super(context, TYPE_LIGHT);
        leaveApi = statusBarColor;
    }
}
