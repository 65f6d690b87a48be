/*
 * Shows a searchable list of JSON filter options in a dialog and reports the user's choice to
 * either a multi-select or a single-select listener. Typing in the search box is debounced through
 * SearchTextWatcher and SearchTimerTask. After the delay, SearchRunnable filters the options
 * locally by label. For dialogs built with the multi-select constructor it also sends the phrase
 * to the server through SearchTask, whose results return through onResponse and are merged into
 * the list. The chosen items are kept in selectedItems and compared by each item's "_id". show
 * must run onCreate before setupList binds the adapter, and setRequestData must be called before
 * any server search starts.
 */
package mobi.calrono.app.misdashboard;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.leaderboard.LeaderboardRequestTask;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardFilterDialog extends Dialog implements ResponseCallback {

    public AppTheme theme;
    private ImageView closeButton;
    private String title;
    private TextView titleView;
    private RelativeLayout titleLayout;
    public DashboardFilterActivity.MultiSelectListener multiSelectListener;
    public DashboardFilterActivity.SingleSelectListener singleSelectListener;
    private EditText searchText;
    private RecyclerView filterList;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The full option list. It is restored to the adapter whenever the search box is emptied, and
     * mergeOptions adds server results to it.
     */
    public JSONArray options;
    /**
     * When true, items are toggled with checkboxes and confirmed with the OK button; when false, a
     * single tap calls singleSelectListener at once.
     */
    private boolean multiSelect;
    FilterAdapter adapter;
    private Button okButton;
    private ArrayList<JSONObject> selectedItems;
    private ProgressBar progressBar;
    /**
     * Sent with each server search as the second task argument.
     */
    private String dashboardType;
    // Debounce timer for the search box, replaced on every edit
    Timer searchTimer = new Timer();
    private final long debounceMillis = 300L;

    /**
     * The multi-select constructor creates a SearchTask, which enables server search. The caller
     * still has to set multiSelectListener, theme and, through setRequestData, the endpoint and
     * parameters.
     */
    public DashboardFilterDialog(Activity activity, String dashboardType, JSONArray options) {
        super(activity);
        this.options = options;
        this.multiSelect = true;
        selectedItems = new ArrayList<>();
        this.dashboardType = dashboardType;
        searchTask = new SearchTask();

    }


    /**
     * Keeps the options whose "name" contains the phrase, ignoring case; when "name" is absent,
     * "display_lbl" is checked instead. For example "ab" matches "Abbey" but not "Bay". Matches
     * keep their order from options, and an empty phrase keeps every option.
     */
    final JSONArray filterOptions(String phrase) {
        JSONArray result = new JSONArray();
        for(int i=0; i<this.options.length(); i++) {
            if(this.options.optJSONObject(i).has("name")){
                if (this.options.optJSONObject(i).optString("name").toLowerCase().contains(phrase.toLowerCase())) {
                    result.put(this.options.optJSONObject(i));
                }
            }else {
                if (this.options.optJSONObject(i).optString("display_lbl").toLowerCase().contains(phrase.toLowerCase())) {
                    result.put(this.options.optJSONObject(i));
                }
            }
        }
        return result;
    }

    /**
     * A failure is printed and ignored, so a missing input service cannot stop the row click that
     * calls this.
     */
    private void hideKeyboard() {
        try{
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Visible only while the search box has text; SearchTextWatcher toggles it.
     */
    ImageButton clearButton;

    private void addSearchListener() {
        this.searchText.addTextChangedListener(new SearchTextWatcher(this));
    }


    public void setDialogTitle(String title) {
        this.title = title;
    }

    private void bindColors() {
        this.closeButton.setColorFilter(this.theme.getIconColor());
        this.titleView.setTextColor(this.theme.titleColor);
        this.titleLayout.setBackgroundColor(this.theme.getHeaderColor());

    }

    /**
     * Called from show once the views exist. It points the adapter back at the full options and
     * empties the search box, so each show starts unfiltered while selectedItems is kept.
     */
    public void setupList() {
        if (multiSelect) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
        this.layoutManager = new LinearLayoutManager(getContext());
        filterList.setLayoutManager(this.layoutManager);
        adapter = new FilterAdapter();
        adapter.items = options;
        filterList.setAdapter(adapter);
        // Clearing the text fires SearchTextWatcher, whose empty-text branch also hides the clear
        // button.
        searchText.setText("");
    }

    /**
     * The single-select constructor leaves searchTask null, so typing only filters locally and
     * never queries the server.
     */
    public DashboardFilterDialog(Activity activity, DashboardFilterActivity.SingleSelectListener singleSelectListener, JSONArray options) {
        super(activity);
        this.singleSelectListener = singleSelectListener;
        this.options = options;
        this.multiSelect = false;
        searchTask = null;
        selectedItems = new ArrayList<>();

    }

    // Appends server results that are not yet listed, matched by "_id"
    private void mergeOptions(JSONArray newOptions) {
        for (int i = 0; i < newOptions.length(); i++) {
            boolean exist = false;
            // Each new option is compared with every listed one by "_id", so the cost grows with
            // the product of the two list sizes.
            for (int j = 0; j < adapter.items.length(); j++) {
                if (newOptions.optJSONObject(i).optString("_id").equals(adapter.items.optJSONObject(j).optString("_id"))) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                adapter.items.put(newOptions.optJSONObject(i));
                adapter.notifyDataSetChanged();
                // The same object is also added to options, so later local filtering can find it.
                options.put(newOptions.optJSONObject(i));
            }
        }
    }


    /**
     * Compares by the "_id" string, not by object identity, so an item rebuilt from server JSON
     * still counts as selected.
     */
    private boolean isSelected(JSONObject item) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).optString("_id").equals(item.optString("_id"))) {
                return true;
            }

        }
        return false;
    }

    /**
     * Removes only the first entry with a matching "_id".
     */
    private void deselect(JSONObject item) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).optString("_id").equals(item.optString("_id"))) {
                selectedItems.remove(i);
                break;
            }

        }
    }

    /**
     * Replaces the current selection with the objects of the given array, so those items show as
     * selected when their rows are bound.
     */
    public void setSelectedItems(JSONArray selectedItems) {
        this.selectedItems = DashboardJsonHelper.toJsonObjectList(selectedItems);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_dialog);
        // A no-argument Handler binds to the looper of the thread that creates it, so posted
        // search work runs on the thread that built the dialog.
        handler = new Handler();
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.searchText = (EditText) findViewById(R.id.searchText);
        this.titleView = (TextView) findViewById(R.id.title);
        this.titleView.setText(title);
        this.titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        this.closeButton = (ImageView) findViewById(R.id.cloaseBtn);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.clearButton = findViewById(R.id.clearBtn);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });

        this.filterList = (RecyclerView) findViewById(R.id.filterList);
        okButton = (Button) findViewById(R.id.okBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a selection, the names are joined with ", " in selection order; items named
                // A then B give "A, B". The names are passed to the listener together with the
                // selected objects as a JSONArray. With no selection, a toast is shown and the
                // dialog is left open.
                if(selectedItems.size() != 0) {
                    StringBuilder itemNames = new StringBuilder(selectedItems.get(0).optString("name"));

                    for (int i = 1; i < selectedItems.size(); i++) {

                        itemNames.append(", ").append(selectedItems.get(i).optString("name"));
                    }
                    multiSelectListener.onSelected(itemNames.toString(), DashboardJsonHelper.toJsonArray(selectedItems), DashboardFilterDialog.this);
                }else{
                    Toast.makeText(getContext(), "No item has been selected", Toast.LENGTH_LONG).show();
                }
            }
        });
        addSearchListener();
        // theme must be set before the dialog is first shown, since bindColors reads it here.
        bindColors();
    }


    @Override
    public void show() {
        super.show();
        setupList();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    private JSONObject requestParams;
    private String endpoint;
    Handler handler;


    public void setRequestData(String url, JSONObject params) {
        endpoint = url;
        requestParams = params;
    }

    @Override
    public void onResponse(String result, int responseCode) {

        if (responseCode == 200) {
            JSONObject resultJson = JsonUtils.toJsonObject(result);

            if (resultJson.optBoolean("success")) {
                mergeOptions(resultJson.optJSONArray("options"));
            }

        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Keeps at most one server search in flight: a pending or running task is cancelled before the
     * next one starts.
     */
    public class SearchTask {

        private LeaderboardRequestTask task;

        void search(String s) {
            progressBar.setVisibility(View.VISIBLE);
            if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)){
                task.cancel(true);
            }
            task = new LeaderboardRequestTask(getContext(), 2, DashboardFilterDialog.this);
            // Writes the phrase into the shared requestParams object, so those parameters carry
            // the latest keyword after each search.
            JsonUtils.putValue(requestParams, "searchKeyword", s);
            // Uses the thread-pool executor, so a search is not queued behind other AsyncTasks on
            // the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoint, dashboardType, requestParams.toString());
        }
    }

    /**
     * Null for single-select dialogs; SearchRunnable checks this before starting a server search.
     */
    SearchTask searchTask;


    class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        /**
         * The options currently shown. Filtering replaces this array, and setupList or an empty
         * search box points it back at options.
         */
        JSONArray items;

        /**
         * Shows the label from "name", or from "display_lbl" when "name" is absent. In
         * multi-select mode a checkbox shows whether the item is selected. In single-select mode
         * the checkbox is hidden and the selected row gets a background colour instead.
         */
        @Override
        public void onBindViewHolder(final FilterViewHolder holder, int position) {
            if(items.optJSONObject(position).has("name")){
                holder.nameView.setText(items.optJSONObject(position).optString("name"));
            }else {
                holder.nameView.setText(items.optJSONObject(position).optString("display_lbl"));
            }

            if (multiSelect) {
                if (isSelected(items.optJSONObject(holder.getAdapterPosition()))) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

            } else {
                if (isSelected(items.optJSONObject(holder.getAdapterPosition()))) {
                    holder.itemView.setBackgroundColor(getContext().getResources().getColor(R.color.sky_blue));
                } else {
                    holder.itemView.setBackgroundColor(getContext().getResources().getColor(R.color.whit));
                }
                holder.checkBox.setVisibility(View.GONE);

            }

            // The listener reads holder.getAdapterPosition at click time instead of the bound
            // position, so it still finds the right item if rows have moved.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    if (multiSelect) {
                        if (holder.checkBox.isChecked()) {
                            holder.checkBox.setChecked(false);
                            deselect(items.optJSONObject(holder.getAdapterPosition()));
                        } else {
                            holder.checkBox.setChecked(true);
                            selectedItems.add(items.optJSONObject(holder.getAdapterPosition()));

                        }

                    } else {
                        String name;
                        if(items.optJSONObject(holder.getAdapterPosition()).has("name")){
                            name = items.optJSONObject(holder.getAdapterPosition()).optString("name");
                        }else{
                            name = items.optJSONObject(holder.getAdapterPosition()).optString("display_lbl");
                        }

                        singleSelectListener.onSelected(name, items.optJSONObject(holder.getAdapterPosition()), DashboardFilterDialog.this);
                    }

                    // Rebinds the row so its checkbox or background shows the new selection state.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });


        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_filter_list_item, parent, false);
            return new FilterViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Zero while items is null, before setupList assigns a list.
            return this.items == null ? 0 : this.items.length();
        }


        public class FilterViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public CheckBox checkBox;


            FilterViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.name);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            }

        }
    }

}
