package mobi.calrono.app.inventory;

import android.content.Context;

import mobi.calrono.appsv2.theme.AppTheme;

/**
 * The light theme of the inventory screens.
 */
public class InventoryTheme extends AppTheme {

    public InventoryTheme(Context context) {
        super(context, TYPE_LIGHT);
    }

    /**
     * The colour the status bar takes on the inventory screens.
     */
    public int getDefaultColor() {
        return statusBarColor;
    }
}
