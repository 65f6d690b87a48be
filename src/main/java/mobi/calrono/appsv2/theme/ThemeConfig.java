package mobi.calrono.appsv2.theme;

import android.app.Activity;
import android.content.Context;

/**
 * The theme of the feed, mail and search screens.
 */
public class ThemeConfig extends AppTheme {

    ThemeConfig(Context context, int themeType) {
        super(context, themeType);
    }

    public static ThemeConfig create(Context context, int themeType) {
        return new ThemeConfig(context, themeType);
    }

    public static ThemeConfig getInstance(Context context, int themeType) {
        return create(context, themeType);
    }

    public static ThemeConfig load(Context context, int themeType) {
        return create(context, themeType);
    }

    /**
     * Paints the activity's status bar in the colour of the theme of the given type.
     */
    public static void apply(Activity activity, int themeType) {
        activity.getWindow().setStatusBarColor(create(activity, themeType).statusBarColor);
    }
}
