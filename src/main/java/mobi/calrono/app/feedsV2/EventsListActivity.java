/*
 * Shows events in two swipeable tabs, upcoming and past, each backed by an EventsFragment, with a
 * floating button that opens the new-event screen. onCreate binds the views and loads the theme.
 * When a network is available it calls the channel DAO's update with the account id and "event".
 * It then builds the pager and links the tabs to it. setupTheme has to run before setupViewPager
 * because the tab colors come from the loaded theme. The back icon, title and close action are set
 * when the options menu is created.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

public class EventsListActivity extends BaseActivity {

    ThemeConfig theme;
    TabLayout tabLayout;
    ViewPager viewPager;
    FloatingActionButton fab;
    String[] tabTitles;
    Toolbar toolbar;

    /**
     * The order matters: index 0 is "upcoming" and index 1 is "past", matching tabTitles.
     * Reordering one list without the other mislabels the tabs.
     */
    private List<Fragment> createFragments() {
        List<Fragment> list = new ArrayList<>();
        list.add(EventsFragment.newInstance("upcoming"));
        list.add(EventsFragment.newInstance("past"));
        return list;
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewpager);
        fab = findViewById(R.id.fab_btn);
        toolbar = findViewById(R.id.tool_bar);
        // The titles follow the fragment order from createFragments, because the adapter's
        // getPageTitle indexes this array by page position.
        tabTitles = new String[]{getString(R.string.upcoming_event), getString(R.string.past_event)};
        // The toolbar becomes the action bar here, before setupTheme wraps the same toolbar in a
        // ToolbarController.
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        initViews();
        // setupTheme must come before setupViewPager, which reads theme colors. With the two calls
        // swapped, theme would still be null when the tabs are colored.
        setupTheme();

        // The DAO update runs only with a network. Offline it is skipped without any message, and
        // the screen still opens.
        if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).channelDao().update(getAccountId(), "event");
        }

        setupViewPager();

        fab.setOnClickListener(v -> openNewEvent(v));

        // restyle the tabs whenever the selected page changes
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // setupViewPager styles the tabs with index 0 as selected, so each page change
                // re-applies the selected styling for the new position.
                TabStyler.updateSelectedTab(
                        tabLayout,
                        position,
                        theme
                );
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void openNewEvent(View v) {
        Intent newEvent = new Intent(this, NewEventActivity.class);
        startActivity(newEvent);
    }

    private void closeScreen(View v) {
        finish();
    }

    private void setupViewPager() {
        // A limit of 2 is at least the page count of 2, so neither fragment is torn down while
        // swiping between the tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new EventsPagerAdapter(getSupportFragmentManager(), createFragments()));
        tabLayout.setSelectedTabIndicatorColor(theme.accentColor);
        tabLayout.setTabTextColors(
                theme.tabTextColor,
                theme.accentColor
        );
        tabLayout.setBackgroundColor(theme.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager builds the tabs from the adapter's page titles, so it must follow
        // setAdapter. styleTabs then restyles those tabs with index 0 selected.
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
     * The ToolbarController is assigned to a field inherited from the base class. It wraps the
     * toolbar found in initViews, so initViews must run first.
     */
    public void setupTheme() {
        theme = ThemeConfig.load(getApplicationContext(), 1);
        toolbarController = new ToolbarController(toolbar, theme);
        applyStatusBarColor(theme.statusBarColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs whenever the menu is created. No items are inflated, and returning true still lets
        // the menu be shown.
        getActionBarHelper().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back));
        getActionBarHelper().setTitle(getString(R.string.events));
        getActionBarHelper().setNavigationClickListener(this::closeScreen);
        return true;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * An inner, non-static class, so getPageTitle can read the activity's tabTitles.
     */
    class EventsPagerAdapter extends FragmentPagerAdapter {

        public List<Fragment> fragments;

        public EventsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of an exception.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // There is no bounds check: position must be below tabTitles.length, which is 2.
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
