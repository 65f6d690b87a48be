/*
 * A ListView adapter over a public items array that callers may replace. mode is stored but not
 * read here. Each row uses the platform two-line layout: the type with its first letter
 * capitalized in text1 and the remaining balance in text2.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The leave types of a balance list, each with what is left of it. The mode names the screen the
 * list serves ("apply").
 */
public class LeaveListAdapter extends BaseAdapter {

  public JSONArray items;
  public String mode;
  private final Context context;

  public LeaveListAdapter(Context context, String mode) {
    // Starts with an empty array, so getCount is 0 until items is set.
    this(context, mode, new JSONArray());
  }

  public LeaveListAdapter(Context context, String mode, JSONArray items) {
    this.context = context;
    this.mode = mode;
    this.items = items;
  }

  @Override
  public int getCount() {
    return items != null ? items.length() : 0;
  }

  @Override
  public Object getItem(int position) {
    return items.optJSONObject(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if (row == null) {
      row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }
    JSONObject leave = items.optJSONObject(position);
    String type = leave.optString("type");
    if (!type.isEmpty()) {
      // Only the first character is upper-cased. An empty type is left empty so substring is not
      // called on it.
      type = type.substring(0, 1).toUpperCase() + type.substring(1);
    }
    ((TextView) row.findViewById(android.R.id.text1)).setText(type);
    // When no_balance is true the second line is blank: {"type":"unpaid","no_balance":true} shows
    // "Unpaid" over an empty line. Otherwise the balance string is shown, or an empty one if it is
    // missing.
    String balance = leave.optBoolean("no_balance") ? "" : leave.optString("balance");
    ((TextView) row.findViewById(android.R.id.text2)).setText(balance);
    return row;
  }
}
