/*
 * Shows one paged feed whose source depends on the fragment arguments: a tagged wall, a global
 * post search or a profile feed. onCreateView reads the arguments, builds the adapter and a
 * FeedsRequest, hands the request to a FeedsViewModel through its factory, starts a load and then
 * wires observers. That order matters, because the adapter and the request both read fields set by
 * readArguments. Later calls such as updateSearchKey and updateTags change the request held in
 * feedRequest and ask the view model to refresh. A post written from the new-post row is sent on a
 * background thread, and the feed reloads afterwards.
 */
package mobi.calrono.app.newfeeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.paging.PagedList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.feedsV2.FeedsViewModelFactory;
import mobi.calrono.app.feedsV2.FeedsViewModel;
import mobi.calrono.app.feedsV2.FeedsRequest;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.NewPostTask;
import mobi.calrono.app.feeds.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsFragment extends BaseFeedFragment {

    public FeedsViewModel feedsViewModel;
    public String tagsType;
    public boolean initialized = false;

    /**
     * Pins sent with wall requests; replaced by the tags argument or by updateTags.
     */
    JSONArray tags = new JSONArray();
    boolean isNewPost = false;
    public String feedType;
    public String searchKey;
    public String feedId;
    /**
     * Built once in onCreateView and null before that, which updateSearchKey and updateTags both
     * check.
     */
    private FeedsRequest feedRequest;
    private String newPostSource;

    /**
     * Reloads with the query as the request's label. Refreshes only when a network is available.
     * Offline, the spinner is left as it is.
     */
    private void refreshOnSearch(String query) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            swipeRefreshLayout.setRefreshing(true);
            feedRequest.setLabel(query);
            feedsViewModel.refresh(null, true);
        }
    }

    /**
     * Resets the analytics tracker on every pull, even offline. Offline, no load will end the
     * spinner the gesture started, so it is stopped here and a toast explains why.
     */
    private void onPullRefresh() {
        AnalyticsTracker.getInstance().reset();
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            feedsViewModel.refresh(null, true);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
        }
    }

    private void setupRecycler() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setItemPrefetchEnabled(true);
        layoutManager.setInitialPrefetchItemCount(10);
        // The adapter reads feedType and feedId, so readArguments must have run before this
        // method.
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedsAdapter(this, feedType, feedId);
        recyclerView.setAdapter(adapter);
    }

    private void observeData() {
        // Runs before the observers below, which use swipeRefreshLayout and emptyView.
        super.setupCommonViews();

        feedsViewModel.loadState.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String state) {
                // The list observer is attached only from an initialLoading state, so no list
                // reaches the adapter until the view model reports that state.
                if (state.equals("initialLoading")) {
                    feedsViewModel.feedsList.observe(getViewLifecycleOwner(), new Observer<PagedList<Feeds>>() {
                        @Override
                        public void onChanged(PagedList<Feeds> feeds) {
                            adapter.submitList(feeds);
                            // Every delivered list stops the spinner and toggles the empty view: a
                            // null or empty list, such as a search with no hits, shows it.
                            swipeRefreshLayout.setRefreshing(false);
                            if (feeds != null && feeds.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });

        if (feedType != null && feedType.equals("global_search_post")) {
            // Only the global search feed follows the view model's search key; each new key
            // reloads through refreshOnSearch.
            feedsViewModel.searchKey.observe(getViewLifecycleOwner(), query -> refreshOnSearch(query));
        }
        swipeRefreshLayout.setOnRefreshListener(() -> onPullRefresh());
    }

    /**
     * Without arguments every field keeps its default: tags stays an empty array, isNewPost stays
     * false and the strings stay null. buildRequest then falls through to the profile URL.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            feedId = args.getString("_id");
            feedType = args.getString("type");
            tagsType = args.getString("tagsType");
            isNewPost = args.getBoolean("newPost", false);
            if (args.containsKey("tags"))
                tags = JsonUtils.parseJsonArray(args.getString("tags"));

            if (args.containsKey("newPostSource"))
                newPostSource = args.getString("newPostSource");

            if (args.containsKey("search_key"))
                searchKey = args.getString("search_key");
        }
    }

    private FeedsRequest buildRequest() {
        FeedsRequest feedRequest = new FeedsRequest(feedId, feedType);
        // The user id, tagsType, isNewPost, newPostSource and searchKey fill the request's slots
        // as they are, null included.
        feedRequest.setExtraKey(baseActivity.getUserId());
        feedRequest.setSortOrder(tagsType);
        feedRequest.setFilterKey("_id");
        feedRequest.setAccountId(baseActivity.getAccountId());
        feedRequest.setActive(isNewPost);
        feedRequest.setSearchTag(newPostSource);
        feedRequest.setLabel(searchKey);

        String url;
        // A non-null tagsType selects the wall URL and adds the pins, even for a global search.
        // Otherwise global_search_post selects the search URL, and any other type, including null,
        // the profile URL. For example, tagsType set with feedType global_search_post still gives
        // the wall URL.
        if (tagsType != null) {
            url = FeedUrls.getWallUrl();
            feedRequest.setPins(tags);
        } else if (feedType != null && feedType.equals("global_search_post")) {
            url = FeedUrls.getSearchUrl();
        } else {
            url = FeedUrls.getProfileUrl();
        }
        feedRequest.setUrl(url);
        return feedRequest;
    }

    /**
     * Reloads only when online, after the request exists, and when the key differs from the
     * current label. A label of shoes with key shoes does nothing, while a null label reloads for
     * any key. Offline, the call is dropped and the label is not updated.
     */
    public void updateSearchKey(String key) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            if (feedRequest != null && (feedRequest.getLabel() == null || !feedRequest.getLabel().equals(key))) {
                swipeRefreshLayout.setRefreshing(true);
                feedRequest.setLabel(key);
                feedsViewModel.refresh("", true);
            }
        }
    }

    /**
     * Unlike search updates, this runs without a network check. The tags are also kept in the
     * field, so a request built later still gets them. Clearing the adapter first removes the old
     * rows before the new load arrives.
     */
    public void updateTags(JSONArray tags) {
        this.tags = tags;
        if (feedRequest != null) {
            feedRequest.setPins(tags);
        }
        adapter.submitList(null);
        feedsViewModel.refresh(null, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (baseActivity.getSupportActionBar() != null) {
            // Event and channel feeds keep the toolbar's current icon; the others get a back
            // arrow. The click handler is set for all of them: it pops the fragment back stack
            // when that has entries and finishes the activity otherwise.
            if (!"event".equals(feedType) && !"channel".equals(feedType)) {
                baseActivity.getToolbar().setNavigationIcon(ContextCompat.getDrawable(baseActivity, R.drawable.ic_arrow_back));
            }
            baseActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (baseActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        baseActivity.getSupportFragmentManager().popBackStack();
                    } else {
                        baseActivity.finish();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Set before buildRequest, which reads the user and account ids from it.
        baseActivity = (BaseActivity) getActivity();
        readArguments();

        // Search, event, channel and group feeds contribute no options menu, so the toolbar setup
        // in onCreateOptionsMenu runs only for the other feed types.
        if (feedType != null && (feedType.equals("global_search_post") || feedType.equals("event") || feedType.equals("channel") || feedType.equals("group"))) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        setupRecycler();

        feedRequest = buildRequest();

        FeedsViewModelFactory viewModel = new FeedsViewModelFactory(feedRequest);
        // ViewModelProviders scopes the view model to this fragment. The factory, and with it this
        // request, is used only when no view model exists yet.
        feedsViewModel = ViewModelProviders.of(this, viewModel).get(FeedsViewModel.class);

        // The first load starts before the observers are attached; LiveData delivers its latest
        // value to an observer when it attaches.
        feedsViewModel.refresh(null, true);

        observeData();

        return rootView;
    }

    /**
     * A post written from the "write a post" row (request 6, result 2) is sent as the wall sends
     * one; the feed reloads once the server has it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6 && resultCode == 2) {
            // The result's data extra holds JSON whose inner data object is the post. Before
            // sending, that object gets a fresh temp id, the channel or group id when this feed is
            // one, and zeroed like and comment counts.
            JSONObject parentJ = JsonUtils.parseObject(data.getStringExtra("data"));
            JsonUtils.putValue(parentJ.optJSONObject("data"), "temp_id", AppDatabase.getInstance(getContext()).generateTempId());
            if ("channel".equals(feedType)) {
                JsonUtils.putValue(parentJ.optJSONObject("data"), "channel_id", feedId);
            } else if ("group".equals(feedType)) {
                JsonUtils.putValue(parentJ.optJSONObject("data"), "group_id", feedId);
            }
            JsonUtils.putValue(parentJ.optJSONObject("data"), "liked_count", 0);
            JsonUtils.putValue(parentJ.optJSONObject("data"), "comment_count", 0);
            // NewPostTask runs on a new plain thread. Its callback reports the outcome through
            // DialogUtils and then reloads the feed, whatever the status code.
            new Thread(new NewPostTask(baseActivity, new ResponseCallback() {
                @Override
                public void onResponse(String response, int statusCode) {
                    DialogUtils.handlePostResponse(baseActivity, response, statusCode);
                    feedsViewModel.refresh(null, true);
                }
            }, 2, baseActivity.getAccountId(), parentJ, "newPost")).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
