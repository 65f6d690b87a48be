package mobi.calrono.app.feeds;

import android.content.Context;
import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * Base of the list adapters that show a JSON array of rows fetched from the server.
 */
public abstract class JsonArrayAdapter extends BaseAdapter {

    public JSONArray items;

    public JsonArrayAdapter(Context context, JSONArray items) {
        this.items = items;
    }
}
