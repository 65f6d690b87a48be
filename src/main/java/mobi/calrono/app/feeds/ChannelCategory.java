/*
 * Picker screen that lists categories through CategoryAdapter, built from the category passed in
 * the launching intent, and returns the row the user taps. A tap puts the chosen entry back under
 * the same "category" extra, sets result code 1 and finishes. The toolbar is themed in onCreate
 * and gets its title and close icon later, in onCreateOptionsMenu.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

public class ChannelCategory extends BaseActivity {
    ListView categoryList;
    Toolbar toolbar;

    CategoryAdapter adapter;
    String category;

    /**
     * Must run before onCreateOptionsMenu, which uses the inherited toolbarController assigned
     * here; it also applies the light theme's status bar color.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);

        AppTheme theme = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);

        applyThemeColors(theme.statusBarColor);
        this.toolbarController = new ToolbarController(toolbar, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_channel_category);

        categoryList = (ListView) findViewById(R.id.categoryList);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setupToolbar();

        // getStringExtra returns null when the caller supplied no "category" extra, and that null
        // is passed straight to the adapter.
        category = getIntent().getStringExtra("category");

        adapter = new CategoryAdapter(this, category);

        categoryList.setAdapter(adapter);

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes adapter.categories directly, so list rows must line
                // up one-to-one with that array. The caller receives the chosen value with result
                // code 1.
                Intent intent = new Intent();
                intent.putExtra("category", adapter.categories[position]);
                setResult(1, intent);
                finish();
            }
        });
    }

    @Override
    public String getTitleText() {
        // Returns null; the visible title is set on the toolbar in onCreateOptionsMenu instead.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close icon finishes without calling setResult, so the caller gets the default
        // cancelled result and no category.
        toolbarController.setTitle(getString(R.string.channel_category));
        toolbarController.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp));
        toolbarController.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        return true;
    }
}
