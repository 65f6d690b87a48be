package mobi.calrono.appsv2;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * Hosts SelectSuggestionsFragment for one suggestion field of a profile: the extras ("name",
 * "_id", "values") become its arguments, and it returns the picked "tags" to the caller.
 */
public class SelectSuggestionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_suggestion_activity);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        AppTheme theme = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
        toolbarController = new ToolbarController(toolbar, theme);
        if (savedInstanceState == null) {
            SelectSuggestionsFragment fragment = new SelectSuggestionsFragment();
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            fragment.setAccountInfo(accountDetails);
            getSupportFragmentManager().beginTransaction().replace(R.id.layout, fragment).commit();
        }
    }

    @Override
    public String getAppBarTitle() {
        return getIntent().getStringExtra("name");
    }
}
