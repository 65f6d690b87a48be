/*
 * Shows a settings screen built in code: a toolbar titled Settings and a one-row list placed
 * inside the fragment container of a generic host layout. Tapping the row hides both views and
 * adds the order fragment on the back stack. A back stack listener shows them again once the stack
 * is empty. The check after the list is added keeps them hidden when the activity is recreated
 * while the fragment is still stacked.
 */
package mobi.calrono.app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.settings.reOrderMyDay.OrderFragment;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * The settings of the account named by "accountDetailsDto". Its one entry opens the My Day order
 * screen, which brings its own toolbar.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        final Toolbar toolbar = findViewById(R.id.tool_bar);
        // The controller applies a light theme to the toolbar; the title and the back click are
        // set through it rather than on the toolbar directly.
        toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        toolbarController.setTitle(R.string.settings);
        setSupportActionBar(toolbar);
        toolbarController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow is visible only while the list is shown, so finishing here leaves
                // settings without any fragment to pop.
                finish();
            }
        });

        // The list is created in code and added to the fragment container, so it sits in the same
        // frame as the fragment added on click.
        final ListView settingsList = new ListView(this);
        settingsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.order_my_day)}));
        // Position is ignored because the adapter holds a single row.
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hiding the views, rather than removing them, lets the back stack listener
                // restore them unchanged.
                toolbar.setVisibility(View.GONE);
                settingsList.setVisibility(View.GONE);
                // Using add rather than replace keeps the list in the container underneath; the
                // back stack entry lets system Back pop the fragment and fire the listener below.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, OrderFragment.Companion.newInstance(getUserId(), getAccountId()))
                        .addToBackStack(null)
                        .commit();
            }
        });
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(settingsList);
        // On recreation, super.onCreate has already restored the fragments and their back stack,
        // so a non-zero count means the order screen is still open.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            toolbar.setVisibility(View.GONE);
            settingsList.setVisibility(View.GONE);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // With one entry stacked, popping it brings the count to zero and shows the
                // settings views again.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    toolbar.setVisibility(View.VISIBLE);
                    settingsList.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
