/*
 * Shows groups as a three-column grid backed by GroupFeedsViewModel. A GroupListFilter built from
 * the arguments and the user id is passed to the view model factory. When the view model reports
 * "initialLoading", the fragment starts observing groupsResult and pushes each paged list into
 * GroupsAdapter, switching the spinner and empty view. Loading, pull-to-refresh, search() and
 * filter() all call requestBulkData with an empty first argument.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;

import androidx.paging.PagedList;

public class GroupListFragment extends Fragment {

    /**
     * Must be set before onCreateView runs; when true the filter gets an empty tags array.
     */
    public boolean withTags = false;

    /** widgets container */
    View rootView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    /** application services & components */
    FragmentActivity activity;
    GroupFeedsViewModel viewModel;
    GroupsAdapter adapter;

    private GroupListFilter filter;
    private Menu menu;

    /** User data */
    String action;

    private boolean searchPending = false;
    private boolean menuReady = false;

    /**
     * Pull-to-refresh handler; offline it stops the spinner itself, since no list update will
     * follow.
     */
    private void reload(){
        if (NetworkUtils.isConnected(getContext())) {
            viewModel.requestBulkData("", true);
        } else {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void showRefreshing(){
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Offline, no request is made: "initialLoading" is posted so the observer attaches to
     * groupsResult, and observeSearch is called.
     */
    private void loadInitial(){
        swipeRefresh.setRefreshing(true);
        if (NetworkUtils.isConnected(getContext())) {
            viewModel.requestBulkData("", true);
        } else {
            viewModel.networkState.postValue("initialLoading");
            viewModel.observeSearch();
        }
    }

    private void readArguments(){
        Bundle args = getArguments();
        if (args != null){
            action = args.getString("action");
            // filter must already exist, so onCreateView creates it before calling this. search is
            // true only when action is "search".
            filter.explore = args.getBoolean("explore");
            filter.search = "search".equals(action);
        }
    }

    private void setupViews(){
        emptyView = rootView.findViewById(R.id.empty);
        recyclerView = rootView.findViewById(R.id.list);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        // With no item animator, rows change without animation when a new paged list is submitted.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new GroupsAdapter((AppCompatActivity) getActivity(), action);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing when offline. The spinner change is posted to the refresh view's message queue
     * instead of being applied directly.
     */
    public void search(final String phrase){
        if (NetworkUtils.isConnected(getContext())){
            swipeRefresh.post(() -> showRefreshing());
            adapter.setSearchKey(phrase);
            viewModel.phrase.postValue(phrase);
            viewModel.requestBulkData("", false);
        }

    }

    /**
     * Uses setValue, so unlike search() it must be called on the main thread; it makes no network
     * check before the request.
     */
    public void filter(final String text){
        viewModel.phrase.setValue(text);
        viewModel.requestBulkData("", true);
    }

    /**
     * Passes the stored menu to the superclass when one is set, and otherwise the menu supplied by
     * the framework.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(this.menu != null) {
            super.onCreateOptionsMenu(this.menu, inflater);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null){
            rootView = inflater.inflate(R.layout.groups_list_fragment, null, false);
            // The filter is created before readArguments, which writes explore and search into it.
            filter = new GroupListFilter();
            readArguments();
            setupViews();
            activity = getActivity();
            filter.setUserId(((BaseActivity) getActivity()).getUserId());
            JSONArray t = new JSONArray();
            // With withTags false, no tags are set on the filter.
            if(withTags)
                filter.setTags(t);
            GroupViewModelFactory factory = new GroupViewModelFactory(filter);
            viewModel = ViewModelProviders.of(this, factory).get(GroupFeedsViewModel.class);
            viewModel.getNetworkState().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String state) {
                    // Only "initialLoading" attaches the groupsResult observer and resets the
                    // phrase to an empty string; other states are ignored.
                    if (state != null && state.equals("initialLoading")) {
                        viewModel.groupsResult.observe(GroupListFragment.this, pagedList -> updateList(pagedList));
                        viewModel.phrase.setValue("");
                    }
                }

                // Also stops the spinner, so every list delivery ends a refresh; an empty or null
                // list shows the empty view.
                private void updateList(PagedList pagedList){
                    adapter.submitList(pagedList);
                    swipeRefresh.setRefreshing(false);

                    if (pagedList != null && pagedList.size()>0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

            });
            loadInitial();
            swipeRefresh.setOnRefreshListener(() -> reload());
        }
        return rootView;
    }
}
