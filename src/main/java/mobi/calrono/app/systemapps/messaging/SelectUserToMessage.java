/*
 * Loads the account's members once in onCreate and lists each one by name and designations. The
 * list lives in the inner UsersAdapter's JSONArray, which the network callback replaces whole
 * before notifying. A tap opens DetailedConversation with that member and finishes this screen, so
 * going back skips the picker.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONObject;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the members of the current account to start a conversation with; a tap opens the
 * conversation with that member.
 */
public class SelectUserToMessage extends BaseActivity {

    /**
     * UsersAdapter is an inner class, so its row listeners can call this activity's
     * openConversation.
     */
    private final UsersAdapter adapter = new UsersAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user_to_message);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.select_user);
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(v -> finish());
        RecyclerView userList = findViewById(R.id.user_list);
        userList.setLayoutManager(new LinearLayoutManager(this));
        userList.setAdapter(adapter);
        // The members are fetched again each time the activity is created, including after a
        // recreation.
        loadUsers();
    }

    private void loadUsers() {
        // The request is a multipart form with one part, "bulkData", that holds an empty JSON
        // object.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", new JSONObject().toString())
                .build();
        ApiClient.getInstance(getApplicationContext()).create(ApiService.class).getMembers(body)
                .enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        // Retrofit gives a null body for an unsuccessful HTTP status. That case
                        // becomes an empty object, which fails the success check and shows the
                        // error toast.
                        JSONObject result = response.body() != null
                                ? JsonUtils.parseJsonObject(response.body().toString()) : new JSONObject();
                        // Only a reply with "success" true replaces the list, taken from "result".
                        // A missing array gives an empty list.
                        if (result.optBoolean("success")) {
                            adapter.users = result.optJSONArray("result") != null ? result.optJSONArray("result") : new JSONArray();
                            adapter.notifyDataSetChanged();
                        } else {
                            // On a failed reply the previously shown users stay in place.
                            Toast.makeText(SelectUserToMessage.this, R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        // This covers network errors and errors in converting the body. The list
                        // stays unchanged here too.
                        Toast.makeText(SelectUserToMessage.this, R.string.err_fetching_data, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void openConversation(JSONObject user) {
        Intent intent = new Intent(this, DetailedConversation.class);
        // When there is no account, the conversation screen receives "{}" as the account.
        intent.putExtra("accountDetailsDto", accountDetails != null ? accountDetails.toString() : "{}");
        intent.putExtra("user", user.toString());
        intent.putExtra("conversation_page_entry_point", "entry_point_select_user");
        intent.putExtra("accountId", getAccountId());
        startActivity(intent);
        finish();
    }

    private class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserHolder> {
        /**
         * Starts empty, so the list shows no rows until the members reply arrives.
         */
        JSONArray users = new JSONArray();

        @NonNull
        @Override
        public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new UserHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull UserHolder holder, int position) {
            JSONObject user = users.optJSONObject(position);
            // optString gives empty text when "name" or "designations" is missing.
            holder.nameView.setText(user.optString("name"));
            holder.designationView.setText(user.optString("designations"));
            holder.itemView.setOnClickListener(v -> openConversation(user));
        }

        @Override
        public int getItemCount() {
            return users.length();
        }

        class UserHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView designationView;

            UserHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(android.R.id.text1);
                designationView = itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
