package mobi.calrono.app.util;

import android.app.Activity;
import android.content.Context;

import mobi.calrono.app.fair_exports.R;

/**
 * Window animations for activity switches. Each call must follow the startActivity or finish it
 * animates.
 */
public class ActivityTransitions {

    /**
     * Fades the new screen in, e.g. from login to the landing page.
     */
    public static void apply(Activity activity) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Only an activity context has a window transition; any other context is ignored.
     */
    public static void applyTransition(Context context) {
        if (context instanceof Activity) {
            slideToMain((Activity) context);
        }
    }

    public static void slideToMain(Activity activity) {
        activity.overridePendingTransition(R.anim.apply_forward_animation_activity1, R.anim.apply_forward_animation_activity2);
    }

    public static void slideBack(Activity activity) {
        activity.overridePendingTransition(R.anim.apply_activti_going_backanmi3, R.anim.apply_activity_going_backanmi4);
    }
}
