/*
 * Shows suggested users or channels in a list and lets a tap on the bottom bar follow all of them
 * at once. The list reuses one of two adapters held by the hosting SuggestionActivity, chosen by
 * usersMode, so changes made here appear in that activity's shared data.
 */
package mobi.calrono.app.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionFragment extends Fragment {
    SuggestionAdapter adapter;
    SuggestionActivity activity;
    boolean usersMode;
    ListView suggestionList;
    LinearLayout bottomLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.suggestion_fragment, container, false);
        activity = (SuggestionActivity) getActivity();

        suggestionList = (ListView) view.findViewById(R.id.suggestionList);
        suggestionList.setDivider(null);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);

        // usersMode must be set before the view is created, because it picks which of the
        // activity's adapters this list shows.
        adapter = usersMode ? activity.usersAdapter : activity.channelsAdapter;
        suggestionList.setAdapter(adapter);

        // Follows every suggested item at once
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = usersMode ? "users" : "channels";
                JSONArray ids = new JSONArray();
                JSONObject newObj = new JSONObject();

                // Each item is marked as followed in the list before the request is sent, and the
                // callback is empty, so nothing is undone if the request fails. With no items, an
                // empty id array is sent.
                for (int i = 0; i < adapter.items.length(); i++) {
                    ids.put(adapter.items.optJSONObject(i).optString("_id"));
                    JsonUtils.safePut(adapter.items.optJSONObject(i), "following", Boolean.TRUE);
                }
                adapter.notifyDataSetChanged();

                // The body has the form {"users": [ids]} or {"channels": [ids]}, keyed by the
                // current mode.
                JsonUtils.safePut(newObj, type, ids);
                DialogUtils.follow(activity, newObj, new ResponseCallback() {
                    @Override
                    public void onResponse(String o, int method) {
                    }
                });
            }
        });

        return view;
    }

}
