package mobi.calrono.app.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Paints an activity's status bar and navigation bar in one colour.
 */
public class ActivityColorHelper {

    public void applyColor(int color, Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
    }
}
