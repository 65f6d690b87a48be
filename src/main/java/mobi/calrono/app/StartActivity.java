package mobi.calrono.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.CalronoLoginActivity;

/**
 * The launcher. It shows nothing itself: without the notification permission the user is asked
 * for it first (that screen comes back here once it is granted), then a signed-in user goes to the
 * landing page, anyone else to sign-in. Either way it finishes, so Back never returns here.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (!PermissionGrantActivity.isNotificationPermissionGranted(this)) {
            intent = new Intent(this, PermissionGrantActivity.class);
        } else if (isSignedIn()) {
            intent = new Intent(this, CalronoLandingFragmentActivity.class);
            intent.putExtra("calronoLandingPage", true);
        } else {
            intent = new Intent(this, CalronoLoginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Signed in means a current account is stored together with its user details, which login
     * saves under "userDetails_" plus the accountId.
     */
    private boolean isSignedIn() {
        String accountId = PrefsHelper.getString(this, "currentAccountId");
        return !accountId.equals("")
                && PrefsHelper.getJson(this, "userDetails_" + accountId).length() > 0;
    }
}
