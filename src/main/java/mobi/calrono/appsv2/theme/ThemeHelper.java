package mobi.calrono.appsv2.theme;

import android.content.Context;

import mobi.calrono.appsv2.theme.fonts.FontProvider;

/**
 * The theme of the leave screens: a header in the primary colour with white text.
 */
public class ThemeHelper extends AppTheme {

    public final FontProvider typefaces;
    public final FontProvider fontHelper;
    public final FontProvider fonts;

    public ThemeHelper(Context context) {
        super(context, 0);
        typefaces = typefaceProvider;
        fontHelper = typefaceProvider;
        fonts = typefaceProvider;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getToolbarColor() {
        return toolbarColor;
    }

    public int getTintColor() {
        return tintColor;
    }
}
