package mobi.calrono.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.SuggestionsFragment;

/**
 * Picks tags of the "type" extra, starting from the "tags" extra (a JSON array of names). Done
 * returns the chosen names under "tags" with RESULT_OK; back returns nothing.
 */
public class CalronoTagsActivity extends BaseActivity {

    SuggestionsFragment suggestionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_tags);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.tags);
        // Set before the toolbar becomes the action bar, so the window title does not replace it.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        suggestionsFragment = new SuggestionsFragment();
        Bundle args = new Bundle();
        args.putString("type", getIntent().getStringExtra("type"));
        args.putString("tags", getIntent().getStringExtra("tags"));
        suggestionsFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.holder, suggestionsFragment, "tags")
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        MenuItem item = menu.findItem(R.id.action_done);
        TextView doneButton = item.getActionView().findViewById(R.id.menuItemText);
        doneButton.setText(R.string.done);
        doneButton.setOnClickListener(v -> returnTags());
        return true;
    }

    private void returnTags() {
        Intent data = new Intent();
        data.putExtra("tags", new JSONArray(suggestionsFragment.getSelectedTags()).toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
