/*
 * A ListView adapter over a public leaves array that callers set directly. Rows reuse convertView
 * or inflate the platform's two-line layout. text1 shows the type and status label, and text2
 * shows the date range from one shared LeaveDateUtils. setRowData merges a server result into the
 * matching row object in place and does not notify the list, so the caller must redraw to show it.
 * setDataLoading only stores loadingFlag, which nothing here reads.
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

import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.leavemanagement.LeaveDateUtils;

/**
 * The leave inbox list: one row per applied leave with its type, dates and status.
 */
public class LeaveAdapter extends BaseAdapter {

  /**
   * Public and replaced directly by callers; it starts empty so getCount returns 0.
   */
  public JSONArray leaves = new JSONArray();
  public boolean loadingFlag = false;

  private final Context context;
  private final LeaveDateUtils dateUtils = new LeaveDateUtils();

  public LeaveAdapter(Context context) {
    this.context = context;
  }

  public void setDataLoading(boolean loading) {
    loadingFlag = loading;
  }

  /**
   * Takes the server's answer for one leave: the row with the same _id gets its status and
   * version, and its updating flag is cleared.
   */
  public void setRowData(JSONObject result) {
    // A null result or array returns without changing anything.
    if (result == null || leaves == null) {
      return;
    }
    // leave_id is used when present, and _id otherwise. For example,
    // {"leave_id":"a1","status":"approved"} updates the row whose _id is "a1".
    String leaveId = result.has("leave_id") ? result.optString("leave_id") : result.optString("_id");
    for (int i = 0; i < leaves.length(); i++) {
      JSONObject leave = leaves.optJSONObject(i);
      // The ids must match exactly, and the break stops at the first matching row.
      if (leave != null && leave.optString("_id").equals(leaveId)) {
        // Status and version are copied only when the result has a status; a missing version is
        // stored as 0 by optInt. Without a status, only the updating flag is cleared.
        if (result.has("status")) {
          JsonUtils.putValue(leave, "status", result.optString("status"));
          JsonUtils.putValue(leave, "version", result.optInt("version"));
        }
        JsonUtils.putValue(leave, "updating", false);
        break;
      }
    }
  }

  @Override
  public int getCount() {
    return leaves != null ? leaves.length() : 0;
  }

  @Override
  public Object getItem(int position) {
    return leaves.optJSONObject(position);
  }

  @Override
  public long getItemId(int position) {
    // The position is used as the id, so ids change whenever the array is reordered or replaced.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if (row == null) {
      row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }
    JSONObject leave = leaves.optJSONObject(position);
    JSONObject type = leave.optJSONObject("type");
    // The type may be a nested object holding a "type" string, or a plain string.
    String typeName = type != null ? type.optString("type") : leave.optString("type");
    ((TextView) row.findViewById(android.R.id.text1)).setText(DialogUtils.formatLeaveType(typeName)
            + " - " + DialogUtils.getStatusLabel(leave.optString("status")));
    ((TextView) row.findViewById(android.R.id.text2)).setText(
            dateUtils.formatLeaveRange(leave.optString("applied_from"), leave.optString("applied_to")));
    return row;
  }
}
