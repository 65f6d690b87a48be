/*
 * Shows a list of choices passed as a JSON array in the "source" extra and returns the tapped one
 * to the caller. onCreate sets up the toolbar, reads the action, label and source extras, and
 * builds the adapter. The toolbar title and back arrow are set later in onCreateOptionsMenu. A tap
 * returns the choice and its position, then closes the screen.
 */
package mobi.calrono.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;

public class PickItemListActivity extends BaseActivity {
	
	ListView listView;
	PickItemAdapter adapter;
	JSONArray items;
	String action;
	String label;
	Toolbar toolBar;
	
	AppTheme themeColors;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView tv = view.findViewById(R.id.listItem);
			Intent intent = new Intent();
			// For the "address" action the caller gets the whole JSON object at that position; for
			// other actions it gets only the row's displayed text.
			if (action.equals("address")) {
				intent.putExtra("selected", items.optJSONObject(position).toString());
			} else {
				intent.putExtra("selected", tv.getText().toString());
			}
			intent.putExtra("position", position); 
			// The result code is 1, not RESULT_OK (-1), so callers must check for 1.
			setResult(1, intent);
			finish();
		}
	};

	private void readIntentExtras() {
		action = getIntent().getStringExtra("action");
		label = getIntent().getStringExtra("lbl");
		items = JsonUtils.parseJsonArray(getIntent().getStringExtra("source"));
	}

	private void setupAdapter() {
		adapter = new PickItemAdapter(items, this, action);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_item_list);
		toolBar = findViewById(R.id.tool_bar);
		setupToolbar();
		
		listView = findViewById(R.id.itemsList);
		listView.setOnItemClickListener(itemClickListener);
		// Sets a one-dp divider, converted to pixels for this screen's density.
		listView.setDividerHeight(JsonUtils.dpToPx(1, this));
		readIntentExtras();
		setupAdapter();
	}
	public void setupToolbar() {
		setSupportActionBar(toolBar);
		themeColors = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
		// onCreateOptionsMenu uses toolbarController, so setupToolbar must run before the menu is
		// created.
		toolbarController = new ToolbarController(toolBar, themeColors);
		setStatusBarColor(themeColors.statusBarColor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		toolbarController.setTitle(label);
		toolbarController.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.app_back_arrow));
		toolbarController.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return true;
	}

	@Override
	public String getAppBarTitle() {
		return null;
	}
}
