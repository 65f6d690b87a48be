package mobi.calrono.appsv2;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.newfeeds.FeedsFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The posts tagged with the "pins" (a JSON array of tags) within one feed: "source" is the feed
 * type and "source_id" its owner (channel, group, event). "title" names the toolbar. The searched
 * tags are kept in searchQuery and searchParams, which the feed rows pass on to the screens they
 * open from here.
 */
public class TagSearchActivity extends BaseActivity {
    public JSONArray searchQuery;
    public JSONArray searchParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        String title = getIntent().getStringExtra("title");
        toolbar.setTitle(title != null ? title : "");

        JSONArray pins;
        try {
            pins = new JSONArray(getIntent().getStringExtra("pins") != null ? getIntent().getStringExtra("pins") : "[]");
        } catch (JSONException e) {
            pins = new JSONArray();
        }
        searchQuery = pins;
        searchParams = pins;

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("_id", getIntent().getStringExtra("source_id"));
            args.putString("type", getIntent().getStringExtra("source"));
            args.putString("tagsType", "tags");
            args.putString("tags", pins.toString());
            Fragment fragment = new FeedsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.layout, fragment).commit();
        }
    }
}
