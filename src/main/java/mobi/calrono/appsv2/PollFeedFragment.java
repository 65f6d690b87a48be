/*
 * Shows a paged list of polls, or of poll search results when its type is "global_search_poll",
 * backed by a FeedsViewModel. Arguments set the type, the pins (tags) and a sort order.
 * onCreateView builds a FeedsRequest from them, obtains the view model, wires the recycler and
 * observers, then loads if the network is available. The request shared with the view model is
 * later changed in place by tag updates and search queries, each followed by a fresh load.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.paging.PagedList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.feedsV2.FeedsRequest;
import mobi.calrono.app.feedsV2.FeedsViewModel;
import mobi.calrono.app.feedsV2.FeedsViewModelFactory;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.BaseFeedFragment;
import mobi.calrono.app.newfeeds.FeedUrls;
import mobi.calrono.app.newfeeds.FeedsAdapter;

import org.json.JSONArray;

public class PollFeedFragment extends BaseFeedFragment {


    public boolean initialized = false;
    public FeedsViewModel feedsViewModel;
    /**
     * Pins sent with each request; replaced by the "tags" argument or by setTags.
     */
    private JSONArray tags=new JSONArray();
    BaseActivity hostActivity;
    /**
     * Defaults to "poll" unless the "type" argument overrides it; it picks the endpoint in
     * buildFeedRequest and decides whether search queries are observed.
     */
    private String type="poll";
    private FeedsRequest feedRequest;
    /**
     * Sort order for the non-search request; null when the argument is absent.
     */
    private String tagsType;


    /**
     * Reloads for the query, the request's label, with the spinner showing only when the network
     * is available. When offline, a new query leaves the current list untouched.
     */
    private void refreshOnSearch(String query){
        if(NetworkUtils.isNetworkAvailable(getContext())){
            swipeRefreshLayout.setRefreshing(true);
            feedRequest.setLabel(query);
            feedsViewModel.load(null,true);
        }
    }

    /**
     * The adapter receives this fragment and the feed type, and is later fed PagedLists by the
     * feeds observer in observeData.
     */
    private void setupRecycler(){

        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter= new FeedsAdapter(this,type,null);
        recyclerView.setAdapter(adapter);

    }


    /**
     * Each value is overwritten only when its key is present, so the defaults survive a missing
     * bundle or key.
     */
    private void readArguments(){
        Bundle bundle= getArguments();
        if(bundle!=null) {
            if(bundle.containsKey("tagsType"))
            {tagsType=bundle.getString("tagsType");}
            if (bundle.containsKey("tags"))
                tags = JsonUtils.parseArray(bundle.getString("tags"));
            if (bundle.containsKey("type"))
                type = bundle.getString("type");
        }
    }

    /**
     * Search requests go to the shared search URL and are marked inactive; all others hit the
     * polls endpoint, active and sorted by tagsType. Both carry the account id and the current
     * pins, so hostActivity and tags must be set first.
     */
    private FeedsRequest buildFeedRequest(){


        FeedsRequest feedRequest=new FeedsRequest(null,type);
        if(type.equals("global_search_poll")){
            feedRequest.setUrl(FeedUrls.getSearchUrl());
            feedRequest.setActive(false);
        }else{
            feedRequest.setUrl(ApiConfig.baseUrl+"feeds/polls/get/");
            feedRequest.setActive(true);
            feedRequest.setSortOrder(tagsType);
        }

        feedRequest.setAccountId(hostActivity.getAccountId());
        feedRequest.setPins(tags);
        return feedRequest;
    }

    /**
     * Updates the pins and reloads from scratch, clearing the list first so old polls are not
     * shown while loading. It needs onCreateView to have run, since adapter and feedsViewModel are
     * used without a null check.
     */
    public void setTags(JSONArray tags){
        this.tags=tags;
        if(feedRequest!=null)
            feedRequest.setPins(tags);
        adapter.submitList(null);
        feedsViewModel.load(null,true);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater,container,savedInstanceState);
        readArguments();
        hostActivity= (BaseActivity) getActivity();
        feedRequest=buildFeedRequest();
        // The factory is only used when this fragment has no view model yet. An existing one keeps
        // its original request, which this fragment then takes, so its labels and pins reach loads.
        feedsViewModel= ViewModelProviders.of(this,new FeedsViewModelFactory(feedRequest)).get(FeedsViewModel.class);
        feedRequest=feedsViewModel.feedsRequest;

        setupRecycler();
        observeData();

        // Offline at creation, no load is attempted; the empty view and a toast show instead.
        if(!NetworkUtils.isNetworkAvailable(getContext())){
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(),getString(R.string.network_not_available),Toast.LENGTH_LONG).show();
        }else{
            feedsViewModel.load(null,true);
        }

        return rootView;
    }



    public void observeData(){
        super.setupCommonViews();
        // The feeds observer is attached once loadState reports "initialLoading"; each emitted
        // PagedList is shown, the spinner stops, and the empty view follows whether the list has
        // any items.
        feedsViewModel.loadState.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {

                if(s.equals("initialLoading")){
                    feedsViewModel.feeds.observe(PollFeedFragment.this, new Observer<PagedList<Feeds>>() {
                        @Override
                        public void onChanged(PagedList<Feeds> feeds) {
                            adapter.submitList(feeds);
                            swipeRefreshLayout.setRefreshing(false);
                            if(feeds==null || feeds.size()<1){
                                emptyView.setVisibility(View.VISIBLE);
                            }else{
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    });

                }

            }
        });

        // Only the search variant reacts to query changes, bound to the view's lifecycle.
        if(type!=null && type.equals("global_search_poll")){
            feedsViewModel.searchQuery.observe(getViewLifecycleOwner(), this::refreshOnSearch);

        }


        // A manual refresh resets the analytics tracker before reloading; offline it just stops
        // the spinner and shows a toast.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(NetworkUtils.isNetworkAvailable(getContext())){
                    AnalyticsTracker.getInstance().reset();
                    feedsViewModel.load(null,true);
                }else{
                    swipeRefreshLayout.setRefreshing(false);

                    Toast.makeText(getActivity(),getString(R.string.no_network_available),Toast.LENGTH_LONG).show();
                }

            }
        });

    }
}
