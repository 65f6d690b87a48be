/*
 * Hosts one list in the holder view, chosen by the intent's "type" extra: "users", "groups" or
 * "channels". A toolbar search box filters the list. Each keystroke restarts a 400 ms delay, after
 * which applyQuery sends the full text to the users or channels list; the groups list gets no text
 * here. With a null or unknown type no fragment is added and searching does nothing. The fragment
 * is added in onCreate, while the text field only exists once onCreateOptionsMenu has run.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.MenuItemCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;

public class CalronoSingleSearchActivity extends BaseActivity {

    Toolbar toolBar;
    ThemeConfig styleConfig;
    EditText searchEditText;
    UsersFragment usersFragment;
    ChannelListFragment channelsFragment;
    GroupListFragment groupsFragment;

    String searchType, subType; //channels, groups, users
    Handler debounceHandler = new Handler();
    // Restarts the search delay on every change of the query
    private TextWatcher queryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Cancelling the pending run first means only the text present 400 ms after the last
            // keystroke is searched.
            debounceHandler.removeCallbacksAndMessages(null);
            debounceHandler.postDelayed(debounceRunnable, 400L);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            applyQuery();
        }
    };

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Only "users" and "channels" are handled. The users list is updated only once its data source
     * exists, and is invalidated after the query is set so the paged list reloads. Channels take
     * the text through postValue.
     */
    private void applyQuery() {
        if (searchType == null) return;
        if (searchType.equals("users")) {
            if (usersFragment.viewModel.dataSourceFactory != null && usersFragment.viewModel.dataSourceFactory.dataSource != null) {
                usersFragment.searchQuery.setValue(searchEditText.getText().toString());
                usersFragment.viewModel.dataSourceFactory.dataSource.invalidate();
            }
        } else if (searchType.equals("channels")) {
            channelsFragment.viewModel.searchQuery.postValue(searchEditText.getText().toString());
        }
    }

    /**
     * The transaction is opened before the null check, so a null type simply leaves it uncommitted
     * and the holder empty. Each branch replaces whatever the holder showed.
     */
    private void addFragmentForType() {
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        if (searchType == null) return;
        if (searchType.equals("users")) {
            Bundle profile = new Bundle();
            profile.putString("type", "profile");
            profile.putString("sub_type", "all");
            profile.putString("_id", getUserId());
            usersFragment = UsersFragment.newInstance(profile);
            usersFragment.setArguments(profile);
            fTransaction.replace(R.id.holder, usersFragment, "");
            fTransaction.commit();
        } else if (searchType.equals("groups")) {
            Bundle groups = new Bundle();
            groupsFragment = new GroupListFragment();
            groups.putString("action", "search");
            groupsFragment.setArguments(groups);
            fTransaction.replace(R.id.holder, groupsFragment, "");
            fTransaction.commit();
        } else if (searchType.equals("channels")) {
            Bundle channels = new Bundle();
            channelsFragment = new ChannelListFragment();
            // Channels receive the intent's own "action" and use "sub_type" as their type, whereas
            // groups are always opened with action "search".
            channels.putString("action", getIntent().getStringExtra("action"));
            channels.putString("type", subType);
            channelsFragment.setArguments(channels);
            fTransaction.replace(R.id.holder, channelsFragment, "");
            fTransaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_single_search);
        toolBar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);
        searchType = getIntent().getStringExtra("type");
        subType = getIntent().getStringExtra("sub_type");
        styleConfig = ThemeConfig.getInstance(this.getApplicationContext(), 1);
        toolbarController = new ToolbarController(this.toolBar, styleConfig);
        // Hides the action bar title so only the toolbar styling and the search box show.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        applyStatusBarColor(styleConfig.statusBarColor);
        addFragmentForType();
        getToolbarController().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_new_back_ic));
        // The back arrow finishes the activity.
        getToolbarController().setNavigationOnClickListener(view -> this.onBackClicked(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_list, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Expanding the item attaches the search box, and the click posted afterward opens it for
        // typing.
        item.expandActionView();
        searchView.post(() -> {
            searchView.performClick();
            searchView.setIconified(false);
        });
        toolbarController.styleMenuItem(item);
        searchEditText = searchView.findViewById(R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setHint(getString(R.string.search));
            searchEditText.addTextChangedListener(queryWatcher);
        }
        toolbarController.styleMenuItem(item);
        return true;
    }

    @Override
    public String getAnalyticsTag() {
        return null;
    }
}
