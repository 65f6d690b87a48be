/*
 * Search screen with a tabbed pager whose pages depend on the action extra: people, channels and
 * groups by default, but only channels and groups in select mode and the poll modes. Typing is
 * debounced: each change clears pending work on debounceHandler, and 200 ms after the last change
 * the fragment behind the current tab is searched. A page change also clears pending work and runs
 * a tab search after 400 ms. peopleQuery, channelQuery and groupQuery hold the text last searched
 * for each list, so switching tabs repeats a search only when the text has changed. In the poll
 * modes both paths call searchPollResults with voted, not_voted or invited instead.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.StartActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.ChannelListFragment;
import mobi.calrono.app.feedsV2.GroupListFragment;
import mobi.calrono.app.feedsV2.UsersFragment;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.NetworkUtils;

public class GlobalSearchFragmentActivity extends FeedBaseActivity implements Animation.AnimationListener {
    /**
     * Set to this in readIntentExtras.
     */
    GlobalSearchFragmentActivity self;

    EditText searchField;
    ViewPager viewPager;
    ImageView closeButton;
    ProgressBar progressBar;
    ImageView searchIcon;
    TabLayout tabLayout;
    View firstDivider, secondDivider, thirdDivider;

    String itemId, action;
    /**
     * Together with pollAction, these action values switch the screen to poll tabs and poll
     * searches; both are compared with the action extra throughout.
     */
    public String pollResultAction = "pollResult";
    String pollAction = "poll";


    Animation zoomInAnimation;

    String[] tabTitles;

    /**
     * Last text searched for each list. The backtick start value differs from an empty field, so
     * the first selection of each tab searches even when nothing is typed.
     */
    String peopleQuery = "`";
    String channelQuery = "`";
    String groupQuery = "`";

    /**
     * Page index from the latest onPageSelected. tabChangeRunnable reads it when it runs, so only
     * the last page reached within 400 ms is searched.
     */
    int selectedTab = 0;

    /**
     * Shared by typing and tab changes, and each clears all its pending callbacks. A new keystroke
     * therefore drops a queued tab search, and a tab change drops a queued text search.
     */
    Handler debounceHandler = new Handler();
    Handler tabHandler = new Handler();

    /**
     * Pager fragments in page order, filled once by createPagerFragments; searchEntities indexes
     * into it.
     */
    List<Fragment> fragments = new ArrayList<>();


    /**
     * Plays the zoom animation on the tapped view and finishes 200 ms later, before the 500 ms
     * duration set in onCreate has run out.
     */
    private View.OnClickListener createBackClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(zoomInAnimation);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
            }
        };
    }

    /**
     * In select and poll modes the list holds channels then groups, so a size of 2 gives channel
     * index 0 and group index 1. In the default mode a size of 3 gives people 0, channel 1 and
     * group 2. Any other type does nothing.
     */
    public void searchEntities(String type){
        // The pager ends with the channel list, then the group list, after the people list outside
        // select mode; each searches for the field's text.
        if (type.equals("people")) {
            ((UsersFragment) fragments.get(0)).search(searchField.getText().toString());
        } else if (type.equals("channel")) {
            ((ChannelListFragment) fragments.get(fragments.size() - 2)).search(searchField.getText().toString());
        } else if (type.equals("group")) {
            ((GroupListFragment) fragments.get(fragments.size() - 1)).search(searchField.getText().toString());
        }
    }

    /**
     * Appends to the fragments field and returns it, in this order: people (outside select and
     * poll modes), then channels, then groups.
     */
    private List<Fragment> createPagerFragments() {
        Bundle peopleArgs = new Bundle();
        Bundle channelArgs = new Bundle();
        Bundle groupArgs = new Bundle();

        peopleArgs.putString("action", "people");
        peopleArgs.putString("source", "global_search");
        // As in CalronoSearchActivity, the lists take this screen's action; a channel to post in
        // is one the user runs.
        channelArgs.putString("action", action);
        // In select mode the channel list gets type admin; otherwise it gets global_search.
        channelArgs.putString("type", action.equals("select") ? "admin" : "global_search");
        groupArgs.putString("action", action);

        // Leaving out the people list here is what moves channels to page 0 in select and poll
        // modes.
        if (!action.equals("select") && !action.equals(pollAction) && !action.equals(pollResultAction)) {
            fragments.add(UsersFragment.newInstance(peopleArgs));
        }

        ChannelListFragment channelsFragment = new ChannelListFragment();
        channelsFragment.setArguments(channelArgs);
        // Channels and groups are always the last two entries, which searchEntities relies on.
        fragments.add(channelsFragment);

        GroupListFragment groupsFragment = new GroupListFragment();
        groupsFragment.setArguments(groupArgs);
        fragments.add(groupsFragment);

        return fragments;
    }

    public void searchPollResults(String query) {

    }

    /**
     * action must be present, because setupTabTitles, createPagerFragments and both search paths
     * call equals on it.
     */
    private void readIntentExtras() {
        action = getIntent().getStringExtra("action");
        itemId = getIntent().getStringExtra("_id");

        self = this;

    }

    private void bindViews() {
        // toolbar is inherited from FeedBaseActivity and is used by setupToolbar.
        toolbar = findViewById(R.id.profile_toolbar);
        searchField = findViewById(R.id.search);
        viewPager = findViewById(R.id.viewPager);
        searchIcon = findViewById(R.id.ivSearch);
        closeButton = findViewById(R.id.ivClose);
        progressBar = findViewById(R.id.progressBar1);
        tabLayout = findViewById(R.id.tab);

        firstDivider = findViewById(R.id.line1);
        secondDivider = findViewById(R.id.line2);
        thirdDivider = findViewById(R.id.line3);
    }

    private View.OnClickListener createCloseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which hides this button and schedules a
                // search for the empty text.
                searchField.setText("");
            }
        };
    }

    /**
     * The comparison ignores case, so after searching Sales, returning to this tab with sales in
     * the field runs no new search.
     */
    private void onChannelTabSelected() {
        if (!channelQuery.equalsIgnoreCase(searchField.getText().toString())) {
            searchEntities("channel");
        }

        searchField.setHint(R.string.search_channel);
    }

    private void onGroupTabSelected() {
        if (!groupQuery.equalsIgnoreCase(searchField.getText().toString())) {
            searchEntities("group");
        }

        searchField.setHint(R.string.search_group);
    }

    /**
     * getPageTitle indexes these titles by page position, so each array follows that mode's
     * fragment order. Select mode also starts with the channel hint because its first page is
     * channels.
     */
    private void setupTabTitles(){
        if(action.equals("select")){
            tabTitles = new String[]{getString(R.string.channels), getString(R.string.groups)};
            searchField.setHint(R.string.search_channel);
        }else if(action.equals(pollAction)){
            tabTitles = new String[]{getString(R.string.voted), getString(R.string.yet_to_vote), getString(R.string.invited)};
        }else if(action.equals(pollResultAction)){
            tabTitles = new String[]{getString(R.string.voted), getString(R.string.didnt_vote), getString(R.string.invited)};
        }else {
            tabTitles = new String[]{getString(R.string.users), getString(R.string.channels), getString(R.string.groups)};
        }
    }

    private TextWatcher createSearchTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("test", start + "  " + count + "  " + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The close button shows only while the field has text; INVISIBLE keeps its space.
                if (searchField.getText().toString().length() > 0) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.INVISIBLE);
                }

                // Clears every pending callback, including a queued tabChangeRunnable, so only the
                // run posted by the last keystroke survives. Typing a, b and c within 200 ms of
                // each other searches once, for abc.
                debounceHandler.removeCallbacksAndMessages(null);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Page 0 is people by default and channels in select mode. Only this
                            // page checks the network, showing a toast and searching nothing when
                            // offline.
                            if (viewPager.getCurrentItem() == 0) {
                                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                    // peopleQuery is set even in select mode, where page 0 is
                                    // channels.
                                    peopleQuery = searchField.getText().toString();

                                    if (action.equals(pollResultAction) || action.equals(pollAction)) {
                                        searchPollResults("voted");
                                        return;
                                    }

                                    if (!action.equals("select")) {
                                        searchEntities("people");
                                    } else {
                                        searchEntities("channel");
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                                }

                            } else if (viewPager.getCurrentItem() == 1) {
                                // On page 1, select mode shows groups, so the text is stored in
                                // groupQuery; otherwise page 1 is channels.
                                if (action.equals("select")) {
                                    groupQuery = searchField.getText().toString();
                                } else {
                                    channelQuery = searchField.getText().toString();
                                }

                                if (action.equals(pollResultAction) || action.equals(pollAction)) {
                                    searchPollResults("not_voted");
                                    return;
                                }

                                if (!action.equals("select")) {
                                    searchEntities("channel");
                                } else {
                                    searchEntities("group");
                                }

                            } else if (viewPager.getCurrentItem() == 2) {
                                // Page 2 exists only in the default mode, where it holds groups.
                                groupQuery = searchField.getText().toString();
                                if (action.equals(pollResultAction) || action.equals(pollAction)) {
                                    searchPollResults("invited");
                                    return;
                                }

                                searchEntities("group");
                            }
                        } catch (Exception ex) {
                            // Any exception from the search is logged under the tag IOException,
                            // and the run ends.
                            Log.e("IOException", ex.getMessage());
                        }
                    }
                };


                debounceHandler.postDelayed(runnable, 200);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }



    private void onPeopleTabSelected() {
        if (!peopleQuery.equalsIgnoreCase(searchField.getText().toString())) {
            searchEntities("people");
        }

        searchField.setHint(R.string.search_user);
    }

    /**
     * Reads selectedTab and action when it runs, not when it is posted.
     */
    Runnable tabChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!action.equals(pollResultAction) && !action.equals(pollAction)) {
                runSearchForTab(selectedTab);
            } else {
                runPollSearchForTab(selectedTab);
            }
        }
    };

    /**
     * Each case first compares the field with the stored query inside the tab-selected call, then
     * stores the field text, so the comparison sees the previous value. Page meaning depends on
     * mode: in select mode page 0 is channels and page 1 groups; otherwise page 0 is people and
     * page 1 channels.
     */
    private void runSearchForTab(int tab) {
        switch (tab) {
            case 0:
                if (action.equals("select")) {
                    onChannelTabSelected();
                    channelQuery = searchField.getText().toString();
                } else {
                    onPeopleTabSelected();
                    peopleQuery = searchField.getText().toString();

                }
                break;
            case 1:
                if (action.equals("select")) {
                    onGroupTabSelected();
                    groupQuery = searchField.getText().toString();
                } else {
                    onChannelTabSelected();
                    channelQuery = searchField.getText().toString();

                }
                break;
            case 2:
                onGroupTabSelected();
                groupQuery = searchField.getText().toString();

                break;
        }

    }

    /**
     * Maps the page index to a poll list in the same order as the poll tab titles.
     */
    private void runPollSearchForTab(int tab) {
        switch (tab) {
            case 0:
                searchPollResults("voted");
                break;
            case 1:
                searchPollResults("not_voted");
                break;
            case 2:
                searchPollResults("invited");
                break;
        }
    }

    @Override
    public String getPageName() {
        return ApiConfig.PageInfo.name;
    }

    @Override
    protected void setupToolbar(String title, View.OnClickListener listener){
        // Runs the base setup first, then tints this screen's views with themeConfig colors. It
        // needs bindViews to have run, as onCreate ensures just before calling it.
        super.setupToolbar(title, listener);
        closeButton.setColorFilter(themeConfig.accentColor);
        searchIcon.setColorFilter(themeConfig.accentColor);
        searchField.setTextColor(themeConfig.textColor);
        searchField.setHintTextColor(themeConfig.hintColor);
        firstDivider.setBackgroundColor(themeConfig.hintColor);
        secondDivider.setBackgroundColor(themeConfig.hintColor);
        thirdDivider.setBackgroundColor(themeConfig.hintColor);
        progressBar.getIndeterminateDrawable().setColorFilter(themeConfig.accentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When FileUtils reports this for the current activity state, the screen closes before any
        // layout is set.
        if(FileUtils.shouldFinishActivity(getApplicationContext(), getActivityState())){
            finish();
            return;
        }

        if (savedInstanceState != null) {
            // The activity is being re-created; restart from StartActivity.
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
            finish();
        }

        setContentView(R.layout.feed_global_search);


        // Order matters: readIntentExtras sets action, which setupTabTitles and
        // createPagerFragments read, and bindViews must come before setupToolbar, which tints the
        // bound views.
        readIntentExtras();
        bindViews();
        setupToolbar("", createBackClickListener());
        setupTabTitles();
        // A limit of 3 covers every page of the largest layout, so no page is torn down on a
        // swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new GlobalSearchPagerAdapter(getSupportFragmentManager(), createPagerFragments()));


        searchField.addTextChangedListener(createSearchTextWatcher());
        searchField.setCursorVisible(true);

        try {
            // Sets TextView's private cursor drawable field by reflection. Where that field is
            // absent or blocked, the exception is printed and the default cursor stays.
            final Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(searchField, R.drawable.black_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        // 500 ms overrides the duration from the resource. This activity receives the animation
        // callbacks, which do nothing.
        zoomInAnimation.setDuration(500);
        zoomInAnimation.setAnimationListener(this);

        tabLayout.setSelectedTabIndicatorColor(themeConfig.accentColor);
        tabLayout.setTabTextColors(themeConfig.secondaryTextColor, themeConfig.accentColor);
        tabLayout.setBackgroundColor(themeConfig.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                selectedTab = i;
                // A page change cancels any pending text search and schedules the tab search 400
                // ms later, so a quick swipe through several pages searches only the page where it
                // stops.
                debounceHandler.removeCallbacksAndMessages(null);
                debounceHandler.postDelayed(tabChangeRunnable, 400);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        closeButton.setOnClickListener(createCloseClickListener());

    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * FragmentPagerAdapter over the prebuilt list. getItem returns those instances by index, and
     * the count is the list size rather than the number of titles.
     */
    class GlobalSearchPagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments;

        public GlobalSearchPagerAdapter(FragmentManager fm, List<Fragment> items) {
            super(fm);

            fragments = items;
        }

        @Override
        public Fragment getItem(int pos) {

            return fragments.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
