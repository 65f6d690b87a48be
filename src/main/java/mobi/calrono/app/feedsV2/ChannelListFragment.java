/*
 * Hosts the channel grid. It builds the adapter, the request parameters and a
 * ChannelListViewModel, then drives loading through that view model. When the view model reports
 * "initialLoading", the fragment starts observing the paged list and pushes each page into the
 * adapter, toggling the spinner and empty view. Pull-to-refresh, search(), setTags() and
 * stopLoading() let the host activity refetch, filter or halt paging. All of them depend on
 * onCreateView having run first.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;

import androidx.paging.PagedList;

public class ChannelListFragment extends Fragment {

    /** UI elements and views */
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    /** widgets container */
    View rootView;

    /** application entities */
    BaseActivity activity;
    ChannelListAdapter adapter;
    ChannelListViewModel viewModel;
    private GridLayoutManager layoutManager;

    /** user data */
    private ChannelRequestParams requestParams;
    String action;
    String type;

    /**
     * Starts empty and is replaced from the "tags" argument or by setTags(); the same array is
     * copied into the request params and sent as "pins" by the adapter.
     */
    public JSONArray tags = new JSONArray();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views, adapter and view model are built only once; a later call returns the cached
        // rootView so list state survives the fragment's view being recreated.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.channel_list_fragment, null, false);
            // Order matters: findViews must set recyclerView before setupList, and readArguments
            // must set action, type and tags before the adapter and request params read them.
            findViews();
            activity = (BaseActivity) getActivity();
            readArguments();
            setupList();
            requestParams = new ChannelRequestParams();
            requestParams.setType(type);
            requestParams.setUserId(activity.getUserId());
            requestParams.setTags(this.tags);
            ChannelViewModelFactory factory = new ChannelViewModelFactory(requestParams);
            // The factory passes requestParams into the view model; the provider keeps one
            // instance scoped to this fragment.
            viewModel = ViewModelProviders.of(this, factory).get(ChannelListViewModel.class);
            viewModel.getNetworkState().observe(this, state -> onNetworkState(state));
            // The spinner is turned on before fetching; the paged-list observer turns it off when
            // data or an empty page arrives.
            swipeRefresh.setRefreshing(true);
            if (NetworkUtils.isConnected(getContext())) {
                viewModel.fetchChannels(false, true);
            } else {
                // Offline, no request is made: "initialLoading" is posted to loadState and the
                // paged list is reset.
                viewModel.loadState.postValue("initialLoading");
                viewModel.resetPagedList();
            }
            setupRefresh(viewModel);
        }
        return rootView;
    }

    private void readArguments(){
        Bundle args = getArguments();
        if (args != null){
            action = args.getString("action");
            type = args.getString("type");
            if(args.containsKey("tags")){
                tags = JsonUtils.toJsonArray(args.getString("tags"));
            }
        }
    }

    private void findViews(){
        emptyView = rootView.findViewById(R.id.empty);
        recyclerView = rootView.findViewById(R.id.list);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
    }

    /**
     * Only the "initialLoading" state attaches the paged-list observer; other states are ignored
     * here.
     */
    private void onNetworkState(String state){
        if (state != null && state.equals("initialLoading")) {
            viewModel.pagedList.observe(this, new Observer<PagedList<ChannelModel>>() {
                @Override
                public void onChanged(PagedList<ChannelModel> channelModels) {
                    adapter.submitList(channelModels);
                    swipeRefresh.setRefreshing(false);
                    if (channelModels != null && channelModels.size() >0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // initialLoaded is used as a one-shot flag: the first list change after it is
                    // set scrolls back to the top, then it is cleared.
                    if (viewModel.initialLoaded && layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(0, 0);
                        viewModel.initialLoaded = false;
                    }
                }
            });
            // Sets the query to an empty string after the observer is attached.
            viewModel.searchQuery.setValue("");
        }
    }

    /**
     * Pull-to-refresh handler; offline it stops the spinner itself, because no list update will
     * arrive to stop it.
     */
    private void refresh(ChannelListViewModel viewModel){
        if (NetworkUtils.isConnected(getContext())) {
            viewModel.fetchChannels(false, true);
        } else {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void setupList(){
        // Two columns per row.
        layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChannelListAdapter((BaseActivity) getActivity(), action, this);
        recyclerView.setAdapter(adapter);
    }

    private void setupRefresh(ChannelListViewModel viewModel){
        swipeRefresh.setOnRefreshListener(() -> refresh(viewModel));
    }

    /**
     * Online, the phrase goes to the adapter for the details screen and to the view model before a
     * new fetch starts. Offline nothing is fetched; initialLoaded is set so the next list change
     * scrolls to the top.
     */
    public void search(String phrase){
        if (NetworkUtils.isConnected(getContext())) {
            swipeRefresh.setRefreshing(true);
            adapter.setSearchKey(phrase);
            viewModel.searchQuery.postValue(phrase);
            viewModel.fetchChannels(true, false);
        } else {
            viewModel.initialLoaded = true;
        }
    }

    /**
     * Needs the view to exist, since adapter and viewModel are created in onCreateView. requestParams
     * is null-checked, but they are not. Submitting null empties the grid before the refetch.
     */
    public void setTags(final JSONArray tags){
        this.tags = tags;
        if (null != requestParams) requestParams.setTags(tags);
        adapter.submitList(null);
        viewModel.fetchChannels(false, true);
    }

    /**
     * Invalidating the current data source, if one exists, stops its paging.
     */
    public void stopLoading(){
        if (viewModel.sourceLiveData.getValue() != null)
            viewModel.sourceLiveData.getValue().invalidate();
    }
}
