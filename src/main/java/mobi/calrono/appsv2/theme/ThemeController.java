package mobi.calrono.appsv2.theme;

import android.content.Context;

import mobi.calrono.appsv2.theme.fonts.FontProvider;

/**
 * The light theme of the projects and tasks screens. The secondary colour is the accent, and the
 * selected tab text takes the plain text colour.
 */
public class ThemeController extends AppTheme {

    public final int secondaryColor;
    public final int tabSelectedTextColor;
    public final FontProvider fontProvider;
    public final FontProvider fonts;

    public ThemeController(Context context) {
        super(context, TYPE_LIGHT);
        secondaryColor = accentColor;
        tabSelectedTextColor = textColor;
        fontProvider = typefaceProvider;
        fonts = typefaceProvider;
    }
}
