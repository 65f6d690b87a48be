package mobi.calrono.app.feeds;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.NetworkUtils;

/**
 * Asks for the next page of a list once its last row comes into view while the user scrolls.
 * The footer view (feed_footer_loader) shows the spinner, or the network section when offline.
 */
public class PagingScrollListener implements AbsListView.OnScrollListener {

    protected Context context;
    protected ScrollLoadState scrollLoader;
    protected View loader;
    /**
     * The list's scroll state; 0 (idle) until the user touches the list.
     */
    protected int loadState = 0;

    public PagingScrollListener(Context context, ScrollLoadState scrollLoader, View loader) {
        this.context = context;
        this.scrollLoader = scrollLoader;
        this.loader = loader;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        loadState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollLoader == null || totalItemCount == 0 || firstVisibleItem + visibleItemCount != totalItemCount) {
            return;
        }
        if (loadState == 0 || scrollLoader.isLoading() || scrollLoader.finished) {
            return;
        }
        if (!NetworkUtils.isConnected(context)) {
            loader.findViewById(R.id.progressSection).setVisibility(View.INVISIBLE);
            loader.findViewById(R.id.networkSection).setVisibility(View.VISIBLE);
            loader.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
            return;
        }
        if (scrollLoader.loadNextPage(context)) {
            loader.findViewById(R.id.progressSection).setVisibility(View.VISIBLE);
            loader.findViewById(R.id.networkSection).setVisibility(View.INVISIBLE);
            loader.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The paging state of one list: whether a page is on its way, whether the last page was
     * reached, and where the next page comes from. The next page is keyed on the last row: its
     * "seq_id" (or its "_id" when it has none) goes out as "seq_id", with the query as "_id".
     */
    public static class ScrollLoadState {
        public boolean finished;
        private boolean loading;
        PagedListLoader pageLoader;
        ListView listView;
        BaseAdapter adapter;
        String url;
        String query;

        public ScrollLoadState(PagedListLoader pageLoader, boolean finished, ListView listView, BaseAdapter adapter,
                               String url, String query) {
            this.pageLoader = pageLoader;
            this.finished = finished;
            this.listView = listView;
            this.adapter = adapter;
            this.url = url;
            this.query = query;
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        /**
         * Returns false, sending nothing, while the list is empty.
         */
        public boolean loadNextPage(Context context) {
            JSONArray items = PagedListLoader.itemsOf(adapter);
            if (items == null || items.length() == 0) {
                return false;
            }
            JSONObject lastItem = items.optJSONObject(items.length() - 1);
            if (lastItem == null) {
                return false;
            }
            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                data.put("seq_id", lastItem.has("seq_id") ? lastItem.optString("seq_id") : lastItem.optString("_id"));
                data.put("_id", query);
                request.put("url", url);
                request.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            loading = true;
            new ApiRequestTask(context, pageLoader, 2).execute(request);
            return true;
        }
    }
}
