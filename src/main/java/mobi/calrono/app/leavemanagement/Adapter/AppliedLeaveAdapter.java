/*
 * Shows a JSONArray of leave balances in a RecyclerView, one leave_balance_rowitem row per entry.
 * BalanceHolder looks up the row's two TextViews once, and onBindViewHolder fills them by
 * position. The whole array is swapped through updateData, which redraws every row.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import mobi.calrono.app.fair_exports.R;

/**
 * Lists the leave types of a balance list as "balance / available" under the type name.
 */
public class AppliedLeaveAdapter extends RecyclerView.Adapter<AppliedLeaveAdapter.BalanceHolder> {

  public JSONArray data;

  public AppliedLeaveAdapter(JSONArray leaves) {
    // A null array becomes an empty one, so getItemCount can call length without a check.
    this.data = leaves != null ? leaves : new JSONArray();
  }

  /**
   * Only calls updateData, so it treats null the same way.
   */
  public void updateLeaves(JSONArray leaves) {
    updateData(leaves);
  }

  public void updateData(JSONArray leaves) {
    this.data = leaves != null ? leaves : new JSONArray();
    notifyDataSetChanged();
  }

  @Override
  public BalanceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leave_balance_rowitem, parent, false);
    return new BalanceHolder(view);
  }

  @Override
  public void onBindViewHolder(BalanceHolder holder, int position) {
    JSONObject leave = data.optJSONObject(position);
    String type = leave.optString("type");
    if (!type.isEmpty()) {
      // Only the first character is upper-cased and the rest is left as is, so "sick leave"
      // becomes "Sick leave". An empty type is skipped so substring is not called on it.
      type = type.substring(0, 1).toUpperCase() + type.substring(1);
    }
    holder.leaveName.setText(type);
    // optString gives an empty string for a missing key, so a balance of 3 with no available value
    // shows "3 / ".
    holder.balanceText.setText(leave.optString("balance") + " / " + leave.optString("available"));
  }

  @Override
  public int getItemCount() {
    return data.length();
  }

  static class BalanceHolder extends RecyclerView.ViewHolder {
    TextView leaveName, balanceText;

    BalanceHolder(View itemView) {
      super(itemView);
      leaveName = itemView.findViewById(R.id.txt_leaveName);
      balanceText = itemView.findViewById(R.id.txt_no_of_days);
    }
  }
}
