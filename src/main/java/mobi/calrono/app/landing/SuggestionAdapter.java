/*
 * Adapts a JSON array of suggestions to list rows, each with a name, a profile section and a
 * follow button. A tap writes "following" into the item itself and redraws, so the row shows
 * Following and its button is disabled before the request is sent. The follow reply is not used.
 */
package mobi.calrono.app.landing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggested users or channels (type "users" or "channels"), each with a follow button. Following
 * one marks it at once and posts {type: [id]}.
 */
public class SuggestionAdapter extends BaseAdapter {
    public JSONArray items;
    private final Activity activity;
    private final String type;

    public SuggestionAdapter(Activity activity, JSONArray items, String type) {
        this.activity = activity;
        // A null list becomes empty, giving a count of 0, which SuggestionActivity uses to skip
        // this page.
        this.items = items == null ? new JSONArray() : items;
        this.type = type;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its old text, state and listener, so every one of them is set again
        // below.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.suggestion_list_item, parent, false);
        }
        final JSONObject item = getItem(position);
        TextView name = view.findViewById(R.id.name);
        Button followButton = view.findViewById(R.id.followBtn);
        name.setText(item.optString("name"));
        DialogUtils.bindProfileSection(view.findViewById(R.id.profileSection), item);

        // A missing "following" key reads as false, so the row starts with an active Follow
        // button.
        boolean following = item.optBoolean("following");
        followButton.setText(following ? R.string.following : R.string.follow);
        followButton.setEnabled(!following);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because this writes into the item inside items, the mark survives scrolling and
                // rebinding.
                JsonUtils.safePut(item, "following", Boolean.TRUE);
                notifyDataSetChanged();
                JSONObject data = new JSONObject();
                // For example, type "users" and _id "a1" give {"users":["a1"]}.
                JsonUtils.safePut(data, type, new JSONArray().put(item.optString("_id")));
                DialogUtils.follow(activity, data, new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int status) {
                    }
                });
            }
        });
        return view;
    }
}
