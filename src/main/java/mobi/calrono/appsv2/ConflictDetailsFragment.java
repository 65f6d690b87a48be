/*
 * Shows the conflicting actions of one report node as swipeable tabs, one per entry of the node's
 * "comboActions" array. onCreateView runs the setup steps in a fixed order. The host activity is
 * found first because loading the arguments writes the toolbar title. The arguments supply
 * comboActions, and the pager adapter must exist before setupTabs links the TabLayout and fills
 * each tab's custom view. For each action, its "nodes" ids are looked up in the host report and
 * handed to a ConflictNodesFragment as JSON text, while every resolved node is also collected in
 * allNodes.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConflictDetailsFragment extends Fragment{
     JSONObject node;
    AppReportActivity host;
    View rootView;
    TabLayout tabLayout;
    ViewPager viewPager;
    JSONArray comboActions;
    JSONArray allNodes;
    List<ConflictNodesFragment> tabs = new ArrayList<ConflictNodesFragment>();

    /**
     * The node list travels as a JSON string under the "nodes" argument, so the tab fragment has
     * to parse it back itself.
     */
    private ConflictNodesFragment createTabFragment(JSONArray nodes) {
        ConflictNodesFragment fragment = new ConflictNodesFragment();

        Bundle args = new Bundle();
        args.putString("nodes", nodes.toString());
        fragment.setArguments(args);


        return fragment;
    }
    private void findViews(){
        viewPager =  (ViewPager) rootView.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        host = (AppReportActivity)getActivity();
    }
   private void setupViewPager(){
        // Keeping as many offscreen pages as there are actions keeps every tab fragment alive
        // while the user swipes; with three actions, both unseen pages stay attached.
        viewPager.setOffscreenPageLimit(comboActions.length());
        viewPager.setAdapter(new ConflictPagerAdapter(getChildFragmentManager(), buildTabFragments()));
    }
    private void setupTabs(){
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager builds the tabs from the adapter's page count, so getTabAt(i) below
        // finds one tab per action; run before setupViewPager, it would return null.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
        for(int i=0;i<comboActions.length(); i++) {
            TabLayout.Tab aTab = tabLayout.getTabAt(i);
            // Label and count come from the action's "lbl" and "count" fields; a missing field
            // shows as empty text because optString yields an empty string.
            aTab.setCustomView(createTabView(comboActions.optJSONObject(i).optString("lbl"), comboActions.optJSONObject(i).optString("count")));
        }

    }
    private void setupToolbarIcon(){
        host.getToolbar().setNavigationIcon(ContextCompat.getDrawable(host,R.drawable.ic_arrow_back));
    }
    private void setupBackButton(){
        host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.handleBackPress();
            }
        });
    }
private List<ConflictNodesFragment> buildTabFragments(){
    // allNodes is reset here and refilled by resolveNodes, so it holds only the nodes from this
    // build.
    allNodes = new JSONArray();
    for(int i=0;i<comboActions.length(); i++) {
        ConflictNodesFragment fragment = createTabFragment(resolveNodes(comboActions.optJSONObject(i).optJSONArray("nodes")));

        tabs.add(fragment);
    }
    return tabs;
}
    private void loadArguments(){
        Bundle args = getArguments();
        node = JsonUtils.parseJson(args.getString("node"));
        comboActions = node.optJSONArray("comboActions");
        host.getToolbar().setTitle(args.getString("title"));
    }
private JSONArray resolveNodes(JSONArray ids){
    JSONArray nodes = new JSONArray();
    for(int i=0;i<ids.length();i++){
        // Each id is a key into the report's "nodes" object. The stored node is turned into text
        // and parsed again, and that same parsed object goes into both this tab's list and
        // allNodes.
        JSONObject nodeCpy = JsonUtils.parseJson(host.getReport().optJSONObject("nodes").optJSONObject(ids.optString(i)).toString());
        nodes.put(nodeCpy);
        allNodes.put(nodeCpy);
    }
    return nodes;
}
    private View createTabView(String s, String s2) {
        View tabLayout = LayoutInflater.from(getContext()).inflate(R.layout.wf_custom_tab_layout, null);
        TextView tab_label = (TextView) tabLayout.findViewById(R.id.TVLbl);
        TextView tab_Count = (TextView) tabLayout.findViewById(R.id.TVCount);
        tab_label.setText(s);
        tab_Count.setText(s2);
        return tabLayout;
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Once the view has been built, later calls return it at once and skip all the setup
        // below, so tabs and toolbar listeners are not created twice.
        if(rootView!=null) return rootView;

        rootView = inflater.inflate(R.layout.workflow_trail_conflict_details, null, false);
        setHasOptionsMenu(true);



        findViews();
        setupToolbarIcon();
        loadArguments();
        setupViewPager();
        setupTabs();
        setupBackButton();
        return rootView;
    }

    /**
     * Serves the prebuilt tab fragments by index, with the page count equal to the list size.
     */
    class ConflictPagerAdapter extends FragmentStatePagerAdapter {
        public List<ConflictNodesFragment> fragments;
        public ConflictPagerAdapter(FragmentManager fm, List<ConflictNodesFragment> frags) {
            super(fm);
            this.fragments = frags;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }
    }
}
