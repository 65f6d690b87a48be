package mobi.calrono.app.feeds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pickable member rows of InviteSelectionActivity. A row is checked when the member is among
 * the activity's selected members, or when the server marks it "selected" (already invited).
 */
public class InviteListAdapter extends JsonArrayAdapter {

	InviteSelectionActivity activity;

	static class InviteViewHolder {
		private TextView nameView, designationView;
		private View profileSection;
		private CheckBox checkBox;
	}

	InviteListAdapter(InviteSelectionActivity activity, JSONArray items) {
		super(activity, items);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		return items.optJSONObject(position);
	}

	/**
	 * Every row has id 0; the list's footer has another, so the click handler can tell them apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InviteViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.feed_invite_item, parent, false);
			holder = new InviteViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
			holder.profileSection = convertView.findViewById(R.id.profileSection);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(holder);
		} else {
			holder = (InviteViewHolder) convertView.getTag();
		}
		JSONObject item = items.optJSONObject(position);
		DialogUtils.bindProfileSection(holder.profileSection, item);
		holder.nameView.setText(item.optString("name"));
		DialogUtils.setDesignation(item, holder.designationView);
		holder.checkBox.setChecked(item.optBoolean("selected")
				|| activity.selectedMembers.containsKey(item.optString("_id")));
		holder.checkBox.setEnabled(!item.optBoolean("selected"));
		return convertView;
	}
}
