/*
 * Shows pages of users on leave in a RecyclerView. PagedListAdapter receives paged lists and uses
 * DIFF_CALLBACK to find the rows that changed. onCreateViewHolder inflates myday_on_leave_item
 * into a LeaveUserHolder that caches its views, and onBindViewHolder fills them from one
 * TeamUpdateUserModel.
 */
package mobi.calrono.app.myday.leave;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;

/**
 * The users on leave, one row each with picture, name and leave dates.
 */
public class MyDayOnLeaveAdapter extends PagedListAdapter<TeamUpdateUserModel, MyDayOnLeaveAdapter.LeaveUserHolder> {

    /**
     * Fields are compared through String.valueOf, so a null compares as "null". Two users with
     * null ids therefore count as the same item.
     */
    private static final DiffUtil.ItemCallback<TeamUpdateUserModel> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<TeamUpdateUserModel>() {
                @Override
                public boolean areItemsTheSame(@NonNull TeamUpdateUserModel oldItem, @NonNull TeamUpdateUserModel newItem) {
                    return String.valueOf(oldItem.id).equals(String.valueOf(newItem.id));
                }

                @Override
                public boolean areContentsTheSame(@NonNull TeamUpdateUserModel oldItem, @NonNull TeamUpdateUserModel newItem) {
                    // Only name and both dates count as content, so a change in just the picture,
                    // designations or session keeps the old row.
                    return String.valueOf(oldItem.name).equals(String.valueOf(newItem.name))
                            && String.valueOf(oldItem.fromDate).equals(String.valueOf(newItem.fromDate))
                            && String.valueOf(oldItem.toDate).equals(String.valueOf(newItem.toDate));
                }
            };

    public MyDayOnLeaveAdapter() {
        super(DIFF_CALLBACK);
    }

    @NonNull
    @Override
    public LeaveUserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myday_on_leave_item, parent, false);
        return new LeaveUserHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaveUserHolder holder, int position) {
        TeamUpdateUserModel user = getItem(position);
        // getItem returns null for a placeholder that has not loaded yet, and that row is left
        // unbound.
        if (user == null) {
            return;
        }
        holder.name.setText(user.name);
        String dates = user.fromDate == null ? "" : user.fromDate;
        // The end date is appended only when it is set and differs from the start. From "Mon" to
        // "Wed" gives "Mon - Wed", and from "Mon" to "Mon" gives "Mon".
        if (user.toDate != null && !user.toDate.equals("") && !user.toDate.equals(user.fromDate)) {
            dates = dates + " - " + user.toDate;
        }
        holder.dates.setText(dates);
        // The profile section is bound from a small JSON object holding only name and profile_pic.
        DialogUtils.bindProfileSection(holder.profileSection,
                JsonUtils.buildJson("name", user.name, "profile_pic", user.profilePic));
    }

    /**
     * Looks up the three views once per inflated row, so binding needs no findViewById.
     */
    static class LeaveUserHolder extends RecyclerView.ViewHolder {
        final View profileSection;
        final TextView name;
        final TextView dates;

        LeaveUserHolder(View view) {
            super(view);
            profileSection = view.findViewById(R.id.profileSection);
            name = view.findViewById(R.id.name);
            dates = view.findViewById(R.id.leaveDates);
        }
    }
}
