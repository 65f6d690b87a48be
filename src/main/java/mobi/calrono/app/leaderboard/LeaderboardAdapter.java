/*
 * Binds leaderboard entries into rows of leaderboard_details_list_item. Each row shows rank, name,
 * designation, a currency-prefixed value, an optional trend arrow, and either a thumbnail or
 * initials tinted with pic_color. Holders are recycled, so every bind resets whatever the other
 * branch set.
 */
package mobi.calrono.app.leaderboard;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {

    /**
     * The caller's list is stored as is, and getItemCount reads its current size.
     */
    private ArrayList<LeaderboardEntry> entries;
    /**
     * Used only to read the currency string resource.
     */
    private Activity context;

    public LeaderboardAdapter(ArrayList<LeaderboardEntry> entries, Activity context) {
        this.entries = entries;
        this.context = context;
    }

    /**
     * Maps the four trend values to arrow drawables. Any other value, including an empty string,
     * returns 0, which is not a drawable id. The header and self row in the details screen use it
     * too.
     */
    public static int trendIconFor(String trend) {
        switch (trend) {
            case "up":
                return R.drawable.up_arrow;
            case "new":
                return R.drawable.new_icon;
            case "down":
                return R.drawable.down_arrow;
            case "same":
                return R.drawable.no_change_icon;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
        JSONObject user = entries.get(position).getUser();
        JSONObject data = entries.get(position).getStats();
        holder.rankView.setText("#" + data.optInt("sNo"));
        holder.nameView.setText(user.optString("name"));
        holder.designationView.setText(user.optString("designations"));
        holder.valueView.setText(context.getString(R.string.rupees) + " " + String.valueOf(data.optInt("value")));
        // The arrow shows whenever the key exists, even if its value is not one of the four
        // trends.
        if (data.has("trend")) {
            holder.trendView.setVisibility(View.VISIBLE);
            holder.trendView.setImageResource(trendIconFor(data.optString("trend")));
        } else {
            holder.trendView.setVisibility(View.INVISIBLE);
        }
        // Each branch undoes what the other sets, because a recycled holder may still carry the
        // previous row's tint, drawable or initials.
        if (user.has("profile_pic_thumbnail")) {
            holder.imageUrl = user.optString("profile_pic_thumbnail");
            holder.avatarView.clearColorFilter();
            holder.initialsView.setText("");
            ImageLoader.loadSmall(holder.imageUrl, holder.avatarView);
        } else {
            holder.imageUrl = null;
            holder.avatarView.setImageDrawable(null);
            // Color.parseColor throws IllegalArgumentException if pic_color is empty or
            // unparseable.
            holder.avatarView.setColorFilter(Color.parseColor(user.optString("pic_color")));
            holder.initialsView.setText(DialogUtils.getInitials(user.optString("name")));
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leaderboard_details_list_item, parent, false);
        return new LeaderboardViewHolder(view);
    }

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        public TextView rankView;
        public TextView nameView;
        public TextView designationView;
        public TextView valueView;
        public ImageView trendView;
        public CircularImageView avatarView;
        /**
         * Thumbnail URL last requested for this row, or null when the row shows initials.
         */
        public String imageUrl;
        public TextView initialsView;

        private LeaderboardViewHolder(View view) {
            super(view);
            rankView = view.findViewById(R.id.rank);
            nameView = view.findViewById(R.id.name);
            designationView = view.findViewById(R.id.designation);
            valueView = view.findViewById(R.id.value);
            trendView = view.findViewById(R.id.current);
            avatarView = view.findViewById(R.id.image);
            // The initials text is looked up inside imageLayout, beside the avatar.
            initialsView = view.findViewById(R.id.imageLayout).findViewById(R.id.nameInitials);
        }
    }
}
