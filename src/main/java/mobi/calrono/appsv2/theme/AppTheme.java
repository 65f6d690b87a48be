/*
 * Reads the app's colour resources once in the constructor into final fields, so a theme never
 * changes after it is built. The theme type only chooses the header-side values: toolbar, header,
 * background, toolbar text and the colours copied from it, hint, icon, tab text and divider. Form
 * and body colours, the button, tint, cursor and icons are the same for both types. Many fields
 * copy one resource, so screens can read whichever name they use.
 */
package mobi.calrono.appsv2.theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

/**
 * Colours, fonts and icons the screens are painted with. Theme type 1 is the light header: a
 * white bar with dark text and a divider under it. Any other type gives a header in the primary
 * colour with white text.
 */
public class AppTheme {

    public static final int TYPE_LIGHT = 1;

    public final int themeType;

    public final int primaryColor;
    public final int statusBarColor;
    public final int accentColor;
    public final int toolbarColor;
    public final int headerColor;
    public final int backgroundColor;
    public final int toolbarTextColor;
    public final int titleColor;
    public final int menuTextColor;
    public final int textColor;
    public final int inputTextColor;
    public final int hintColor;
    public final int iconColor;
    public final int tabTextColor;
    public final int dividerColor;
    public final int buttonColor;
    public final int tintColor;
    public final int fontOverPrimaryColor;

    public final int primaryTextColor;
    public final int secondaryTextColor;
    public final int counterTextColor;

    public final int labelColor;
    public final int fieldTextColor;
    public final int lineColor;
    public final int iconTint;
    public final int infoColor;
    public final int infoTextColor;
    public final int commentColor;
    public final int sectionBreakColor;
    public final int fieldColor;
    public final int subFieldColor;
    public final int fieldBackground;
    public final int fetchedFieldBackground;
    public final int fetchedBackgroundColor;
    public final int subFetchBackgroundColor;
    public final int editableBackground;
    public final int readOnlyBackground;

    public final int cursorDrawableRes;
    public final int iconResource;
    public final int clearIcon;

    public final FontProvider typefaceProvider;

    public AppTheme(Context context, int themeType) {
        this.themeType = themeType;
        boolean light = themeType == TYPE_LIGHT;

        int primary = ContextCompat.getColor(context, R.color.theme_primary);
        int primaryDark = ContextCompat.getColor(context, R.color.theme_primary_dark);
        int accent = ContextCompat.getColor(context, R.color.theme_accent);
        int onPrimary = ContextCompat.getColor(context, R.color.theme_on_primary);
        int onPrimaryFaded = ContextCompat.getColor(context, R.color.theme_on_primary_faded);
        // The local white is the theme_background resource. It feeds the light toolbar and every
        // field and editable background.
        int white = ContextCompat.getColor(context, R.color.theme_background);
        int fetched = ContextCompat.getColor(context, R.color.theme_fetched_background);
        int text = ContextCompat.getColor(context, R.color.theme_text);
        int textSecondary = ContextCompat.getColor(context, R.color.theme_text_secondary);
        int hint = ContextCompat.getColor(context, R.color.theme_hint);
        int divider = ContextCompat.getColor(context, R.color.theme_divider);

        primaryColor = primary;
        statusBarColor = primaryDark;
        accentColor = accent;
        toolbarColor = light ? white : primary;
        headerColor = toolbarColor;
        // backgroundColor follows the toolbar, so in the primary-header variant the screen
        // background is the primary colour, not theme_background.
        backgroundColor = toolbarColor;
        toolbarTextColor = light ? text : onPrimary;
        titleColor = toolbarTextColor;
        menuTextColor = toolbarTextColor;
        // textColor and inputTextColor follow the toolbar text, so in the primary-header variant
        // they are theme_on_primary. Text on fields uses fieldTextColor, which is theme_text in
        // both variants.
        textColor = toolbarTextColor;
        inputTextColor = toolbarTextColor;
        hintColor = light ? hint : onPrimaryFaded;
        iconColor = light ? textSecondary : onPrimary;
        tabTextColor = light ? textSecondary : onPrimaryFaded;
        // In the primary-header variant the divider is primaryDark, the same colour as the status
        // bar.
        dividerColor = light ? divider : primaryDark;
        buttonColor = primary;
        tintColor = accent;
        fontOverPrimaryColor = onPrimary;

        primaryTextColor = text;
        secondaryTextColor = textSecondary;
        counterTextColor = textSecondary;

        labelColor = textSecondary;
        fieldTextColor = text;
        lineColor = divider;
        iconTint = textSecondary;
        infoColor = textSecondary;
        infoTextColor = textSecondary;
        commentColor = text;
        // The only colour read here rather than in the block above.
        sectionBreakColor = ContextCompat.getColor(context, R.color.theme_section_break);
        fieldColor = white;
        // Sub fields, fetched fields and read-only fields all share theme_fetched_background, so
        // they look alike in both variants.
        subFieldColor = fetched;
        fieldBackground = white;
        fetchedFieldBackground = fetched;
        fetchedBackgroundColor = fetched;
        subFetchBackgroundColor = fetched;
        editableBackground = white;
        readOnlyBackground = fetched;

        // iconResource and clearIcon point at the same drawable in both variants.
        cursorDrawableRes = R.drawable.black_cursor;
        iconResource = R.drawable.close_gray_vector;
        clearIcon = R.drawable.close_gray_vector;

        // getInstance returns the single shared provider, so every theme uses the same typeface
        // objects.
        typefaceProvider = FontProvider.getInstance(context);
    }

    public int getIconColor() {
        return iconColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }
}
