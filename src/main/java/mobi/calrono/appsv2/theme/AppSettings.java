package mobi.calrono.appsv2.theme;

import android.content.Context;

/**
 * The light theme, with the styles a screen gives its header and its page.
 */
public class AppSettings extends AppTheme {

    /**
     * The colour of the toolbar.
     */
    public final int headerStyle;
    /**
     * The colour of the page behind the content.
     */
    public final int pageStyle;

    public AppSettings(Context context) {
        super(context, TYPE_LIGHT);
        headerStyle = toolbarColor;
        pageStyle = backgroundColor;
    }
}
