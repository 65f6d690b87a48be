package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * The account's channels (the ones it follows), in a ChannelListFragment under a toolbar with a back arrow,
 * a "New channel" action and a "Search" one.
 */
public class ChannelListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        toolbarController.setTitle(R.string.channels);
        // Set before the toolbar becomes the action bar, so the window title does not replace it.
        setSupportActionBar(toolbar);
        toolbarController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (savedInstanceState == null) {
            ChannelListFragment fragment = new ChannelListFragment();
            Bundle args = new Bundle();
            args.putString("type", "following");
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * "New channel" opens the channel form to create one; "Search" searches the channels followed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem add = menu.add(R.string.new_channel);
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        add.setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, NewChannelActivity.class));
            return true;
        });
        MenuItem search = menu.add(R.string.search);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        search.setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, CalronoSingleSearchActivity.class).putExtra("type", "channels").putExtra("sub_type", "following"));
            return true;
        });
        return true;
    }
}
