/*
 * Hosts one paged list of events whose type comes from the fragment arguments. On first view
 * creation it reads the arguments, wires the adapter, builds a FeedsRequest and gets an
 * EventFeedsViewModel scoped to this fragment. The paged list is observed only once the view
 * model's network state reports "initialLoading", and from then on each page list is pushed to the
 * adapter by updateList. In "global_search" mode changes to the search query trigger a reload.
 * Tags can be replaced later through updateTags, which clears the list and refetches.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;

public class EventsFragment extends Fragment {
    private RecyclerView eventList;
    EventsAdapter adapter;
    private View emptyView;
    String type;
    EventFeedsViewModel viewModel;
    private SwipeRefreshLayout swipeRefresh;
    BaseActivity activity;
    private FeedsRequest feedRequest;
    View rootView;
    /**
     * Pins sent with the request. The fragment arguments or updateTags can replace the array.
     */
    public JSONArray tags = new JSONArray();

    /**
     * Offline it does nothing. Otherwise it shows the spinner and calls requestFeeds(null, false),
     * while the initial load and pull-to-refresh pass true. The query text itself is not passed
     * along.
     */
    private void onSearchQuery(String query) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            swipeRefresh.setRefreshing(true);
            viewModel.requestFeeds(null, false);
        }
    }

    /**
     * Only "type" is stored; the "tags" key read by readArguments must be added to the bundle by
     * the caller.
     */
    public static EventsFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString("type", type);
        EventsFragment fragment = new EventsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupList() {
        eventList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this fragment so its rows can read viewModel and tags and start the
        // details screen.
        adapter = new EventsAdapter(type, (BaseActivity) getActivity(), this);
        eventList.setAdapter(adapter);
    }

    /**
     * Reads type, tags and activity, so it must run after readArguments and after activity has
     * been set.
     */
    private FeedsRequest createRequest() {
        FeedsRequest feedsRequest = new FeedsRequest(null, "event");
        feedsRequest.setUrl(ApiConfig.baseUrl + "feeds/events/get/");
        feedsRequest.setType(type);
        feedsRequest.setAccountId(activity.getUserId());
        feedsRequest.setPins(tags);
        return feedsRequest;
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getString("type");
            if (arguments.containsKey("tags")) {
                tags = JsonUtils.parseArray(arguments.getString("tags"));
            }
        }
    }

    private void bindViews() {
        eventList = rootView.findViewById(R.id.eventList);
        emptyView = rootView.findViewById(R.id.empty);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
    }

    /**
     * The request holds the old array reference, so it is updated too. Before onCreateView has
     * run, adapter and viewModel are null and only the field changes; createRequest picks it up
     * later.
     */
    public void updateTags(JSONArray tags) {
        this.tags = tags;
        if (feedRequest != null) {
            feedRequest.setPins(tags);
        }
        if (adapter != null && viewModel != null) {
            adapter.submitList(null);
            viewModel.requestFeeds(null, true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and its observers are created only once; later calls return the cached rootView
        // without registering anything again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.events_list_fragment, container, false);
            activity = (BaseActivity) getActivity();
            bindViews();
            readArguments();
            setupList();
            feedRequest = createRequest();
            // The factory hands feedRequest to the view model, which lives as long as this
            // fragment.
            viewModel = ViewModelProviders.of(EventsFragment.this, new EventFeedsViewModelFactory(feedRequest)).get(EventFeedsViewModel.class);
            viewModel.getNetworkState().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    // The paged list is subscribed to only after loading starts. Posting an empty
                    // query afterwards also reaches the searchQuery observer below in global
                    // search mode.
                    if (s.equals("initialLoading")) {
                        viewModel.pagedEvents.observe(EventsFragment.this, feeds -> {
                            updateList(feeds);
                        });
                        viewModel.searchQuery.postValue("");
                    }
                }
            });

            if ("global_search".equals(feedRequest.getType())) {
                viewModel.searchQuery.observe(this, query -> {
                    onSearchQuery(query);
                });
            }

            swipeRefresh.setRefreshing(true);
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                viewModel.requestFeeds(null, true);
            } else {
                // Offline, the state is set by hand so the observer above attaches the paged list,
                // and initPagedList builds it without a network request.
                viewModel.networkState.setValue("initialLoading");
                viewModel.initPagedList();
            }

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        viewModel.requestFeeds(null, true);
                    } else {
                        // Offline refresh stops the spinner at once and shows a toast instead of
                        // loading.
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(getActivity(), getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return rootView;
    }

    /**
     * Called for every emitted list. It stops the spinner and shows the empty view for a null or
     * empty list.
     */
    private void updateList(PagedList feeds) {
        adapter.submitList(feeds);
        swipeRefresh.setRefreshing(false);
        if (feeds != null && feeds.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
