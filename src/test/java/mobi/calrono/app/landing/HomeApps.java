package mobi.calrono.app.landing;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import mobi.calrono.app.fair_exports.R;

/**
 * Opens an app of the signed-in account from home as a user does: the Apps tab, a pull to sync the
 * account's apps (the backend stand-in holds them in "apps" and serves the sync with ShellRoutes),
 * and a tap on the app. Returns the Intent the tap started.
 */
public final class HomeApps {

    private HomeApps() {
    }

    public static Intent open(String name) throws Exception {
        CalronoLandingFragmentActivity home = Robolectric.buildActivity(CalronoLandingFragmentActivity.class).setup().get();
        pull(home);
        GridView grid = home.findViewById(R.id.gridView);
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((JSONObject) grid.getAdapter().getItem(i)).optString("appname").equals(name)) at[0] = i;
            }
            return at[0] >= 0;
        });
        grid.getAdapter().getView(at[0], null, grid).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Home's Apps tab, pulled to sync the account with the server (waits until the sync is started, as the spinner shows). */
    public static void pull(CalronoLandingFragmentActivity home) throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.landing_navigation)).setSelectedItemId(R.id.landing_tab_apps);
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }
}
