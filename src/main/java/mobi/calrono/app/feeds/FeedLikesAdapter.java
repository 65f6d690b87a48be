/*
 * Binds a JSONArray of users to list rows showing profile, name, designation and an optional
 * follow toggle. getView writes each row's position and _id into a JSON tag on the follow button.
 * The click listener reads that tag back, fires the follow URL request and flips the item's
 * following flag locally before refreshing. The overridden notifyDataSetChanged also switches the
 * host activity between its empty view and the list.
 */
package mobi.calrono.app.feeds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedLikesAdapter extends JsonArrayAdapter {

	FeedLikesActivity activity;
	/**
	 * Only the three-argument constructor can set this to false. When it is false, getView sets no
	 * tag, image, visibility or listener on the follow button, so the button keeps its layout
	 * defaults.
	 */
	boolean showFollowButton = true;

	FeedLikesAdapter(FeedLikesActivity activity, JSONArray items) {
		super(activity, items);
		this.activity = activity;
	}

	FeedLikesAdapter(FeedLikesActivity activity, JSONArray items, boolean showFollowButton) {
		super(activity, items);
		this.activity = activity;
		this.showFollowButton = showFollowButton;
	}

	static class LikesViewHolder {
		private TextView nameView, designationView;
		private CircularImageView profileImage;
		private View profileSection;
		private ImageView followButton;
	}

	@Override
	public int getCount() {
		return items.length();
	}

	/**
	 * Rows are always read straight from items by position, so getItem returns null and getItemId
	 * returns 0.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Depends on getView having stored a JSON tag on the clicked view. A tag that fails to parse
	 * ends in a printed JSONException and no request. Unfollowing asks for confirmation first,
	 * while following acts at once. In both cases the local flag changes right after the request
	 * is started, without waiting for its reply.
	 */
	public View.OnClickListener createFollowClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				try {
					final JSONObject feedData = new JSONObject();
					final JSONObject body = new JSONObject();
					// Re-parsing the tag's text gives a fresh copy holding position and _id. Only
					// those two fields are read from it.
					final JSONObject tag = new JSONObject(view.getTag().toString());

					JsonUtils.put(body, "url", ApiConfig.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/follow/" + tag.optString("_id") + "/");
					// The choice uses the item's current following flag, not the copy written into
					// the tag at bind time. Both follow and unfollow send the same URL.
					if (items.optJSONObject(tag.optInt("position")).optBoolean("following")) {
						DialogUtils.showConfirmDialog(activity, "Are you sure to unfollow?", R.drawable.icon_unfollow_header, activity.getResources().getColor(R.color.logout_header), new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new ApiRequestTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId")).execute(body);
								JsonUtils.put(items.optJSONObject(tag.optInt("position")), "following", Boolean.FALSE);
								notifyDataSetChanged();
								DialogUtils.dialog.hide();
							}
						}, null, "Unfollow");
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LikesViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.assign_list, parent, false);
			holder = new LikesViewHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
			holder.profileImage = (CircularImageView) convertView.findViewById(R.id.profilePic);
			holder.profileSection = convertView.findViewById(R.id.profileSection);
			holder.followButton = (ImageView) convertView.findViewById(R.id.followButton);
			convertView.setTag(holder);
		} else {
			holder = (LikesViewHolder) convertView.getTag();
		}
		JSONObject item = items.optJSONObject(position);
		DialogUtils.bindProfileSection(holder.profileSection, item);
		holder.nameView.setText(item.optString("name"));
		holder.nameView.setTag(item.optString("_id"));
		DialogUtils.setDesignation(item, holder.designationView);

		if(showFollowButton) {
			// For example, row 3 with _id "u1" that is followed gets the tag
			// {"position":3,"_id":"u1","following":true}. The following field is added after
			// setTag, but it is the same object, so it still appears in the tag.
			JSONObject tag = new JSONObject();
			JsonUtils.put(tag, "position", position);
			JsonUtils.put(tag, "_id", item.optString("_id"));

			holder.followButton.setTag(tag);

			if (item.optBoolean("following")) {
				holder.followButton.setImageResource(R.drawable.following_user_vector);
				JsonUtils.put(tag, "following", Boolean.TRUE);
			} else {
				holder.followButton.setImageResource(R.drawable.follow_user_vector);
				JsonUtils.put(tag, "following", Boolean.FALSE);
			}

			// The signed-in user's own row is matched case-insensitively. INVISIBLE hides the
			// button but keeps its space, so rows stay aligned.
			if (item.optString("_id").equalsIgnoreCase(activity.accountDetails.optString("userId"))) {
				holder.followButton.setVisibility(View.INVISIBLE);
			} else {
				holder.followButton.setVisibility(View.VISIBLE);
				holder.followButton.setOnClickListener(createFollowClickListener());
			}
		}
		return convertView;
	}

	/**
	 * Runs after every local change, so an empty list shows the activity's empty view and a
	 * non-empty one hides the error view.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (items.length() == 0) {
			activity.showEmptyView();
		} else {
			activity.errorView.setVisibility(View.GONE);
		}
	}


}
