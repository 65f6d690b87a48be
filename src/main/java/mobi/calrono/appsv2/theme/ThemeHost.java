package mobi.calrono.appsv2.theme;

import android.app.Activity;

/**
 * The theme of the attendance screens: the light header, with the primary colour for titles and
 * the secondary text colour for details.
 */
public class ThemeHost extends LeaveState {

    public final int secondaryColor;

    public ThemeHost(Activity activity) {
        super(activity, TYPE_LIGHT);
        secondaryColor = secondaryTextColor;
    }
}
