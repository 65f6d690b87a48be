/*
 * Shows a fixed JSONArray of holidays that is given once to the constructor; no method here
 * replaces it. Each row inflates holiday_row_item, and HolidayHolder keeps the name and date
 * views. Binding turns the dd-MM-yyyy strings into Dates with JsonUtils and formats them back in
 * the "EEE, dd MMM yyyy" pattern.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

/**
 * Lists holidays by name with their day, or their first and last day when they span several.
 */
public class HolidayAdapter extends RecyclerView.Adapter<HolidayAdapter.HolidayHolder> {

  private final JSONArray holidays;

  public HolidayAdapter(JSONArray holidays) {
    // The array is kept as given, so the list shows whatever it holds when rows are bound.
    this.holidays = holidays;
  }

  @Override
  public HolidayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holiday_row_item, parent, false);
    return new HolidayHolder(view);
  }

  @Override
  public void onBindViewHolder(HolidayHolder holder, int position) {
    JSONObject holiday = holidays.optJSONObject(position);
    holder.nameText.setText(holiday.optString("name"));
    // The from date is always shown. The to date is added only under the condition below.
    Date fromDate = JsonUtils.parseDate(holiday.optString("from_date"), "dd-MM-yyyy");
    String dateText = JsonUtils.formatDate(fromDate, "EEE, dd MMM yyyy");
    // The raw strings are compared before parsing. A holiday whose to_date equals its from_date,
    // or that has no to_date, shows a single day. Any other to_date adds " - " and the formatted
    // last day.
    if (holiday.has("to_date") && !holiday.optString("to_date").equals(holiday.optString("from_date"))) {
      Date toDate = JsonUtils.parseDate(holiday.optString("to_date"), "dd-MM-yyyy");
      dateText = dateText + " - " + JsonUtils.formatDate(toDate, "EEE, dd MMM yyyy");
    }
    holder.dateText.setText(dateText);
  }

  @Override
  public int getItemCount() {
    return holidays.length();
  }

  static class HolidayHolder extends RecyclerView.ViewHolder {
    TextView nameText, dateText;

    HolidayHolder(View itemView) {
      super(itemView);
      nameText = itemView.findViewById(R.id.holiday_name);
      dateText = itemView.findViewById(R.id.holiday_date);
    }
  }
}
