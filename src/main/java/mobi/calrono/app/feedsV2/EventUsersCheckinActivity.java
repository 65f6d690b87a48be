/*
 * Sets up a toolbar with back navigation, a list backed by a paged adapter, and a
 * CheckinUsersViewModel built for the current account. The event id from the intent is handed to
 * the view model's search. After that, two LiveData streams drive the screen: networkState toggles
 * the loader, and pagedCheckins feeds pages to the adapter, which diffs them against the list it
 * shows.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;

/**
 * Lists the users who checked in to the event of the "_id" extra, page by page.
 */
public class EventUsersCheckinActivity extends BaseActivity {

    CheckinUsersViewModel viewModel;
    CheckinUsersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_users_checkin);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.checked_in);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        View loader = findViewById(R.id.loader);
        RecyclerView usersList = findViewById(R.id.usersList);
        usersList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CheckinUsersAdapter();
        usersList.setAdapter(adapter);

        String accountId = getAccountId();
        // The anonymous factory captures accountId because the view model's constructor needs it.
        // ViewModelProvider calls it only when no view model of this class exists yet for this
        // activity.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new CheckinUsersViewModel(accountId);
            }
        }).get(CheckinUsersViewModel.class);
        viewModel.search(getIntent().getStringExtra("_id"));
        // Any state other than "loading", null included, hides the loader.
        viewModel.networkState.observe(this, state ->
                loader.setVisibility("loading".equals(state) ? View.VISIBLE : View.GONE));
        viewModel.pagedCheckins.observe(this, users -> adapter.submitList(users));
    }

    static class CheckinUsersAdapter extends PagedListAdapter<CheckinEventUserModel, CheckinUsersAdapter.UserHolder> {

        CheckinUsersAdapter() {
            super(new DiffUtil.ItemCallback<CheckinEventUserModel>() {
                @Override
                public boolean areItemsTheSame(@NonNull CheckinEventUserModel oldItem, @NonNull CheckinEventUserModel newItem) {
                    // String.valueOf keeps a null old id from throwing. Two items whose ids are
                    // both null are never treated as the same item.
                    return String.valueOf(oldItem.get_id()).equals(newItem.get_id());
                }

                @Override
                public boolean areContentsTheSame(@NonNull CheckinEventUserModel oldItem, @NonNull CheckinEventUserModel newItem) {
                    // Whether a row is rebound rests on the model's own equals.
                    return oldItem.equals(newItem);
                }
            });
        }

        @NonNull
        @Override
        public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_invite_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull UserHolder holder, int position) {
            CheckinEventUserModel user = getItem(position);
            // A null item leaves the row showing whatever texts it held before.
            if (user != null) {
                holder.nameText.setText(user.getName());
                holder.designationText.setText(user.getDesignations());
            }
        }

        static class UserHolder extends RecyclerView.ViewHolder {
            TextView nameText, designationText;

            UserHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tvName);
                designationText = itemView.findViewById(R.id.tvDesig);
                // The invite row layout is reused here, so its checkbox is hidden because this
                // list only shows users.
                itemView.findViewById(R.id.checkBox).setVisibility(View.GONE);
            }
        }
    }
}
