/*
 * Shows groups in two tabs: the user's groups and an explore list. Both are GroupListFragment, and
 * the second gets an "explore" flag. onCreate binds views, reads the action and notification
 * extras, loads the theme and builds the pager. The options menu sets the title and back
 * navigation and wires a search field; after a 400 ms pause in typing, the text filters both
 * lists. The floating button opens the new-group screen, and a back press goes to a
 * NewGroupFragment when one is the first fragment.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.json.JSONArray;

public class GroupsListActivity extends BaseActivity implements ContactsConfig {

    ViewPager viewPager;
    TabLayout tabLayout;
    FloatingActionButton fab;
    GroupsPagerAdapter pagerAdapter;
    String[] tabTitles;
    ThemeConfig theme;
    Toolbar toolbar;

    String action;
    boolean fromNotification;

    GroupModel groupModel;

    private EditText searchInput;
    private MenuItem searchMenuItem;

    /**
     * Created in onCreate, before the menu and its watcher exist, so the watcher always finds it.
     */
    private Handler handler;

    // debounces typing before both group lists are filtered
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handler.removeCallbacksAndMessages(null);
            // Only the last change within 400 ms runs the filter. For example, typing "ab" quickly
            // filters once, 400 ms after the "b".
            handler.postDelayed(searchRunnable, 400);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Expects the manager's first two fragments to be the two GroupListFragment pages, and
            // applies the same key to both.
            Fragment fragment1 = getSupportFragmentManager().getFragments().get(0);
            Fragment fragment2 = getSupportFragmentManager().getFragments().get(1);
            String key = searchInput.getText().toString();

            if(fragment1!=null) ((GroupListFragment)fragment1).filter(key);
            if(fragment2!=null) ((GroupListFragment)fragment2).filter(key);
        }
    };

    private void onFabClick(View v) {
        openNewGroup();
    }

    private void closeScreen(View v) {
        finish();
    }

    private void setupViewPager() {
        // With a limit of 2, both pages stay attached, so the search can filter the page that is
        // not showing.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new GroupsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setSelectedTabIndicatorColor(theme.accentColor);
        tabLayout.setTabTextColors(
                theme.tabTextColor,
                theme.accentColor
        );
        tabLayout.setBackgroundColor(theme.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tabs are created from the adapter's titles here, so this must follow setAdapter.
        // styleTabs then marks index 0 as selected.
        tabLayout.setupWithViewPager(viewPager);
        TabStyler.styleTabs(
                tabLayout,
                getApplicationContext(),
                tabTitles,
                0,
                theme
        );
    }

    /**
     * Loads the theme that setupViewPager reads for tab colors, so it must run first.
     */
    public void setupToolbarAndTheme() {
        setSupportActionBar(toolbar);
        theme = ThemeConfig.load(getApplicationContext(), 1);
        toolbarController = new ToolbarController(toolbar, theme);
        applyStatusBarColor(theme.statusBarColor);
    }

    public void openNewGroup() {
        startActivity(new Intent(GroupsListActivity.this, NewGroupActiviy.class));
    }

    @Override
    public void onBackPressed() {
        List<Fragment> items = getSupportFragmentManager().getFragments();
        // Only the first fragment is checked. If it is a NewGroupFragment, that fragment handles
        // the press and the default back action is skipped. An empty list falls back to the
        // default.
        if(items.size()>0){
            if(items.get(0)!=null && items.get(0) instanceof NewGroupFragment)
                ((NewGroupFragment)items.get(0)).handleBackPress();
            else
                super.onBackPressed();
        }else{
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        toolbar = findViewById(R.id.tool_bar);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tab);
        fab = findViewById(R.id.fab_btn);
        tabTitles = new String[]{getString(R.string.myGroups), getString(R.string.explore)};

        action = getIntent().getStringExtra("action");
        fromNotification = getIntent().getBooleanExtra("notification", false);

        handler = new Handler();
        // The theme must load before setupViewPager colors the tabs.
        setupToolbarAndTheme();
        groupModel = new GroupModel();
        fab.setOnClickListener(v -> onFabClick(v));
        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_list, menu);
        getActionBarHelper().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back));
        getActionBarHelper().setTitle(getString(R.string.groups));
        getActionBarHelper().setNavigationClickListener(this::closeScreen);
        // Clearing the title view's click listener makes taps on the title do nothing on this
        // screen.
        getTitleView().setOnClickListener(null);
        searchMenuItem = menu.findItem(R.id.action_search);
        toolbarController.setupMenu(menu);
        // The action view may be null. In that case no search field is wired and the filter never
        // runs.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        if(searchView != null){
            toolbarController.configureSearchItem(searchMenuItem);
            searchInput = searchView.findViewById(R.id.search_src_text);
            if(searchInput!=null){
                searchInput.setHint(getString(R.string.search));
                // The watcher sits on the SearchView's inner text field, found by the id
                // search_src_text, so each keystroke goes through the debounce.
                searchInput.addTextChangedListener(searchWatcher);
            }
            toolbarController.configureSearchItem(searchMenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean isFieldEnabled(String key) {
        return IntentContactsConfig.isFieldEnabled(this, key);
    }

    @Override
    public String getSubtitle() {
        return null;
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

    class GroupsPagerAdapter extends FragmentPagerAdapter {

        public GroupsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the user's groups. Any other position gets the explore flag.
            if(position == 0) return new GroupListFragment();
            else{
                Fragment f = new GroupListFragment();
                Bundle b = new Bundle();
                b.putBoolean("explore", true);
                f.setArguments(b);
                return f;
            }
        }

        @Override
        public int getCount() {
            // The fixed count of 2 matches tabTitles, which getPageTitle indexes by position.
            return 2;
        }
    }
}
