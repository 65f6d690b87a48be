/*
 * Shows the tags of one named interest through UserSuggestionAdapter, using arguments packed by
 * newInstance. When the viewed userId matches the host UserProfileActivity's profile "userId", an
 * extra entry {name, add:true} is added to the end of the list. This is done both when arguments
 * load and when the suggestion picker returns. launchSuggestionPicker starts
 * SelectSuggestionActivity with request code 1, and a RESULT_OK reply replaces the list with its
 * "tags" extra.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInterestFragment extends Fragment {
    JSONArray interests;
    UserSuggestionAdapter interestAdapter;
    View rootView;
    String interestName = "";
    String userId = "";
    RecyclerView suggestionList;
    private String recordId = "";

    /**
     * A null values array leaves the "values" key out of the bundle.
     */
    public static UserInterestFragment newInstance(JSONArray values, String name, String _id, String userId) {
        Bundle b = new Bundle();
        if (values != null) {
            b.putString("values", values.toString());
        }
        b.putString("name", name);
        b.putString("_id", _id);
        b.putString("userId", userId);
        UserInterestFragment fragment = new UserInterestFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used by launchSuggestionPicker.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 1) {
            interests = JsonUtils.toJsonArray(data.getStringExtra("tags"));
            // The host activity must be a UserProfileActivity; for the profile's own user the
            // trailing add entry is appended again, because the returned tags replace the list.
            if (userId.equals(((UserProfileActivity) getActivity()).userProfile.optString("userId"))) {
                JSONObject t = new JSONObject();
                JsonUtils.put(t, "name", interestName);
                JsonUtils.put(t, "add", true);
                interests.put(t);
            }
            // A new adapter is installed rather than updating the old one.
            interestAdapter = new UserSuggestionAdapter(interests, this);
            suggestionList.setAdapter(interestAdapter);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and returned again on later calls, so arguments are read and the
        // list is set up only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.user_interest_fragment, null, false);
            loadArguments();
            ((TextView) rootView.findViewById(R.id.interestName)).setText(interestName);

            suggestionList = (RecyclerView) rootView.findViewById(R.id.suggestionList);
            suggestionList.setLayoutManager(new LinearLayoutManager(getContext()));
            suggestionList.setHasFixedSize(true);
            // Keeps up to 20 off-screen item views before they go back to the shared pool.
            suggestionList.setItemViewCacheSize(20);
            suggestionList.setDrawingCacheEnabled(true);
            interestAdapter = new UserSuggestionAdapter(interests, this);
            suggestionList.setAdapter(interestAdapter);

        }
        return rootView;
    }

    public void loadArguments() {
        Bundle b = getArguments();
        if (b != null) {
            interests = JsonUtils.toJsonArray(b.getString("values"));
            interestName = b.getString("name");
            recordId = b.getString("_id");
            userId = b.getString("userId");
        }
        // userId is compared with the profile of the host UserProfileActivity; a match adds the
        // {name, add:true} entry to the end.
        if (userId.equals(((UserProfileActivity) getActivity()).userProfile.optString("userId"))) {
            JSONObject t = new JSONObject();
            JsonUtils.put(t, "name", interestName);
            JsonUtils.put(t, "add", true);
            interests.put(t);
        }
    }

    public void launchSuggestionPicker() {
        // Sends the current list, including any appended add entry, along with the interest name
        // and record id, under request code 1.
        startActivityForResult(new Intent(getActivity(), SelectSuggestionActivity.class).putExtra("name", interestName).putExtra("_id", recordId).putExtra("values", interests.toString()), 1);
    }
}
