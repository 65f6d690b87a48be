package mobi.calrono.app.landing;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.login.LoginVerifiedFragment;
import mobi.calrono.app.login.OtpFragment;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * Sign-in. It starts on PhoneLoginFragment (on LoginVerifiedFragment for an SSO return) and swaps
 * the login steps into its container; the account signed in ends up in accountDetails.
 */
public class CalronoLoginActivity extends BaseActivity {

    public ToolbarController actionBar;
    /**
     * The logo above the login steps; the verified and welcome steps hide it.
     */
    public View logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_login);
        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        actionBar = toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        logoView = findViewById(R.id.login_logo);
        if (savedInstanceState == null) {
            // The SSO return (SSORedirectActivity) starts here with isSSO, token and type: the
            // verified step signs in with them.
            Fragment first = getIntent().getBooleanExtra("isSSO", false) ? new LoginVerifiedFragment() : new PhoneLoginFragment();
            first.setArguments(getIntent().getExtras());
            replaceFragment(first);
        }
    }

    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_container, fragment)
                .commit();
    }

    /**
     * Moves on from the number entry to the code step with the phone, country_code and
     * country_code_no arguments. sharedView travels into the next step as a shared element. Back
     * returns to the number entry.
     */
    public void showOtpFragment(Bundle args, View sharedView) {
        Fragment fragment = new OtpFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (sharedView != null) {
            if (ViewCompat.getTransitionName(sharedView) == null) {
                ViewCompat.setTransitionName(sharedView, "loginSharedView");
            }
            transaction.addSharedElement(sharedView, ViewCompat.getTransitionName(sharedView));
        }
        transaction.replace(R.id.login_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Drops every later step and starts again at the number entry.
     */
    public void returnToLogin() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        logoView.setVisibility(View.VISIBLE);
        replaceFragment(new PhoneLoginFragment());
    }
}
