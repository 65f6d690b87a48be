/*
 * Follows the app's launch path from the launcher activity that the package manager resolves,
 * which must be StartActivity, to the screen StartActivity starts, in three cases: notification
 * permission missing, permission granted with no stored account, and permission granted with a
 * signed-in account. follow() starts StartActivity from the launch Intent, expects it to finish,
 * and starts the activity it asked for with that same Intent. print and collect write the visible
 * texts of the screen reached to standard output and assert nothing.
 */
package mobi.calrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.CalronoLoginActivity;

/** Starts the app at its launcher, as the manifest names it, and follows it to the screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Without the permission, the first screen must be PermissionGrantActivity; after the grant,
     * the app must send the user through StartActivity again, which now leads to sign-in because
     * no account is stored.
     */
    @Test
    public void withoutTheNotificationPermissionTheUserGrantsItAndGoesOn() throws Exception {
        Activity screen = follow();
        assertTrue(screen instanceof PermissionGrantActivity);
        screen.findViewById(mobi.calrono.app.fair_exports.R.id.btn_allow_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The allow button must ask for exactly one permission, POST_NOTIFICATIONS.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
        // Granted before the result is delivered, so the StartActivity that follow() starts next
        // sees the permission present and does not return to the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric records the request but does not answer it, so the result is handed to the
        // screen by hand with the request's own code and permissions.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(follow() instanceof CalronoLoginActivity);
    }

    @Test
    public void nobodySignedInLeadsToSignIn() throws Exception {
        // Granting up front skips the permission screen, and with nothing in PrefsHelper the
        // launch ends at sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity screen = follow();
        assertTrue(screen instanceof CalronoLoginActivity);
        print(screen);
    }

    @Test
    public void signedInUserLeadsToHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A current account id and user details under "userDetails_" plus that id count as signed
        // in, which leads to the landing screen.
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "currentAccountId", "acc1");
        PrefsHelper.putJson(RuntimeEnvironment.getApplication(), "userDetails_acc1", new JSONObject().put("_id", "u1"));
        Activity screen = follow();
        assertTrue(screen instanceof CalronoLandingFragmentActivity);
        print(screen);
    }

    /** Launches StartActivity through the launcher intent and starts the activity it hands on to. */
    private Activity follow() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // StartActivity hands on and closes in the same start, so it must already be finishing
        // once setup() returns.
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        // The started Intent is reused as is, so any extras StartActivity put on it reach the next
        // screen; asSubclass throws ClassCastException if the named class is not an Activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    private static void print(Activity screen) {
        StringBuilder out = new StringBuilder(screen.getClass().getSimpleName()).append(" shows:");
        collect(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE ends the walk for its whole subtree,
     * and only TextViews with non-empty text, including subclasses such as Button, are written.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
