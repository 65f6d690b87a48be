package mobi.calrono.app.newfeeds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.theme.ThemeConfig;

/**
 * Base of the feed list fragments: a pull-to-refresh list of feeds with an empty view. The
 * subclass builds the adapter and sets baseActivity once it is attached.
 */
public class BaseFeedFragment extends Fragment {

    public View rootView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public View emptyView;
    public FeedsAdapter adapter;
    public BaseActivity baseActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.feeds_fragment, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyView = rootView.findViewById(R.id.empty_list);
        return rootView;
    }

    /**
     * Colours the refresh spinner in the theme and hides the empty view until the first page
     * has been checked.
     */
    public void setupCommonViews() {
        swipeRefreshLayout.setColorSchemeColors(ThemeConfig.create(requireContext(), 1).accentColor);
        emptyView.setVisibility(View.GONE);
    }
}
