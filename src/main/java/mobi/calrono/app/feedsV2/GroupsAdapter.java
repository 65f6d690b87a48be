/*
 * Shows groups from a paged list as grid items and opens a group on tap. Rows come from
 * PagedListAdapter's getItem and are diffed with the group callback from DiffCallbacks. bind fills
 * the name, thumbnail, admin and closed markers, and a pluralized member count. In "select" mode a
 * tap returns the chosen group to the calling activity as a result and finishes it. Otherwise the
 * tap opens GroupsDetailActivity with the search key last given to setSearchKey.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.newfeeds.DiffCallbacks;
import mobi.calrono.app.util.ImageLoader;

public class GroupsAdapter extends PagedListAdapter<GroupModel, GroupsAdapter.GroupViewHolder> {

    AppCompatActivity activity;
    /**
     * Forwarded to the detail screen as "search_key"; it is null if setSearchKey was never called.
     */
    String searchKey;
    /**
     * Only "select" changes what a tap does; null or any other value opens the detail screen.
     */
    String mode;

    public GroupsAdapter(AppCompatActivity context, String mode) {
        super(DiffCallbacks.newInstance().groupCallback());

        this.activity = context;
        this.mode = mode;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        GroupModel model = getItem(position);
        holder.bind(model);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item_grid, parent, false);
        return new GroupViewHolder(view);
    }

    void setSearchKey(String key) {
        this.searchKey = key;
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView descriptionText;
        ImageView profilePic;
        ImageView adminIcon;
        ImageView closedIcon;
        TextView membersCountText;

        public GroupViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_grp_name);
            descriptionText = itemView.findViewById(R.id.defText);
            profilePic = itemView.findViewById(R.id.profilePic);
            adminIcon = itemView.findViewById(R.id.ivAdmin);
            closedIcon = itemView.findViewById(R.id.ivClosed);
            membersCountText = itemView.findViewById(R.id.membersCount);

        }

        private void openGroup(GroupModel group) {
            // The result uses code 1 with "activity" set to "group", the id, and the whole group
            // serialized to JSON under "data", so the caller can rebuild the GroupModel from the
            // intent alone.
            if (mode != null && mode.equals("select")) {

                Intent intent = new Intent();
                intent.putExtra("activity", "group");
                intent.putExtra("_id", group.getId());
                intent.putExtra("data", new GsonBuilder().create().toJson(group, GroupModel.class).toString());
                activity.setResult(1, intent);
                activity.finish();
            } else {

                Intent groupIntent = new Intent(activity, GroupsDetailActivity.class);
                groupIntent.putExtra("_id", group.getId());
                groupIntent.putExtra("search_key", searchKey);
                activity.startActivity(groupIntent);
            }
        }

        private void onItemClicked(GroupModel group, View view) {
            openGroup(group);
        }


        public void bind(GroupModel model) {

            nameText.setText(model.getName());

            // Both branches set an image because holders are recycled; without the fallback
            // drawable, an item with no thumbnail would show the previous group's picture.
            if (model.getProfile_pic_thumbnail() != null && !model.getProfile_pic_thumbnail().equals(""))
                ImageLoader.loadSmall(model.getProfile_pic_thumbnail(), profilePic);
            else
                profilePic.setImageDrawable(ContextCompat.getDrawable(profilePic.getContext(), R.drawable.ic_group_big));

            // The listener is replaced on every bind so a recycled view opens the group it
            // currently shows.
            itemView.setOnClickListener((view) -> {
                onItemClicked(model, view);
            });

            // Visibility is set in both directions for the same recycling reason.
            if (model.getAdmin()) adminIcon.setVisibility(View.VISIBLE);
            else adminIcon.setVisibility(View.GONE);

            // Only a group_type of exactly "close" shows the closed marker.
            if (model.getGroup_type() != null && "close".equals(model.getGroup_type()))
                closedIcon.setVisibility(View.VISIBLE);
            else closedIcon.setVisibility(View.GONE);

            // The count selects the plural form and also fills it in; for example, 1 uses the
            // singular form with the number 1.
            membersCountText.setText(membersCountText.getContext().getResources().getQuantityString(R.plurals.members_with_count, model.getMember_count(), model.getMember_count()));
        }
    }
}
