/*
 * Shows a paged list of users for an id and type passed in the launching intent. onCreate binds
 * the views, reads the extras into LeaveDetailsParams and builds a view model from them through a
 * factory. The view model's paged user list feeds the adapter, and its loading state toggles the
 * progress bar. The toolbar title comes from the title extra once the options menu is created.
 */
package mobi.calrono.app.myday;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;
import mobi.calrono.app.myday.leave.MyDayOnLeaveAdapter;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

public class MydayOnLeaveDetails extends BaseActivity {

    RecyclerView recyclerView;
    Toolbar toolbar;
    ProgressBar progressBar;

    MyDayOnLeaveAdapter adapter;
    MyDayOnLeaveViewModel viewModel;

    LeaveDetailsParams detailsParams;

    /**
     * A missing extra leaves the id or the type null.
     */
    private void readIntentExtras() {
        detailsParams = new LeaveDetailsParams();
        detailsParams.setId(getIntent().getStringExtra("_id"));
        detailsParams.setType(getIntent().getStringExtra("type"));
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.loader);
        setSupportActionBar(toolbar);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new MyDayOnLeaveAdapter();
        recyclerView.setAdapter(adapter);
        AppTheme theme = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
        // toolbarController is inherited from BaseActivity. It is assigned here, before
        // onCreateOptionsMenu uses it.
        toolbarController = new ToolbarController(toolbar, theme);

        setStatusBarColor(theme.statusBarColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myday_on_leave_details);

        initViews();

        readIntentExtras();

        // Must run after readIntentExtras, because the factory takes detailsParams.
        // ViewModelProviders returns the existing view model on recreation, so the params from the
        // first creation stay in effect.
        viewModel = androidx.lifecycle.ViewModelProviders.of(this,
                new MyDayOnLeaveViewModelFactory(detailsParams)
        ).get(MyDayOnLeaveViewModel.class);

        viewModel.userList.observe(this, new Observer<PagedList<TeamUpdateUserModel>>() {
            @Override
            public void onChanged(PagedList<TeamUpdateUserModel> feeds) {

                adapter.submitList(feeds);
            }
        });

        viewModel.loadingState.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String state) {
                // Only the initial loading state shows the progress bar; every other state hides
                // it.
                if (state.equals("initialLoading")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        toolbarController.setTitle(getIntent().getStringExtra("title"));
        toolbarController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return true;
    }

    /**
     * Returns null, since the title is set through the toolbar controller in onCreateOptionsMenu.
     */
    @Override
    public String getTitleText() {
        return null;
    }
}
