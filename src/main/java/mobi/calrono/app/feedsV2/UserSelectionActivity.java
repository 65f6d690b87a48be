package mobi.calrono.app.feedsV2;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;

/**
 * Hosts the owner picker. All intent extras ("_id", "type", "sub_type", "source", "icon_text",
 * "singleSelect", "users_count", "selected_users") become the fragment's arguments; the picker
 * sets this screen's result.
 */
public class UserSelectionActivity extends BaseActivity {

    UserSelectionFragment selectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selection);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbarController = new ToolbarController(toolbar, ThemeConfig.getInstance(getApplicationContext(), 1));
        selectionFragment = new UserSelectionFragment();
        selectionFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.holder, selectionFragment, "user_selection")
                .commit();
    }
}
