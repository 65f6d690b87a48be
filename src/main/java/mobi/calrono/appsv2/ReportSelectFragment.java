/*
 * Shows one ReportCardFragment page per leaf node id in a swipeable pager. The node ids come from
 * the "nodes" argument or, when the "get_report_from_db" flag is set, from a report loaded in the
 * background from the local database. In the database case the report also becomes the activity's
 * current report and is pushed onto its page stack before the leaf nodes are read. The pager
 * adapter is attached only after the node ids are known, because its count reads nodes.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSelectFragment extends Fragment {
    /**
     * Created from the app config in onCreateView.
     */
    StageFinder dataHelper;
    ViewPager pager;
    /**
     * Leaf node ids; page i shows the report card for nodes[i].
     */
    JSONArray nodes;
    View rootView;
    AppReportActivity activity;
    private List<?> items = new ArrayList<>();
    /**
     * Page fragments in node order. The adapter returns these stored instances by position, so
     * their order must match nodes.
     */
    public List<ReportCardFragment> pageFragments = new ArrayList<>();

    /**
     * Creates one card per node id, passing the id as "reportId". It appends to pageFragments, so
     * it must run only once per set of nodes, or the positions would stop matching.
     */
    private void createPageFragments() {

        for (int i = 0; i < nodes.length(); i++) {
            Fragment fragment = new ReportCardFragment();
            Bundle args = new Bundle();
            String nodeId = nodes.optString(i);
            args.putString("reportId", nodeId);
            fragment.setArguments(args);
            pageFragments.add((ReportCardFragment) fragment);
        }
    }

    private void setupPager() {
        // The limit equals the page count, so every card stays created while swiping.
        pager.setOffscreenPageLimit(nodes.length());
        pager.setAdapter(new ReportPagerAdapter());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        activity.getMenuHelper().setTitle(activity.getScreenTitle());
        // Tapping the toolbar opens the report details, and the navigation button goes back
        // through the activity.
        activity.toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showReportDetails(new Bundle());
            }
        });
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.navigateBack();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs once per fragment instance; later calls return the cached view.
        if (rootView == null) {


            rootView = inflater.inflate(R.layout.report_select_fragment, null, false);

            pager = rootView.findViewById(R.id.pager);
            setHasOptionsMenu(true);
            activity = (AppReportActivity) getActivity();
            dataHelper = new StageFinder(activity.getAppConfig());

            // Database mode reads the report id, the temporary id and the offline flag from the
            // arguments and loads the report off the main thread. The pager is set up only in
            // onSuccess, so until then it has no adapter. On error a toast is shown and no pages
            // appear.
            if (getArguments().containsKey("get_report_from_db") && getArguments().getBoolean("get_report_from_db")) {
                Bundle arg = getArguments();
                final String id = arg.getString("_id");
                final String tempReportId = arg.getString("temporary_report_id");
                final boolean isOffline = arg.getBoolean("is_offline_app");

                new CalronoAsyncCall().executeInBackground(new AsyncCallback<JSONObject, Void>() {
                    @Override
                    public JSONObject doInBackground(Void... voids) {
                        return AppDatabase.getInstance(activity.getApplicationContext()).loadReport(isOffline, activity.getAppId(), activity.getAccountId(), id, tempReportId);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        activity.setReport(result);
                        activity.pageStack.add(result);
                        nodes = activity.getAvailableLeafNodes(result);
                        createPageFragments();
                        setupPager();

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(activity, "Unable to load report", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // Argument mode: the node ids arrive as a JSON array string and the pager is set
                // up immediately.
                nodes = JsonUtils.toJsonArray(getArguments().getString("nodes"));


                createPageFragments();

                setupPager();
            }

        }
        return rootView;
    }

    class ReportPagerAdapter extends FragmentStatePagerAdapter {
        public ReportPagerAdapter() {
            // Uses the child fragment manager, so the cards belong to this fragment.
            super(getChildFragmentManager());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return nodes.length();
        }

        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }

    }


}
