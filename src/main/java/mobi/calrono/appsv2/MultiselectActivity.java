package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checklist for a multi-select field ("appData"). The choices are the field's "options", or the
 * "products" extra for inventory fields; "selectedList" ticks the current ones. Done returns
 * result code 1 with the ticked options as a JSON array under "data".
 */
public class MultiselectActivity extends BaseActivity {
    public DropdownActivity.AppFonts app;
    JSONObject field;
    MultiselectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown_list);
        app = new DropdownActivity.AppFonts(FontProvider.getInstance(this));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        field = DropdownActivity.parseObject(getIntent().getStringExtra("appData"));
        setTitle(field.optString("lbl"));

        JSONArray options = getIntent().getStringExtra("products") != null
                ? DropdownActivity.parseArray(getIntent().getStringExtra("products"))
                : field.optJSONArray("options");
        if (options == null) options = new JSONArray();
        adapter = new MultiselectAdapter(this, options);
        if (getIntent().getStringExtra("selectedList") != null) {
            adapter.addAll(DropdownActivity.parseArray(getIntent().getStringExtra("selectedList")));
        }
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        TextView emptyView = findViewById(R.id.emptyMsg);
        emptyView.setVisibility(options.length() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            JSONArray data = new JSONArray();
            for (JSONObject option : adapter.selected.values()) {
                data.put(option);
            }
            Intent intent = new Intent();
            intent.putExtra("fieldId", field.optString("_id"));
            intent.putExtra("field", field.toString());
            intent.putExtra("data", data.toString());
            setResult(1, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
