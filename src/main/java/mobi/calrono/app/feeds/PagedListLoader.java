package mobi.calrono.app.feeds;

import android.view.View;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;

/**
 * Receives a next page asked for by PagingScrollListener and appends its "result" rows to the
 * list. A page with no rows marks the list finished. With a type, the rows are also cached under
 * that type and the query, like the first page.
 */
public class PagedListLoader implements ResponseCallback {

    BaseAdapter adapter;
    View footer;
    String type;
    String query;
    PagingScrollListener.ScrollLoadState scrollLoader;

    public PagedListLoader(BaseAdapter adapter, View footer, String type, String query) {
        this.adapter = adapter;
        this.footer = footer;
        this.type = type;
        this.query = query;
    }

    public void setScrollLoader(PagingScrollListener.ScrollLoadState scrollLoader) {
        this.scrollLoader = scrollLoader;
    }

    public void setLoadState(PagingScrollListener.ScrollLoadState scrollLoader) {
        setScrollLoader(scrollLoader);
    }

    @Override
    public void onResponse(String response, int statusCode) {
        if (scrollLoader != null) {
            scrollLoader.setLoading(false);
        }
        footer.findViewById(R.id.progressSection).setVisibility(View.INVISIBLE);
        if (statusCode != 200) {
            footer.findViewById(R.id.networkSection).setVisibility(View.VISIBLE);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JSONArray result = json.optJSONArray("result");
        if (!json.optBoolean("success") || result == null || result.length() == 0) {
            if (scrollLoader != null) {
                scrollLoader.finished = true;
            }
            footer.findViewById(R.id.endSection).setVisibility(View.VISIBLE);
            return;
        }
        if (adapter instanceof FeedListAdapter) {
            ((FeedListAdapter) adapter).appendItems(result);
        } else {
            JSONArray items = itemsOf(adapter);
            for (int i = 0; items != null && i < result.length(); i++) {
                items.put(result.opt(i));
            }
        }
        adapter.notifyDataSetChanged();
        if (type != null && !type.equals("")) {
            AppDatabase.getInstance(footer.getContext()).cacheFeedPage(result, type, query);
        }
    }

    /**
     * The rows of a feed list or of one of the JsonArrayAdapter lists.
     */
    static JSONArray itemsOf(BaseAdapter adapter) {
        if (adapter instanceof FeedListAdapter) {
            return ((FeedListAdapter) adapter).items;
        } else if (adapter instanceof JsonArrayAdapter) {
            return ((JsonArrayAdapter) adapter).items;
        }
        return null;
    }
}
