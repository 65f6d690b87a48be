/*
 * Lets the user choose tags for one suggestion field and submit the choice. onCreateView reads the
 * field id, the title and the earlier selected values from the arguments, starts the suggestions
 * request, and sets up a flexbox list. The list's adapter starts with the names of the earlier
 * values marked as selected. When the response arrives, only the suggestion group whose _id
 * matches the field supplies min, max and the items. The toolbar's select action posts the chosen
 * ids under the field id. On success the chosen name/_id pairs go back to the activity as "tags"
 * and the activity finishes; on any failure an error toast is shown and another submit is allowed.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.FeedsApi;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.appsv2.theme.ThemeConfig;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectSuggestionsFragment extends Fragment {
    RecyclerView tagsRecyclerView;
    private SuggestionsAdapter adapter;
    private JSONArray selectedValues;
    View loaderView;
    String title = "", fieldId = "";
    public JSONObject accountInfo;
    /**
     * Prevents a second submit while one is in progress. It is set on tap and cleared only by the
     * failure callbacks, because success finishes the activity.
     */
    private boolean submitting;

    private void onDoneClick(View view) {
        if (submitting) return;
        submitting = true;
        submitSelection();
    }

    private void showError(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void onCancelClick(View view) {
        getActivity().finish();
    }

    /**
     * Items are matched by name, not by id, so all items with a selected name are included, in
     * adapter order. The request sends {fieldId: [ids]} as the "bulkData" form part.
     */
    private void submitSelection() {
        JSONArray selectedValArr = new JSONArray();

        JSONArray selectedNamesArr = new JSONArray();

        JSONObject arrValues = new JSONObject();

        for (int it = 0; it < adapter.items.size(); it++) {
            if (adapter.selectedNames.contains(adapter.items.get(it).getName())) {
                selectedValArr.put(adapter.items.get(it).getId());
                JSONObject itemObj = new JSONObject();
                JsonUtils.put(itemObj, "name", adapter.items.get(it).getName());
                JsonUtils.put(itemObj, "_id", adapter.items.get(it).getId());
                selectedNamesArr.put(itemObj);
            }
        }

        JsonUtils.put(arrValues, fieldId, selectedValArr);

        JsonObject body = new JsonObject();
        body.addProperty("data", arrValues.toString());

        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", arrValues.toString()).build();

        ApiClient.getInstance(getActivity()).create(FeedsApi.class)
                .getSocialInterests(requestBody).enqueue(new ApiCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement response) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("tags", selectedNamesArr.toString());
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }

            @Override
            public void onNetworkError(IOException error) {
                submitting = false;
                showError(error.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                submitting = false;
                showError(t.getMessage());
            }

            @Override
            public void onError(String message) {
                submitting = false;
                showError(message);
            }
        });
    }

    /**
     * "values" is expected to be an array of objects that each have a "name". Without arguments,
     * title and fieldId stay empty strings.
     */
    private void readArguments() {
        if (getArguments() != null) {
            selectedValues = JsonUtils.parseArray(getArguments().getString("values"));
            title = getArguments().getString("name");
            fieldId = getArguments().getString("_id");
        }
    }

    /**
     * An empty JSON object is sent as bulkData. accountInfo must be set through setAccountInfo
     * before the view is created, because the account and user ids are read from it here.
     */
    private void loadSuggestions() {
        JsonObject body = new JsonObject();
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", body.toString()).build();

        ApiClient.getInstance(getActivity()).create(FeedsApi.class)
                .getSuggestions(requestBody, accountInfo.optString("accountId"), accountInfo.optString("userId")).enqueue(new ApiCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement response) {

                loaderView.setVisibility(View.GONE);
                JSONObject jsonObject = JsonUtils.parseObject(response.toString());

                // The suggestions are in result.suggestions, a list of groups that each have _id,
                // min, max and values. Matching items are added to the adapter's existing list,
                // not swapped in.
                JSONArray suggestionsArray = jsonObject.optJSONObject("result").optJSONArray("suggestions");
                for (int its = 0; its < suggestionsArray.length(); its++) {
                    if (suggestionsArray.optJSONObject(its).optString("_id").equals(fieldId)) {
                        adapter.minSelection = suggestionsArray.optJSONObject(its).optInt("min");
                        adapter.maxSelection = suggestionsArray.optJSONObject(its).optInt("max");

                        JSONArray itemsArray = suggestionsArray.optJSONObject(its).optJSONArray("values");

                        for (int it = 0; it < itemsArray.length(); it++) {
                            ContactItem item = new ContactItem();
                            item.setId(itemsArray.optJSONObject(it).optString("_id"));
                            item.setName(itemsArray.optJSONObject(it).optString("name"));

                            adapter.items.add(item);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNetworkError(IOException error) {
                loaderView.setVisibility(View.GONE);
                showError(error.getMessage());
            }

            @Override
            public void onFailure(Throwable t) {
                loaderView.setVisibility(View.GONE);
                showError(t.getMessage());
            }

            @Override
            public void onError(String message) {
                loaderView.setVisibility(View.GONE);
                showError(message);
            }
        });
    }

    private void bindViews(View view) {
         tagsRecyclerView = view.findViewById(R.id.tagsList);
        loaderView = view.findViewById(R.id.loader);
    }

    /**
     * Turns the earlier values into plain names for the adapter's selection. For example,
     * [{"name":"Golf","_id":"x"}] gives ["Golf"]. Null values give an empty list.
     */
    public List<String> getSelectedNames() {
        List<String> selectedNames = new ArrayList<>();
        if (selectedValues != null) {
            for (int i = 0; i < selectedValues.length(); i++) {
                selectedNames.add(selectedValues.optJSONObject(i).optString("name"));
            }
        }
        return selectedNames;
    }

    public void setAccountInfo(JSONObject info) {
        accountInfo = info;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_page_menu, menu);

        // The done item uses a custom action view, so the click listener is attached to the text
        // view inside it.
        final TextView text = (TextView) (menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText));
        text.setText(getString(R.string.select));
        text.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ripple_menu_item));
        text.setOnClickListener(this::onDoneClick);

        ToolbarController toolbar = ((BaseActivity) getActivity()).getToolbarController();
        ThemeConfig.apply(getActivity(), 0);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_24dp));
        toolbar.setTitle("Select " + title);
        toolbar.setNavigationOnClickListener(this::onCancelClick);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(mobi.calrono.app.fair_exports.R.layout.fragment_select_suggestions, container, false);
        bindViews(v);

        readArguments();

        loadSuggestions();

        FlexboxLayoutManager manager = new FlexboxLayoutManager(getActivity());
        manager.setAlignItems(2);
        manager.setJustifyContent(2);

        tagsRecyclerView.setLayoutManager(manager);

        adapter = new SuggestionsAdapter(getActivity());

        // The selection is set from the earlier values before the list is shown, so earlier
        // choices appear already marked.
        adapter.selectedNames = getSelectedNames();

        tagsRecyclerView.setAdapter(adapter);

        setHasOptionsMenu(true);
        return v;
    }
}
