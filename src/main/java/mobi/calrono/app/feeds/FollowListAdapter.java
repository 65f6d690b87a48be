/*
 * Binds a JSONArray of users to rows with profile, name, designation and a follow toggle, and a
 * tap on a row opens that user's profile screen. When the adapter has a channel whose
 * canManageMembers is true, a long press on another user's row opens a popup menu. That menu is
 * handled by FollowMenuListener or LegacyFollowMenuListener depending on SDK level, and both send
 * channel member requests and edit items. Follow taps use a JSON tag that getView writes, carrying
 * position and _id. notifyDataSetChanged shows or hides the activity's empty-list view.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListAdapter extends JsonArrayAdapter {
    FollowListActivity activity;
    Channel channel;
    int adminIconResId;
    /**
     * Read once at construction and used by getView to hide the follow button on the user's own
     * row. The long-press check instead reads accountDetails on each press and compares exactly.
     */
    String currentUserId;

    /**
     * Channel constructor. The channel enables the long-press member menu and the admin badge,
     * and the badge icon is fixed here.
     */
    FollowListAdapter(FollowListActivity activity, JSONArray items, Channel channel) {
        super(activity, items);
        this.activity = activity;
        this.currentUserId = activity.accountDetails.optString("userId");
        this.channel = channel;
        adminIconResId = R.drawable.admin_small_vector;
    }

    /**
     * Without a channel the field stays null, so getView binds no long-press menu and no admin
     * badge.
     */
    FollowListAdapter(FollowListActivity activity, JSONArray items) {
        super(activity, items);
        this.activity = activity;
        this.currentUserId = activity.accountDetails.optString("userId");
    }

    static class FollowViewHolder {
        private TextView nameView, designationView;
        private CircularImageView profileImage;
        private ImageView inviteButton;
        private RelativeLayout container;
        private View profileSection;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The listener is bound to this row's position before configureMenu inflates, adjusts and
     * shows the menu. The returned false is not used by the caller.
     */
    private boolean showPopupMenu(View view, int position) {


        PopupMenu popup = new PopupMenu(activity, view);
        popup.setOnMenuItemClickListener(new FollowMenuListener(this,position));
        //    inflating menu from xml resource
        configureMenu(popup, position);
        return false;
    }

    /**
     * Repeats configureMenu's steps for the AppCompat PopupMenu type, which configureMenu cannot
     * accept. Items are addressed by index 0 to 2 while the listener dispatches on item ids. The
     * menu resource therefore needs at least three items, and reordering it changes which item
     * gets which title.
     */
    private boolean showLegacyPopupMenu(View view, int position){
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(activity, view);
        popup.setOnMenuItemClickListener(new LegacyFollowMenuListener(this,position));

        popup.inflate(R.menu.feed_popup_group);
        popup.getMenu().getItem(1).setTitle(R.string.make_channel_admin);
        popup.getMenu().getItem(2).setTitle(R.string.remove_channel_admin);

        // Only item 0 really depends on the channel type, because the admin check below always
        // overrides item 2's visibility. Example: an organization channel with a non-admin member
        // gives item 0 titled remove, item 1 shown and item 2 hidden. A non-organization channel
        // with an admin gives item 0 hidden, item 1 hidden and item 2 shown.
        if(channel.getType().equals("organization")){
            popup.getMenu().getItem(0).setTitle(R.string.remove);
            popup.getMenu().getItem(2).setVisible(true);
        }else{
            popup.getMenu().getItem(0).setVisible(false);
        }

        if(items.optJSONObject(position).optBoolean("admin")){
            popup.getMenu().getItem(2).setVisible(true);
            popup.getMenu().getItem(1).setVisible(false);
        }else{
            popup.getMenu().getItem(1).setVisible(true);
            popup.getMenu().getItem(2).setVisible(false);


        }
        popup.show();
        return false;
    }
    



    /**
     * Works the same way as the likes list toggle, with the confirm text and button label taken
     * from string resources. The local following flag flips as soon as the request starts.
     */
    public View.OnClickListener createFollowClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {

                    final JSONObject body = new JSONObject();
                    final JSONObject tag = new JSONObject(view.getTag().toString());


                    JsonUtils.put(body, "url", ApiConfig.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/follow/" + tag.optString("_id") + "/");
                    if (items.optJSONObject(tag.optInt("position")).optBoolean("following")) {
                        DialogUtils.showConfirmDialog(activity, activity.getString(R.string.unfollow_msg), R.drawable.icon_unfollow_header, activity.getResources().getColor(R.color.logout_header), new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ApiRequestTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId")).execute(body);
                                JsonUtils.put(items.optJSONObject(tag.optInt("position")), "following", Boolean.FALSE);
                                notifyDataSetChanged();
                                DialogUtils.dialog.hide();
                            }
                        }, null, activity.getString(R.string.unfollow));
                    } else {
                        new ApiRequestTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId")).execute(body);
                        JsonUtils.put(items.optJSONObject(tag.optInt("position")), "following", Boolean.TRUE);
                        notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Builds a reduced feed payload from the row. Example:
     * {"_id":"a","name":"N","following":false} becomes
     * {"_id":"a","name":"N","owner":{"designations":""}}. The thumbnail is added only when the key
     * exists, and following only when it is true. The profile screen starts with request code 1,
     * along with the account details and the row position. Any exception is printed and nothing
     * opens.
     */
    public View.OnClickListener createProfileClickListener(final int position) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final JSONObject feedData = new JSONObject();
                    final JSONObject user1 = new JSONObject();

                    JsonUtils.put(user1, "designations", items.optJSONObject(position).optString("designations"));
                    if (items.optJSONObject(position).has("profile_pic_thumbnail")) {
                        JsonUtils.put(user1, "profile_pic_thumbnail", items.optJSONObject(position).optString("profile_pic_thumbnail"));
                    }

                    JsonUtils.put(feedData, "_id", items.optJSONObject(position).optString("_id"));
                    JsonUtils.put(feedData, "name", items.optJSONObject(position).optString("name"));
                    JsonUtils.put(feedData, "owner", user1);
                    if (items.optJSONObject(position).optBoolean("following")) {
                        JsonUtils.put(feedData, "following", items.optJSONObject(position).optBoolean("following"));
                    }

                    Intent intent = new Intent(activity, FeedHomeActivity.class);
                    intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                    intent.putExtra("activity", "profile");
                    intent.putExtra("data", feedData.toString());
                    intent.putExtra("position", position);
                    activity.startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returning true consumes the long press, even on the user's own row where no menu opens, so
     * no click follows it.
     */
    public View.OnLongClickListener createLongClickListener(final int position) {

        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (!items.optJSONObject(position).optString("_id").equals(activity.accountDetails.optString("userId"))) {
                    // The framework PopupMenu is used from HONEYCOMB up and the AppCompat one
                    // below it. Each is paired with the matching listener class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        showPopupMenu(view, position);
                    } else {
                        showLegacyPopupMenu(view, position);
                    }
                }

                return true;
            }
        };
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FollowViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.feed_item_follows, parent, false);
            holder = new FollowViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
            holder.profileImage = (CircularImageView) convertView.findViewById(R.id.profilePic);
            holder.inviteButton = (ImageView) convertView.findViewById(R.id.invite);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.profileSection = convertView.findViewById(R.id.profileSection);
            convertView.setTag(holder);
        } else {
            holder = (FollowViewHolder) convertView.getTag();
        }
        JSONObject item = items.optJSONObject(position);
        DialogUtils.bindProfileSection(holder.profileSection, item);
        // The trailing spaces separate the name from the admin badge drawn as the right compound
        // drawable.
        holder.nameView.setText(item.optString("name") + "  ");
        DialogUtils.setDesignation(item, holder.designationView);
        
        // For example, row 0 with _id "x" that is not followed gets the tag
        // {"position":0,"_id":"x","following":false}. The follow click listener reads position and
        // _id from it.
        JSONObject tag = new JSONObject();
        JsonUtils.put(tag, "position", position);
        JsonUtils.put(tag, "_id", item.optString("_id"));
        
        if (item.optBoolean("following")) {
            holder.inviteButton.setImageResource(R.drawable.following_user_vector);
            JsonUtils.put(tag, "following", Boolean.TRUE);
        } else {
            holder.inviteButton.setImageResource(R.drawable.follow_user_vector);
            JsonUtils.put(tag, "following", Boolean.FALSE);
        }
        holder.inviteButton.setTag(tag);
        // GONE removes the button's space on the user's own row. Other rows get a fresh listener
        // on each bind.
        if (item.optString("_id").equalsIgnoreCase(currentUserId)) {
            holder.inviteButton.setVisibility(View.GONE);
        }else{
            holder.inviteButton.setVisibility(View.VISIBLE);
            holder.inviteButton.setOnClickListener(createFollowClickListener());
        }
        // Member menus and the admin badge apply only with a channel. The badge is cleared
        // explicitly so recycled rows do not keep it.
        if(channel!=null){
            // The channel is fixed per adapter, so every row gets the same long-press decision.
            // When canManageMembers is false, no long-press listener is ever set.
            if(channel.canManageMembers()){
                holder.container.setOnLongClickListener(createLongClickListener(position));
            }
            if (item.optBoolean(("admin")))
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, adminIconResId, 0);
            else
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Rebound on every getView so that a recycled row opens the profile for its current
        // position.
        holder.container.setOnClickListener(createProfileClickListener(position));



        return convertView;
    }

    /**
     * Needs a non-null channel and a valid position. The long-press listener only exists when a
     * channel is set. The method inflates, retitles, sets visibility and shows the framework menu.
     */
    public void configureMenu(PopupMenu popup, int position){
        popup.inflate(R.menu.feed_popup_group);
        popup.getMenu().getItem(1).setTitle(R.string.make_channel_admin);
        popup.getMenu().getItem(2).setTitle(R.string.remove_channel_admin);

        if(channel.getType().equals("organization")){
            popup.getMenu().getItem(0).setTitle(R.string.remove);
            popup.getMenu().getItem(2).setVisible(true);
        }else{
            popup.getMenu().getItem(0).setVisible(false);
        }

        if(items.optJSONObject(position).optBoolean("admin")){
            popup.getMenu().getItem(2).setVisible(true);
            popup.getMenu().getItem(1).setVisible(false);
        }else{
            popup.getMenu().getItem(1).setVisible(true);
            popup.getMenu().getItem(2).setVisible(false);


        }
        popup.show();
    }

    /**
     * Called after each local edit, including member removal, so that removing the last member
     * shows the activity's empty-list view.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (items.length() == 0) {
            activity.emptyList.setVisibility(View.VISIBLE);
        } else {
            activity.emptyList.setVisibility(View.GONE);
        }
    }


}
