/*
 * Builds a tabbed search screen whose pages depend on the intent's "action" extra. "poll" gives
 * three user lists (voted, not voted, invited) for the id in "_id", and "search" gives seven
 * global search pages. Any other value, null included, gives channels and groups. onCreate binds
 * views, loads the theme, reads the extras and then builds the pager, in that order because the
 * pager needs both the theme colors and the action. The search box is created in
 * onCreateOptionsMenu, where each keystroke restarts a 200 ms delay. Selecting a page also
 * re-applies the current query to that page.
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.newfeeds.GlobalSearchAllFragment;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.PollFeedFragment;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.tabs.TabStyler;
import mobi.calrono.appsv2.theme.ThemeConfig;

import org.json.JSONArray;

public class CalronoSearchActivity extends BaseActivity implements ContactsConfig {
    final int defaultTab = 1;
    /**
     * Shared by every builder: each appends its pages here and returns this same list to the
     * adapter. Only one builder may run per instance, or the pages of two modes would stack in one
     * list.
     */
    List<Fragment> fragments = new ArrayList<>();
    ViewPager viewPager;
    protected Toolbar toolBar;
    ImageView closeButton, searchButton;
    ProgressBar progressBar;
    TabLayout tabLayout;
    String[] tabTitles;
    String action, targetId; //"action" and "_id" extras of the intent
    //UI properties
    ThemeConfig styleConfig;
    View line1Divider, line2Divider, line3Divider;
    EditText searchEditText;
    GlobalSearchAllFragment feedFragment; //To interact with the list when search changes
    /**
     * globalSearchFragment is only set in search mode, and the voted, not-voted and invited
     * fragments only in poll mode. The rest stay null, which is why both query paths null-check
     * every fragment before touching it.
     */
    UsersFragment globalSearchFragment, votedFragment, notVotedFragment, invitedFragment;
    ChannelListFragment channelListFragment;
    GroupListFragment groupListFragment;
    EventsFragment eventFragment;
    FeedsFragment postFragment;
    PollFeedFragment pollFragment;
    /**
     * Holds the trimmed text most recently handed to applyQueryForTab. Each page compares it with
     * its own current query to decide whether a reload is needed.
     */
    String lastQuery = null;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch views and LiveData directly.
     */
    Handler debounceHandler = new Handler();
    /**
     * Fires once typing pauses. In "search" mode only the visible page is filtered and the other
     * pages catch up when they are selected. In other modes every existing list gets the text at
     * once.
     */
    Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            if (action != null) {
                if (action.equals("search")) {
                    applyQueryForTab(tabLayout.getSelectedTabPosition());
                } else {
                    applyQueryToFragments();
                }
            } else {
                applyQueryToFragments();
            }
        }
    };

    // Restarts the search delay on every change of the query
    private TextWatcher queryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Dropping the pending run before posting a new one means fast typing of "abc"
            // triggers a single search for "abc", 200 ms after the last key, instead of three
            // searches.
            debounceHandler.removeCallbacksAndMessages(null);
            debounceHandler.postDelayed(debounceRunnable, 200L);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Builds the default mode's two pages, channels then groups, in the same order as the titles
     * set in setupPager. The raw action, possibly null, is passed to both fragments.
     */
    private List<Fragment> buildChannelAndGroupFragments() {
        Bundle channels = new Bundle();
        Bundle groups = new Bundle();
        channelListFragment = new ChannelListFragment();
        //Channels Fragment: type admin when action is select
        channels.putString("action", this.action);
        if (action != null && action.equals("select")) {
            channels.putString("type", "admin");
        }
        channelListFragment.setArguments(channels);
        fragments.add(channelListFragment);
        //Groups Fragment
        groupListFragment = new GroupListFragment();
        groups.putString("action", this.action);
        groupListFragment.setArguments(groups);
        fragments.add(groupListFragment);
        return fragments;
    }

    /**
     * Builds seven pages in the order All, People, Posts, Events, Polls, Channels, Groups. This
     * order must match the titles in setupPager, the indices in tabIndexFor and the cases 0 to 6
     * in applyQueryForTab; reordering one without the others sends queries to the wrong page.
     */
    private List<Fragment> buildGlobalSearchFragments() {
        Bundle users = new Bundle();
        Bundle channels = new Bundle();
        Bundle groups = new Bundle();
        //GlobalSearch: All
        feedFragment = GlobalSearchAllFragment.Companion.newInstance();
        fragments.add(feedFragment);
        //GlobalSearch: Users
        users.putString("type", "global_search");
        users.putString("source", "global_search");
        users.putString("sub_type", "all");
        users.putString("_id", getUserId());
        globalSearchFragment = UsersFragment.newInstance(users);
        globalSearchFragment.setArguments(users);
        fragments.add(globalSearchFragment);
        //GlobalSearch: Posts
        postFragment = new FeedsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("_id", getUserId());
        bundle.putString("type", "global_search_post");
        bundle.putBoolean("newPost", false);
        postFragment.setArguments(bundle);
        fragments.add(postFragment);
        //Events Fragment
        eventFragment = new EventsFragment();
        Bundle eventBundle = new Bundle();
        eventBundle.putString("type", "global_search");
        eventFragment.setArguments(eventBundle);
        fragments.add(eventFragment);
        //Poll Fragment
        pollFragment = new PollFeedFragment();
        Bundle pollBundle = new Bundle();
        pollBundle.putString("type", "global_search_poll");
        pollBundle.putBoolean("newPost", false);
        pollFragment.setArguments(pollBundle);
        fragments.add(pollFragment);
        //ChannelsList Fragment
        channelListFragment = new ChannelListFragment();
        // This builder only runs when action is "search", so the channel list always receives
        // "search" here, alongside the "global_search" type.
        channels.putString("action", action);
        channels.putString("type", "global_search");
        channelListFragment.setArguments(channels);
        fragments.add(channelListFragment);
        //Groups Fragment
        groupListFragment = new GroupListFragment();
        groups.putString("action", action);
        groupListFragment.setArguments(groups);
        fragments.add(groupListFragment);
        return fragments;
    }

    /**
     * Must run before setupPager, because the builders read action and targetId when they fill in
     * fragment arguments.
     */
    private void readIntentExtras() {
        this.action = getIntent().getStringExtra("action");
        this.targetId = getIntent().getStringExtra("_id");
    }

    /**
     * Maps a tab name to its search-mode page index. For example, "poll" gives 4, the Polls page,
     * and any unknown name falls back to 0, the All page. The name must not be null, because a
     * switch on a null String throws NullPointerException.
     */
    private int tabIndexFor(String tab) {
        switch (tab) {
            case "people":
                return 1;
            case "post":
                return 2;
            case "event":
                return 3;
            case "poll":
                return 4;
            case "channel":
                return 5;
            case "group":
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Builds three user lists that share type "poll" and the same targetId and differ only in
     * sub_type. They are added in the order voted, not_voted, invited, which matches the poll-mode
     * titles.
     */
    private List<Fragment> buildPollFragments() {
        Bundle voted = new Bundle();
        Bundle notVoted = new Bundle();
        Bundle invited = new Bundle();
        voted.putString("type", "poll");
        notVoted.putString("type", "poll");
        invited.putString("type", "poll");
        voted.putString("sub_type", "voted");
        notVoted.putString("sub_type", "not_voted");
        invited.putString("sub_type", "invited");
        voted.putString("_id", this.targetId);
        notVoted.putString("_id", this.targetId);
        invited.putString("_id", this.targetId);
        votedFragment = UsersFragment.newInstance(voted);
        fragments.add(votedFragment);
        notVotedFragment = UsersFragment.newInstance(notVoted);
        fragments.add(notVotedFragment);
        invitedFragment = UsersFragment.newInstance(invited);
        fragments.add(invitedFragment);
        return fragments;
    }

    /**
     * Must run after setupPager, since it needs the pager and styleConfig.
     */
    private void attachPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                //Load new data for selected tab
                TabStyler.Companion.highlightSelectedTab(tabLayout, i, styleConfig);
                applyQueryForTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void bindViews() {
        toolBar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.viewPager);

        //toolBar and UI views
        searchButton = findViewById(R.id.ivSearch);
        closeButton = findViewById(R.id.ivClose);
        progressBar = findViewById(R.id.progressBar1);
        tabLayout = findViewById(R.id.tab);
        line1Divider = findViewById(R.id.line1);
        line2Divider = findViewById(R.id.line2);
        line3Divider = findViewById(R.id.line3);
        // Needs toolBar to have been found first. setupTheme also wraps this same toolbar, so
        // bindViews must come before it.
        setSupportActionBar(toolBar);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Chooses titles and pages together from action, so the title array and the fragment list
     * always have the same length, which getPageTitle relies on. styleConfig must already be
     * loaded.
     */
    private void setupPager() {
        if (action != null && action.equals("poll")) {
            tabTitles = new String[]{
                    getString(R.string.voted),
                    getString(R.string.not_voted),
                    getString(R.string.invited)
            };
            viewPager.setAdapter(new FragmentsPagerAdapter(getSupportFragmentManager(), buildPollFragments()));
        } else if (action != null && action.equals("search")) {
            tabTitles = new String[]{
                    getString(R.string.all),
                    getString(R.string.people),
                    getString(R.string.posts),
                    getString(R.string.events),
                    getString(R.string.polls),
                    getString(R.string.channels),
                    getString(R.string.groups),
            };
            viewPager.setAdapter(new FragmentsPagerAdapter(getSupportFragmentManager(), buildGlobalSearchFragments()));
        } else {
            tabTitles = new String[]{
                    getString(R.string.channels),
                    getString(R.string.groups),
            };
            viewPager.setAdapter(new FragmentsPagerAdapter(getSupportFragmentManager(), buildChannelAndGroupFragments()));
        }
        // Keeping as many offscreen pages as there are tabs (7 in search mode) stops the pager
        // from destroying any page, so the fragment references held here keep pointing at live
        // pages.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        tabLayout.setSelectedTabIndicatorColor(styleConfig.accentColor);
        tabLayout.setTabTextColors(styleConfig.tabTextColor, styleConfig.accentColor);
        tabLayout.setBackgroundColor(styleConfig.backgroundColor);
        tabLayout.setTabIndicatorFullWidth(false);
        // setupWithViewPager rebuilds the tabs from the adapter titles. setupTabs then styles them
        // with 0 as the selected index, matching the pager's first page.
        tabLayout.setupWithViewPager(viewPager);
        TabStyler.Companion.setupTabs(tabLayout, getApplicationContext(), tabTitles, 0, styleConfig);
    }

    /**
     * Pushes the untrimmed text to every list that exists, unlike applyQueryForTab, which trims.
     * The user lists need both a data source factory and a data source; their query is set first
     * and the data source is then invalidated, so the paged list reloads with the new text. Lists
     * whose data has not loaded yet are skipped. Groups and channels receive the text through
     * postValue.
     */
    private void applyQueryToFragments() {
        if (globalSearchFragment != null && globalSearchFragment.viewModel.dataSourceFactory != null && globalSearchFragment.viewModel.dataSourceFactory.dataSource != null) {
            globalSearchFragment.searchQuery.setValue(searchEditText.getText().toString());
            globalSearchFragment.viewModel.dataSourceFactory.dataSource.invalidate();
        }
        if (groupListFragment != null && groupListFragment.viewModel.phrase != null) {
            groupListFragment.viewModel.phrase.postValue(searchEditText.getText().toString());
        }
        if (channelListFragment != null && channelListFragment.viewModel.searchQuery != null) {
            channelListFragment.viewModel.searchQuery.postValue(searchEditText.getText().toString());
        }
        if (votedFragment != null && votedFragment.viewModel.dataSourceFactory != null && votedFragment.viewModel.dataSourceFactory.dataSource != null) {
            votedFragment.searchQuery.setValue(searchEditText.getText().toString());
            votedFragment.viewModel.dataSourceFactory.dataSource.invalidate();
        }
        if (notVotedFragment != null && notVotedFragment.viewModel.dataSourceFactory != null && notVotedFragment.viewModel.dataSourceFactory.dataSource != null) {
            notVotedFragment.searchQuery.setValue(searchEditText.getText().toString());
            notVotedFragment.viewModel.dataSourceFactory.dataSource.invalidate();
        }
        if (invitedFragment != null && invitedFragment.viewModel.dataSourceFactory != null && invitedFragment.viewModel.dataSourceFactory.dataSource != null) {
            invitedFragment.searchQuery.setValue(searchEditText.getText().toString());
            invitedFragment.viewModel.dataSourceFactory.dataSource.invalidate();
        }
    }

    /**
     * Trims the text, stores it in lastQuery and updates only page i, and only when the page's
     * current query differs (a null query counts as different). For example, typing " cat " and
     * then swiping to Events sends "cat" once; swiping back later with the same text causes no
     * reload. Cases 0, 5 and 6 go through the fragment's own search method, and case 1 must also
     * invalidate its data source.
     */
    private void applyQueryForTab(int i) {
        lastQuery = searchEditText.getText().toString().trim();
        switch (i) {
            case 1:
                if (globalSearchFragment != null && globalSearchFragment.viewModel.dataSourceFactory != null && globalSearchFragment.viewModel.dataSourceFactory.dataSource != null
                        && (globalSearchFragment.searchQuery.getValue() == null ||
                        !globalSearchFragment.searchQuery.getValue().equals(lastQuery))) {
                    globalSearchFragment.searchQuery.setValue(lastQuery);
                    globalSearchFragment.viewModel.dataSourceFactory.dataSource.invalidate();
                }
                break;
            case 2:
                if (postFragment != null && postFragment.feedsViewModel != null
                        && (postFragment.feedsViewModel.searchQuery.getValue() == null
                        || !postFragment.feedsViewModel.searchQuery.getValue().equals(lastQuery)
                )) {
                    postFragment.feedsViewModel.searchQuery.postValue(lastQuery);
                }
                break;
            case 3:
                if (eventFragment != null && eventFragment.viewModel != null
                        && (eventFragment.viewModel.searchQuery.getValue() == null
                        || !eventFragment.viewModel.searchQuery.getValue().equals(lastQuery)
                )) {
                    eventFragment.viewModel.searchQuery.setValue(lastQuery);
                }
                break;
            case 4:
                if (pollFragment != null && pollFragment.feedsViewModel != null
                        && (pollFragment.feedsViewModel.searchQuery.getValue() == null
                        || !pollFragment.feedsViewModel.searchQuery.getValue().equals(lastQuery)
                )) {
                    pollFragment.feedsViewModel.searchQuery.postValue(lastQuery);
                }
                break;
            case 5:
                if (channelListFragment != null && channelListFragment.viewModel != null
                        && (channelListFragment.viewModel.searchQuery.getValue() == null
                        || !channelListFragment.viewModel.searchQuery.getValue().equals(lastQuery)
                )) {
                    channelListFragment.search(lastQuery);
                }
                break;
            case 0:
                if (feedFragment != null
                        && (feedFragment.viewModel.getQuery().getValue() == null
                        || !feedFragment.viewModel.getQuery().getValue().equals(lastQuery)
                )) {
                    feedFragment.search(lastQuery);
                }
                break;
            case 6:
                if (groupListFragment != null && groupListFragment.viewModel != null
                        && (groupListFragment.viewModel.phrase.getValue() == null
                        || !groupListFragment.viewModel.phrase.getValue().equals(lastQuery)
                )) {
                    groupListFragment.search(lastQuery);
                }
                break;
        }
    }

    /**
     * Also creates toolbarController, which onCreateOptionsMenu uses later. It reads toolBar, so
     * bindViews must run first.
     */
    public void setupTheme() {
        styleConfig = ThemeConfig.getInstance(this.getApplicationContext(), 1);
        toolbarController = new ToolbarController(this.toolBar, styleConfig);
        applyStatusBarColor(styleConfig.statusBarColor);
    }

    /**
     * Animates to the page given by tabIndexFor. If the page changes, the page listener then
     * highlights it and applies the current query to it.
     */
    public void selectTab(String tab) {
        viewPager.setCurrentItem(tabIndexFor(tab), true);
    }

    /**
     * Serves pages from the list the builders returned. Titles come from the activity's tabTitles
     * by the same index, so the two must stay aligned.
     */
    class FragmentsPagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments;

        public FragmentsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // A null list gives an empty pager instead of an exception.
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return tabTitles[i];
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 1 from an activity started with request code 1 is relayed to this
        // screen's caller, carrying the same data, after which this screen closes. Other results
        // fall through with no effect.
        if ((requestCode == 1) && (resultCode == 1)) {
            setResult(1, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_search);
        bindViews();
        setupTheme();
        readIntentExtras();
        setupPager();
        attachPageListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_list, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // The item collapses its search box into the bar; expanding it attaches the box, and the
        // posted click then opens it for typing.
        item.expandActionView();
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.performClick();
                searchView.setIconified(false);
            }
        });
        toolbarController.styleMenuItem(item);

        // This is the text field inside the AppCompat SearchView. If it cannot be found, no
        // watcher is attached and typing never triggers a search.
        searchEditText = searchView.findViewById(R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setHint(getString(R.string.search));
            searchEditText.addTextChangedListener(queryWatcher);
        }
        toolbarController.styleMenuItem(item);
        getToolbarController().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_new_back_ic));
        toolbarController.setTitle(getString(R.string.search));
        getToolbarController().setNavigationOnClickListener(view -> this.onBackClicked(view));
        // Clearing the title's click listener leaves the title as a plain label.
        getTitleView().setOnClickListener(null);
        getToolbarController().styleMenu(menu);
        return true;
    }

    /**
     * The contact settings below are all answered by IntentContactsConfig for this activity.
     */
    @Override
    public boolean isFieldEnabled(String fieldId) {
        return IntentContactsConfig.isFieldEnabled(this, fieldId);
    }

    @Override
    public String getAnalyticsTag() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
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
