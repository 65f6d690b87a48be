package mobi.calrono.app.systemapps.attendance.history;

import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.NetworkReceiver;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * Base of the attendance screens. While a screen is in front its networkReceiver listens for
 * network changes, shows the offline snackbar on the page layout and passes each change to
 * onConnectivityChanged.
 */
public class AttendanceBaseActivity extends BaseActivity {

    public interface ConnectivityCallback {
        void onConnectivityChanged(boolean connected);
    }

    protected AppTheme appTheme;
    protected NetworkReceiver networkReceiver;
    private MenuStyler menuStyler;

    /**
     * Tints the icons of the attendance menus, which sit on a light toolbar.
     */
    public static class MenuStyler {
        private int color;

        MenuStyler(int color) {
            this.color = color;
        }

        public void styleMenu(Menu menu) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
    }

    public MenuStyler getMenuStyler() {
        if (menuStyler == null) {
            menuStyler = new MenuStyler(ContextCompat.getColor(this, R.color.attendance_menu_icon));
        }
        return menuStyler;
    }

    /**
     * Reapplies theme-dependent styling. Screens override it and call it once their views exist.
     */
    public void onRefresh() {
    }

    protected void setupStatusBar() {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.attendance_status_bar));
    }

    protected void onConnectivityChanged(boolean connected) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkReceiver = new NetworkReceiver(this, R.id.attnd_page_layout, this::onConnectivityChanged);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
