/*
 * A list adapter that shows a JSON array of date entries, each with a checkbox, and tracks which
 * ones the user has ticked. setDates and appendDates supply the rows, and getView binds each row.
 * Ticks go into selectedDates, which is keyed by each entry's "date" string. Clicking either the
 * row or its checkbox toggles that key after a short delay and then redraws the list. appendDates
 * adds only dates not already shown, filtering them off the main thread, and records each added
 * date string in addedDates.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

class CompOffDatesAdapter extends BaseAdapter {
  /**
   * Backing rows, null until setDates or appendDates runs; getCount treats null as zero rows.
   */
  private JSONArray dates;
  /**
   * Holds bare date strings, not the entry objects, for dates added after the first load.
   */
  JSONArray addedDates = new JSONArray();
  /**
   * Keyed by the "date" string, so two entries with the same date count as one selection and a
   * later put replaces the earlier object.
   */
  Map<String, JSONObject> selectedDates = new HashMap<>();
  FontProvider typefaces;

  public CompOffDatesAdapter(Context context) {
    typefaces = FontProvider.getInstance(context);
  }

  /**
   * A fresh listener is built on every bind and attached to both the row and its checkbox, so both
   * toggle the same way.
   */
  private View.OnClickListener createItemClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // The toggle runs 100 ms later on the view's handler, so the position is read at run time
        // from whatever the row was last bound to.
        view.postDelayed(new Runnable() {
          @Override
          public void run() {
            // For a row click this finds the checkbox inside the row; for a checkbox click,
            // findViewById returns the checkbox itself because its own id matches.
            int position = (int) ((CheckBox) view.findViewById(R.id.check)).getTag();
            JSONObject dateObj = dates.optJSONObject(position);
            // Toggle rule: an absent date is added with its entry object, and a present date is
            // removed.
            if (selectedDates.get(dateObj.optString("date")) == null) {
              selectedDates.put(dateObj.optString("date"), dateObj);
            } else {
              selectedDates.remove(dateObj.optString("date"));
            }
            notifyDataSetChanged();
          }
        }, 100);

      }
    };
  }

  /**
   * Linear scan comparing only the "date" strings, so each call costs one pass over the current
   * rows.
   */
  private boolean containsDate(JSONObject newDate) {
    for (int i = 0; i < dates.length(); i++) {
      JSONObject date = dates.optJSONObject(i);
      if (date.optString("date").equals(newDate.optString("date"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null input is ignored, and a repeated date overwrites the earlier selection; no redraw is
   * triggered here, so ticks appear on the next bind.
   */
  public void addSelections(JSONArray selections) {
    if (selections != null) {
      for (int i = 0; i < selections.length(); i++) {
        JSONObject object = selections.optJSONObject(i);
        selectedDates.put(object.optString("date"), object);
      }
    }
  }

  /**
   * Appends date strings as given, duplicates included, and does not redraw.
   */
  public void addAddedDates(JSONArray addedDateList) {
    if (addedDateList != null) {
      for (int i = 0; i < addedDateList.length(); i++) {
        addedDates.put(addedDateList.optJSONObject(i).optString("date"));
      }
    }
  }

  /**
   * Builds a new array in HashMap iteration order, which need not match the order of the rows on
   * screen.
   */
  public JSONArray getSelectedDates() {
    JSONArray array = new JSONArray();
    Set<Map.Entry<String, JSONObject>> entrySet = selectedDates.entrySet();
    for (Map.Entry<String, JSONObject> entry : entrySet) {
      array.put(entry.getValue());
    }
    return array;
  }

  @Override
  public int getCount() {
    return dates == null ? 0 : dates.length();
  }

  @Override
  public Object getItem(int position) {
    return dates.optJSONObject(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    DateItemHolder holder;
    // A new view is inflated only when none is recycled; the holder cached in its tag saves
    // repeated findViewById calls.
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comp_off_dates_list_item, parent, false);
      holder = new DateItemHolder();
      holder.checkBox = convertView.findViewById(R.id.check);
      holder.dateText = convertView.findViewById(R.id.date);
      holder.sessionText = convertView.findViewById(R.id.session);
      convertView.setTag(holder);
      // Typefaces are set only at inflation because recycled views keep them.
      holder.dateText.setTypeface(typefaces.getTypeface());
      holder.sessionText.setTypeface(typefaces.getTypeface());
    } else {
      holder = (DateItemHolder) convertView.getTag();
    }
    // The position is stored on the checkbox so the delayed click handler can find the entry
    // later.
    holder.checkBox.setTag(position);
    // The checked state is recomputed on every bind because a recycled view still shows its
    // previous row's state.
    if (selectedDates.get(dates.optJSONObject(position).optString("date")) != null) {
      holder.checkBox.setChecked(true);
    } else {
      holder.checkBox.setChecked(false);
    }
    holder.dateText.setText(dates.optJSONObject(position).optString("date"));
    holder.sessionText.setText(dates.optJSONObject(position).optString("working_time_display"));
    convertView.setOnClickListener(createItemClickListener());
    holder.checkBox.setOnClickListener(createItemClickListener());
    return convertView;
  }

  /**
   * Replaces the rows by reference; selectedDates and addedDates are left unchanged.
   */
  void setDates(JSONArray dates) {
    this.dates = dates;
    notifyDataSetChanged();
  }

  /**
   * Null input is ignored. With nothing loaded, the new array is used as it is. Otherwise only
   * entries with unseen dates are picked off the main thread, then appended, recorded in addedDates
   * and refreshed in onPostExecute.
   */
  public void appendDates(final JSONArray newDates) {
    if (newDates == null) {
      return;
    }
    // With nothing shown, the new array simply becomes the rows, and none of its dates are
    // recorded in addedDates.
    if (dates == null || dates.length() == 0) {
      this.dates = newDates;
      notifyDataSetChanged();
    } else {
      // The thread-pool executor lets this task run without queuing behind other AsyncTasks on the
      // default serial executor.
      new AsyncTask<Void, Void, JSONArray>() {
        @Override
        protected JSONArray doInBackground(Void... params) {
          JSONArray unseen = new JSONArray();
          // seen also removes duplicates within newDates itself: two entries sharing a date that
          // is not yet shown yield only the first one.
          Set<String> seen = new HashSet<>();
          for (int i = 0; i < newDates.length(); i++) {
            JSONObject newDate = newDates.optJSONObject(i);
            if (!containsDate(newDate) && seen.add(newDate.optString("date"))) {
              unseen.put(newDate);
            }
          }
          return unseen;
        }

        @Override
        protected void onPostExecute(JSONArray unseen) {
          super.onPostExecute(unseen);
          for (int i = 0; i < unseen.length(); i++) {
            dates.put(unseen.optJSONObject(i));
            addedDates.put(unseen.optJSONObject(i).optString("date"));
          }
          notifyDataSetChanged();
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
  }

  class DateItemHolder {
    CheckBox checkBox;
    TextView dateText, sessionText;
  }
}
