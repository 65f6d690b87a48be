package mobi.calrono.app.common;

import android.app.Activity;

/**
 * Holds the activity a form page works in.
 */
public class ActivityHelper {
    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
