package mobi.calrono.appsv2.theme;

import android.content.Context;

import mobi.calrono.appsv2.theme.fonts.FontProvider;

/**
 * A theme as the screens hand it around: colours plus the typeface of its text.
 */
public class LeaveState extends AppTheme {

    /**
     * The colour a screen paints its status bar with.
     */
    public final int colors;
    public final FontProvider typeface;

    public LeaveState(Context context, int themeType) {
        super(context, themeType);
        colors = statusBarColor;
        typeface = typefaceProvider;
    }
}
