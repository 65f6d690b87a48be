package mobi.calrono.appsv2.theme;

import android.content.Context;

/**
 * The light theme of the member directory screens.
 */
public class LeaveStateImpl extends LeaveState {

    /**
     * The colour a screen paints its status bar with.
     */
    public final int theme;

    public LeaveStateImpl(Context context) {
        super(context, TYPE_LIGHT);
        theme = statusBarColor;
    }
}
