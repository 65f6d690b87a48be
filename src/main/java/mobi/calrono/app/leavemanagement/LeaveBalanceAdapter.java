/*
 * A RecyclerView adapter that shows at most four leave balances, each as a capitalised type name
 * and a "balance / available" figure. The public balances list is filled by the caller, and this
 * class never calls notify itself.
 */
package mobi.calrono.app.leavemanagement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj;

public class LeaveBalanceAdapter extends RecyclerView.Adapter<LeaveBalanceAdapter.LeaveBalanceHolder> {

  public List<LeaveBalanceObj> balances = new ArrayList<>();

  @Override
  public void onBindViewHolder(LeaveBalanceHolder holder, int position) {
    LeaveBalanceObj obj = balances.get(position);
    // typeName duplicates the capitalisation below and is not used for display; both use charAt(0)
    // or substring(0, 1), so an empty type string throws here.
    String typeName = "" + String.valueOf(obj.getType().charAt(0)).toUpperCase() + obj.getType().subSequence(1, obj.getType().length());
    String type = obj.getType();
    // Upper-cases only the first character: "casual" becomes "Casual".
    String firstLetterWord = type.substring(0, 1).toUpperCase();
    type = firstLetterWord + type.substring(1);
    holder.leaveName.setText(type);
    // For example, a balance of 3 with 12 available shows "3 / 12".
    String balanceString = obj.getBalance() + " / " + obj.getAvailable();
    holder.balanceText.setText(balanceString);
  }

  @Override
  public LeaveBalanceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leave_balance_rowitem, parent, false);
    return new LeaveBalanceHolder(view);
  }

  @Override
  public int getItemCount() {
    // Caps the rows at four: six balances show only the first four, and three show all three.
    return balances.size() <= 4 ? balances.size() : 4;
  }

  class LeaveBalanceHolder extends RecyclerView.ViewHolder {
    TextView leaveName, balanceText;

    public LeaveBalanceHolder(View itemView) {
      super(itemView);
      leaveName = (TextView) itemView.findViewById(R.id.txt_leaveName);
      balanceText = (TextView) itemView.findViewById(R.id.txt_no_of_days);
    }
  }
}
