package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.UserProfileActivity;

/**
 * A searchable, paged list of people: the members, invited or requested users of a group ("_id",
 * "type" and "sub_type" arguments), the voters of a poll, or the people of a global search
 * ("source" global_search). searchQuery holds the search text; setting it and invalidating the
 * data source reloads the list for that text.
 */
public class UsersFragment extends Fragment {
    public OwnersPagedViewModel viewModel;
    public MutableLiveData<String> searchQuery = new MutableLiveData<>();
    OwnerListRequest request;
    Activity hostActivity;
    boolean adminMode;
    private UsersAdapter adapter;
    private View loader, emptyView;

    public static UsersFragment newInstance(Bundle args) {
        UsersFragment fragment = new UsersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The screen that hosts the list, when the list must reach it.
     */
    public void attachActivity(Activity activity) {
        this.hostActivity = activity;
    }

    /**
     * Whether the viewer administers the group the list belongs to.
     */
    public void setAdminMode(boolean adminMode) {
        this.adminMode = adminMode;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.users_fragment, container, false);
        RecyclerView usersList = view.findViewById(R.id.usersList);
        loader = view.findViewById(R.id.loader);
        emptyView = view.findViewById(R.id.empty);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (args.containsKey("profileAdmin")) {
            adminMode = args.getBoolean("profileAdmin");
        }
        String source = args.getString("source");
        request = new OwnerListRequest(args.getString("_id"), args.getString("type"), args.getString("sub_type"),
                source != null ? source : "members");
        if (args.getBoolean("is_global_search")) {
            request.searchText = args.getString("global_search_text");
            searchQuery.setValue(request.searchText);
        }
        // The request is shared with the data source factory, so a new search text reaches the
        // next data source created after an invalidate.
        searchQuery.observe(getViewLifecycleOwner(), text -> request.searchText = text);

        adapter = new UsersAdapter();
        usersList.setLayoutManager(new LinearLayoutManager(getContext()));
        usersList.setAdapter(adapter);

        viewModel = ViewModelProviders.of(this, new UserSelectionViewModelFactory(request)).get(OwnersPagedViewModel.class);
        // A view model kept from before the view was recreated pages its own request, so the
        // search text goes to that one.
        request = viewModel.request;
        viewModel.pagedList.observe(getViewLifecycleOwner(), owners -> adapter.submitList(owners));
        // A list is handed over before its people arrive, so whether it has none is known only
        // once it has loaded.
        viewModel.loadState.observe(getViewLifecycleOwner(), state -> {
            loader.setVisibility("initialLoading".equals(state) ? View.VISIBLE : View.GONE);
            if ("loaded".equals(state)) {
                emptyView.setVisibility(viewModel.pagedList.getValue() == null || viewModel.pagedList.getValue().isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        return view;
    }

    /**
     * Reloads the list from the first page with the current search text.
     */
    public void refresh() {
        if (viewModel != null && viewModel.dataSourceFactory != null && viewModel.dataSourceFactory.dataSource != null) {
            viewModel.dataSourceFactory.dataSource.invalidate();
        }
    }

    public void search(String key) {
        if (request != null) {
            request.searchText = key;
        }
        searchQuery.setValue(key);
        refresh();
    }

    static class UsersAdapter extends PagedListAdapter<Owner, UsersAdapter.UserViewHolder> {

        UsersAdapter() {
            super(new DiffUtil.ItemCallback<Owner>() {
                @Override
                public boolean areItemsTheSame(@NonNull Owner oldItem, @NonNull Owner newItem) {
                    return oldItem.get_id().equals(newItem.get_id());
                }

                @Override
                public boolean areContentsTheSame(@NonNull Owner oldItem, @NonNull Owner newItem) {
                    return oldItem.get_id().equals(newItem.get_id());
                }
            });
        }

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_invite_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
            Owner item = getItem(position);
            if (item != null) {
                holder.bind(item);
            }
        }

        static class UserViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, designationText, defText;
            ImageView profilePic;

            UserViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tvName);
                designationText = itemView.findViewById(R.id.tvDesig);
                defText = itemView.findViewById(R.id.defText);
                profilePic = itemView.findViewById(R.id.profilePic);
                itemView.findViewById(R.id.checkBox).setVisibility(View.GONE);
            }

            void bind(Owner item) {
                nameText.setText(item.getName());
                // A person's row opens their profile, as a person's row of the All tab does.
                itemView.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), UserProfileActivity.class).putExtra("_id", item.get_id())));
                designationText.setText(item.getDesignations());
                profilePic.setImageResource(R.drawable.circle_vector);
                try {
                    profilePic.setColorFilter(Color.parseColor(item.getPic_color()));
                } catch (Exception e) {
                    profilePic.clearColorFilter();
                }
                defText.setText(DialogUtils.formatName(item.getName()));
                if (item.getProfile_pic_thumbnail() != null && !item.getProfile_pic_thumbnail().equals("")) {
                    profilePic.clearColorFilter();
                    defText.setText("");
                    ImageLoader.loadThumbnail(item.getProfile_pic_thumbnail(), profilePic);
                }
            }
        }
    }
}
