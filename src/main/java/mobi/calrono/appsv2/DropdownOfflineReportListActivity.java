/*
 * onCreate parses the field with DropdownActivity's helpers and fills selected from the
 * "selectedList" extra. It then reads the options stored for the field's "source_id" from
 * AppDatabase. The parsed array goes to OfflineReportListAdapter, and its object entries are also
 * copied into adapter.items, which decides whether the empty message shows. The selected map is
 * shared with the adapter, and Done sends back whatever it then holds.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picker for a dropdown whose records are kept on the device ("offline_available"). The records
 * are the options stored for the field's source_id; the rows and the single-select answer come
 * from OfflineReportListAdapter. A multi-select returns result code 1 with the chosen records as a JSON
 * array under "data" when Done is tapped.
 */
public class DropdownOfflineReportListActivity extends BaseActivity {
    JSONObject field;
    String fieldId;
    /**
     * Keyed by "_id" in insertion order, which is the order of the Done array; a repeated id
     * replaces the earlier record.
     */
    Map<String, JSONObject> selected = new LinkedHashMap<>();
    OfflineReportListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown_report_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        field = DropdownActivity.parseObject(getIntent().getStringExtra("appData"));
        fieldId = field.optString("_id");
        toolbar.setTitle(field.optString("lbl"));

        // Only "selectedList" is read here; there is no "dataUUID" path. Text that starts with
        // neither "[" nor "{" leaves the selection empty.
        String selection = getIntent().getStringExtra("selectedList");
        if (selection != null && selection.trim().startsWith("[")) {
            JSONArray array = DropdownActivity.parseArray(selection);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) selected.put(item.optString("_id"), item);
            }
        } else if (selection != null && selection.trim().startsWith("{")) {
            JSONObject item = DropdownActivity.parseObject(selection);
            // A single record without "_id" is stored under the key "".
            selected.put(item.optString("_id"), item);
        }

        // Null or malformed stored options give an empty list rather than an error.
        JSONArray reports = DropdownActivity.parseArray(
                AppDatabase.getInstance(getApplicationContext()).getSourceOptions(field.optString("source_id")));
        adapter = new OfflineReportListAdapter(this, field, reports, fieldId, selected, false);
        for (int i = 0; i < reports.length(); i++) {
            // Entries that are not objects are skipped, so the empty message follows items, not
            // reports.length().
            if (reports.optJSONObject(i) != null) adapter.items.add(reports.optJSONObject(i));
        }
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        TextView emptyView = findViewById(R.id.emptyMsg);
        emptyView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_menu, menu);
        // Done is shown only for a field whose type is exactly "multiSelect".
        menu.findItem(R.id.done).setVisible(field.optString("type").equals("multiSelect"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            JSONArray data = new JSONArray();
            for (JSONObject report : selected.values()) {
                data.put(report);
            }
            Intent intent = new Intent();
            intent.putExtra("fieldId", fieldId);
            intent.putExtra("field", field.toString());
            // Unlike DropdownActivity, the records travel inline in the result as a JSON string.
            intent.putExtra("data", data.toString());
            setResult(1, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
