/*
 * Shows a feed list under a themed toolbar with a back arrow, while watching the device
 * orientation for as long as the activity lives. The orientation listener is enabled in onCreate
 * and disabled in onDestroy. onDestroy also stops and releases the player held by
 * AnalyticsTracker, but only when one exists. The orientation callback acts only on the value 2,
 * where it logs whether the window has focus. The menu callback only configures the toolbar and
 * inflates no items.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.newfeeds.ScreenOrientationListener;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;

import org.json.JSONArray;

public class MyFeedsActivity extends BaseActivity implements ContactsConfig {

    Toolbar toolBar;
    ThemeConfig styleConfig;
    FeedListFragment feedListFragment;
    ScreenOrientationListener orientationListener;

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Must run after toolBar has been found, since both the action bar and toolbarController wrap
     * it.
     */
    public void setupToolbarAndConfig() {
        setSupportActionBar(toolBar);
        styleConfig = ThemeConfig.getInstance(this.getApplicationContext(), 1);
        toolbarController = new ToolbarController(this.toolBar, styleConfig);
        applyStatusBarColor(styleConfig.statusBarColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_feeds);
        toolBar = findViewById(R.id.tool_bar);
        // Hides the divider under the toolbar.
        findViewById(R.id.toolbarDivider).setVisibility(View.GONE);

        // The callback reads feedListFragment, which is assigned a few lines later. A callback
        // that arrives before that sees null and skips the inner check.
        orientationListener = new ScreenOrientationListener(getApplicationContext()) {
            @Override
            public void onOrientationResolved(int orientation) {
                if (orientation == 2) {
                    Log.i("lifecycleState", "onSimpleOrientationChanged: " + hasWindowFocus());
                    if (feedListFragment != null) {
                        if (AnalyticsTracker.playingPosition != -1) {
                            hasWindowFocus();
                        }
                    }
                }
            }
        };
        orientationListener.enable();
        setupToolbarAndConfig();
        feedListFragment = new FeedListFragment();
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        // The "feed" tag lets this fragment be looked up again through the fragment manager.
        fTransaction.replace(R.id.holder, feedListFragment, "feed");
        fTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only sets the back arrow, the title and the back action. Returning true still lets the
        // empty menu be shown.
        getToolbarController().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_new_back_ic));
        getToolbarController().setTitle(getString(R.string.connect));
        getToolbarController().setNavigationOnClickListener(view -> this.onBackClicked(view));
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disabling here stops orientation callbacks, which read this activity's fields, once the
        // activity is gone.
        orientationListener.disable();
        // The player is reached through a shared tracker instance, so it is stopped and then
        // released only when one is actually held.
        if (AnalyticsTracker.getInstance().getPlayer() != null) {
            AnalyticsTracker.getInstance().getPlayer().stop(true);
            AnalyticsTracker.getInstance().releasePlayer();
        }
    }

    @Override
    public String getAnalyticsTag() {
        return null;
    }

    /**
     * The contact settings below are all answered by IntentContactsConfig for this activity.
     */
    @Override
    public boolean isFieldEnabled(String fieldId) {
        return IntentContactsConfig.isFieldEnabled(this, fieldId);
    }

    @Override
    public boolean canEditContacts() {
        return IntentContactsConfig.canEditContacts(this);
    }

    @Override
    public boolean hasContactsAccess() {
        return IntentContactsConfig.hasContactsAccess(this);
    }

    @Override
    public JSONArray getContactFields() {
        return IntentContactsConfig.getContactFields(this);
    }


}
