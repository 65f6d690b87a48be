/*
 * Binds each member object of the members array to a recycled assign_list row: profile section,
 * name, designation, and an admin badge after the name. A holder is kept under a view-id tag,
 * while the plain tag is rewritten with the position on every bind, so the view handed to
 * displayPopUp carries the current member's position.
 */
package mobi.calrono.app.feeds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The members of a group on the group screen, admins marked with a badge. A long press on a row
 * opens the member menu through NewGroupActivity.displayPopUp; the row's tag is its position.
 */
public class GroupMembersAdapter extends BaseAdapter {

	NewGroupActivity activity;
	/**
	 * Read on every call, so changes to this array show once the list refreshes.
	 */
	public JSONArray members;

	static class MemberViewHolder {
		private TextView nameView, designationView;
		private View profileSection;
	}

	GroupMembersAdapter(NewGroupActivity activity, JSONArray members) {
		this.activity = activity;
		this.members = members;
	}

	@Override
	public int getCount() {
		return members.length();
	}

	@Override
	public Object getItem(int position) {
		return members.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.assign_list, parent, false);
			holder = new MemberViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
			holder.profileSection = convertView.findViewById(R.id.profileSection);
			// The shared row layout's follow button is hidden for members.
			convertView.findViewById(R.id.followButton).setVisibility(View.GONE);
			// Set only when the row is created; it still fits after reuse because the position
			// comes from the tag.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					activity.displayPopUp(v);
					return true;
				}
			});
			// Keyed tag, because the plain tag holds the position.
			convertView.setTag(R.id.tvName, holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag(R.id.tvName);
		}
		convertView.setTag(position);
		JSONObject member = members.optJSONObject(position);
		DialogUtils.bindProfileSection(holder.profileSection, member);
		holder.nameView.setText(member.optString("name"));
		DialogUtils.setDesignation(member, holder.designationView);
		if (member.optBoolean("admin")) {
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.admin_small_vector, 0);
		} else {
			// A recycled row may still carry the badge from an admin's row, so it is cleared here.
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		return convertView;
	}
}
