/*
 * Shows one project's detail screen. It listens to the project's Firestore document and parses
 * each snapshot into a Projects object. The first usable snapshot works out the user's role,
 * builds the three-tab pager and fills the header; later snapshots refresh the header and the tab
 * fragments. Header actions open an options sheet, and the delete, close, reopen and duplicate
 * choices come back here to be confirmed and written. Opening an editor records currentTab, which
 * saveEditorChanges later reads to decide which project fields to write. The shared fields
 * project, userRole, pagerAdapter and currentTab tie these paths together.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.BaseProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsApi;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectEditorTask;
import mobi.calrono.app.systemapps.projectsandtasks.models.DuplicateResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.EndDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDateData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StartDayData;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TasksFragment;
import mobi.calrono.app.systemapps.projectsandtasks.UsersFragment;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives edit and tab requests from the overview fragment, chosen actions from the options
 * sheet, and the name and copy flags from the duplicate dialog.
 */
public class ProjectsDetailActivity extends BaseProjectActivity implements ProjectOverviewFragment.Listener,
        ProjectOptionsSheet.ProjectActionListener, DuplicateDialog.DuplicateListener {

    /**
     * Set from the "pid" intent extra, and possibly from saved state before that. It is used to
     * build the document path, the open-task query and the activity log entries.
     */
    public String projectId;
    private boolean fromNotification;

    ViewPager viewPager;
    private LinearLayout bottomSheet;

    /**
     * Handle of the snapshot listener. onDestroy removes it so that no further snapshots reach
     * this screen.
     */
    private ListenerRegistration listenerRegistration;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Editor id chosen in openEditor. saveEditorChanges switches on it: 0 is the name, 1 the
     * dates, 3 the description and 5 the tags.
     */
    private int currentTab = 0;

    /**
     * Latest parsed project, possibly restored from saved state. A failed parse leaves the
     * previous value in place.
     */
    public Projects project = null;
    /**
     * -1 means not a member, 0 means admin and 2 means user. updateActionsVisibility also treats 3
     * like 2.
     */
    public int userRole = -1;

    // UI
    ConstraintLayout headerLayout;

    TabLayout tabLayout;
    private TextView statusText;
    private TextView nameText;
    private TextView daysLeftText;
    private TextView percentText;
    private ImageView actionsIcon;
    private ImageView lockedIcon;
    private ImageView clockIcon;
    private ImageView closeIcon;

    /**
     * The first usable snapshot builds the pager, and every later snapshot only rebinds it.
     */
    private boolean firstLoad = true;
    /**
     * Stays null until setupPager runs, which happens only for members. bindProject does nothing
     * while it is null.
     */
    private ProjectPagerAdapter pagerAdapter;

    private ProgressDialog progressDialog;
    /**
     * Kept so that onDestroy can cancel a duplicate request that is still running.
     */
    private ApiCall<DuplicateResponse> cloneCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved values are read before super.onCreate, so the fields already hold them while the
        // base class sets up.
        if (savedInstanceState != null) {
            projectId = savedInstanceState.getString("pid");
            project = savedInstanceState.getParcelable("project");
            userRole = savedInstanceState.getInt("currentUserRole", -1);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects_detail);

        // readIntent runs after the restore, so the intent's "pid" replaces the restored id, and a
        // missing extra makes it null. bindViews must come before setupToolbar, which styles the
        // bound text views and tab bar. Subscribing comes last because the snapshot handler
        // touches those views.
        readIntent();
        bindViews();
        setupToolbar();
        loadProject();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops snapshot callbacks from reaching a destroyed activity.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }

        if (cloneCall != null) {
            cloneCall.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("pid", projectId);
        outState.putParcelable("project", project);
        outState.putInt("currentUserRole", userRole);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getAnalyticsName() {
        return "projects";
    }

    @Override
    protected void onEditorClosed() {

    }

    private void readIntent() {
        // The notification flag defaults to false when the extra is absent.
        projectId = getIntent().getStringExtra("pid");
        fromNotification = getIntent().getBooleanExtra("notification", false);
    }

    private void bindViews() {
        // title is the inherited field that setupToolbar shows.
        title = getString(R.string.project);
        headerLayout =  findViewById(R.id.projectMonitor);
        viewPager = findViewById(R.id.viewPager);
        // With three pages, a limit of 2 on each side keeps every tab's fragment alive. This keeps
        // the adapter's fragment references usable in bindProject.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = findViewById(R.id.tabLayout);

        toolbar = findViewById(R.id.tool_bar);
        statusText = findViewById(R.id.status);
        nameText = findViewById(R.id.projectName);
        daysLeftText = findViewById(R.id.daysLeft);
        percentText = findViewById(R.id.percentComplete);
        actionsIcon = findViewById(R.id.popupActions);
        lockedIcon  = findViewById(R.id.lockedImage);
        clockIcon = findViewById(R.id.clockImg);
        closeIcon = findViewById(R.id.close_project);


        // Bottomsheet
        bottomSheet = findViewById(R.id.projectBottomSheet);

        // The options sheet reports the user's choice back through onProjectAction.
        actionsIcon.setOnClickListener(this::onOptionsClicked);
    }

    private void loadProject() {
        subscribeProject();
    }


    // region Project

    private void subscribeProject() {
        // The document path is the account's path, then "projects/", then the project id.
        String url = ProjectsUtils.getAccountPath(getAccountId()) + "projects/" + projectId;
        // Firestore calls the listener once with the current document and again after each change,
        // and every call goes to onProjectSnapshot.
        listenerRegistration = db.document(url)
                .addSnapshotListener((snapshot, e) -> onProjectSnapshot(snapshot, e));
    }

    private void onProjectSnapshot(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        // On a listener error or a missing snapshot, the screen keeps whatever it already shows.
        if (e != null || snapshot == null) {
            String errorMessage = "errorMessage";
            Log.d("projectsapp", errorMessage);
            return;
        }


        try {
            // If parsing throws, project keeps its previous value, and the code below rebinds that
            // older object. A document that does not exist parses to null, and then nothing is
            // updated.
            project = snapshot.toObject(Projects.class);

        } catch (Exception exception) {
            Log.d("HUDDLESPARSING", exception.getMessage() + " " + exception.getLocalizedMessage() + " " + snapshot.getData());
        }

        // Skipping work while finishing avoids UI updates after a delete or after the not-a-member
        // dialog has closed the screen.
        if (project != null && !isFinishing()) {
            if (firstLoad) {
                onFirstLoad();
            } else {
                bindProject();
            }
        }
    }

    private void onFirstLoad() {
        // firstLoad is cleared even for non-members. Their later snapshots then go to bindProject,
        // which returns at once because no pager was built.
        firstLoad = false;
        resolveUserRole();
        updateActionsVisibility();
        // Only members get the pager, header and subscribed-update setup. A role of -1 has already
        // hidden the views and shown the leave dialog.
        if (userRole != -1) {
            setupPager();
            onSubscribedUpdate();
            updateHeader();
        }
    }

    private void setupTabs() {
        tabLayout.setBackgroundResource(R.color.projects_detail_bg);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.calrono_title));
    }

    private void bindProject() {
        // This also covers a non-member whose first snapshot never built the pager.
        if (pagerAdapter == null) return;
        // The header comes first, then the role is resolved again, because the project's user list
        // may have changed, for example if the user was removed.
        updateHeader();
        resolveUserRole();
        updateActionsVisibility();
        if (userRole != -1) {
            // TASK
            if (pagerAdapter.overviewFragment != null) {
                pagerAdapter.overviewFragment.refresh();
            }

            if (pagerAdapter.tasksFragment != null) {
                // The task list is reset before the new status list is set, so it rebuilds against
                // the current statuses.
                pagerAdapter.tasksFragment.reset();
                pagerAdapter.tasksFragment.setTaskStatuses(project.getTaskStatuses());
            }

            // USER
            if (pagerAdapter.usersFragment != null) {
                // The users tab gets the fresh role so its controls follow role changes.
                pagerAdapter.usersFragment.setRole(userRole);
            }
        }
    }

    // endregion

    // region Project Actions

    private void onNameClicked(View view) {
        // Editor 0 is the name editor. It is seeded with the displayed name, trimmed.
        openEditor(0, nameText.getText().toString().trim());
    }

    private void onOptionsClicked(View view) {
        // The current status is passed to the sheet when it is created.
        ProjectOptionsSheet actionBottomDialog = ProjectOptionsSheet.createInstance(project.getStatus());
        actionBottomDialog.show(getSupportFragmentManager(), "ActionBottomDialog");

    }

    @Override
    public void onProjectAction(String CASE) {
        // Any action string other than these four is ignored.
        switch (CASE) {
            case "delete":
                showDeleteDialog();
                break;
            case "reopen_project":
                showReopenDialog();
                break;
            case "close_project":
                showCloseDialog();
                break;
            case "duplicate":
                // The cast requires getUsersDetails to return an ArrayList.
                DuplicateDialog duplicateDialog = DuplicateDialog.createInstance(project.getName(), (ArrayList<UsersDetail>) project.getUsersDetails());
                duplicateDialog.show(getSupportFragmentManager(), "Duplicate Dialog");
                break;
        }
    }

    @Override
    public void onDuplicateProject(String name, boolean copyUsers, boolean copyTasks) {
        // The progress dialog is shown first, and each network callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cloning");
        progressDialog.show();

        // The request is a JSON object naming the source document and the copy choices, plus
        // device details. copy_users is written twice; the later put replaces the first, so the
        // value sent is the copyUsers argument.
        JSONObject body = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("deviceName", Build.DEVICE);
            deviceInfo.put("deviceVersion", Build.PRODUCT);
            deviceInfo.put("type", "android");
            body.put("doc_id", project.getDocumentId());
            body.put("project", true);
            body.put("copy_users",true);
            body.put("device_info", deviceInfo);
            body.put("cloned_project_name", name);
            body.put("copy_users", copyUsers);
            body.put("copy_tasks", copyTasks);
            // send_notification is present only when users are copied.
            if (copyUsers) {
                body.put("send_notification", copyUsers);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The whole JSON travels as the single multipart form field "bulkData".
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", body.toString())
                .build();
        cloneCall = ApiClient.getInstance(this).create(ProjectsApi.class).duplicateProject(formBody);
        cloneCall.enqueue(new ApiCallback<DuplicateResponse>() {
            @Override
            public void onNetworkError(IOException e) {
                progressDialog.dismiss();
                Toast.makeText(ProjectsDetailActivity.this, getString(R.string.no_network_conn_available), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(ProjectsDetailActivity.this, getString(R.string.some_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                Toast.makeText(ProjectsDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(DuplicateResponse response) {
                progressDialog.dismiss();
                // A response with its success flag false shows the server's error text when there
                // is one. Otherwise the generic failure message is shown through onFailure.
                if (!response.getSuccess()) {
                    if (response.getError() != null) {
                        Toast.makeText(ProjectsDetailActivity.this, response.getError(), Toast.LENGTH_SHORT).show();
                    } else {
                        onFailure(new Throwable());
                    }
                }

            }
        });
    }

    /**
     * Derives the lock state from the project: a duplication in progress locks the screen and
     * warns with a snackbar; a closed project locks it with the closed gradient; anything else
     * unlocks it. It runs at the end of updateActionsVisibility so it can override the visibility
     * set there.
     */
    private void updateLockState() {
        Snackbar snackbar;
        if (project.getDuplicationInProgress() || project.getStatus().equals("closed")) {
            this.locked = true;
            // Removing the name listener stops editing while locked, even for admins.
            nameText.setOnClickListener(null);
            if (project.getDuplicationInProgress() != null && project.getDuplicationInProgress()) {
                // Admins lose the actions icon during duplication. The other roles already had it
                // hidden.
                if ((userRole == 0))
                    actionsIcon.setVisibility(View.GONE);
                lockedIcon.setVisibility(View.VISIBLE);
                headerLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.project_header_gradient));
                // Each call made while duplication is flagged shows a new indefinite snackbar,
                // which happens once per snapshot.
                snackbar = buildLockSnackbar(R.string.project_replication_msg);
                snackbar.show();
            } else {
                if (userRole == 0)
                    actionsIcon.setVisibility(View.VISIBLE);
                headerLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.project_header_gradient_closed));
                lockedIcon.setVisibility(View.GONE);
                Log.i("PROJECT", "ARE WE HERE");
            }
        } else {
            this.locked =  false;
            lockedIcon.setVisibility(View.GONE);
            if (userRole == 0) {
                actionsIcon.setVisibility(View.VISIBLE);
            }
            headerLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.project_header_gradient));
        }
    }

    /**
     * Builds a red snackbar anchored to the pager, with a lock icon and an OK action that
     * dismisses it. It stays until it is dismissed.
     */
    private Snackbar buildLockSnackbar(int messageRes) {
        final Snackbar snackbar = Snackbar.make(viewPager, messageRes, Snackbar.LENGTH_INDEFINITE);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.soft_red));
        // snackbar_text is the Material snackbar's own message view.
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_image, 0, 0, 0);
        int drawablePadding = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        textView.setCompoundDrawablePadding(drawablePadding);

        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        return snackbar;
    }

    private void showDeleteDialog() {
        // The user's cached details are stored under "userDetails_" plus the current account id.
        // The last name is appended only when it is non-empty: "First" with "" gives "First", and
        // with "Last" gives "First Last".
        JSONObject userDetails = PrefsHelper.getJsonObject(this, "userDetails_" + PrefsHelper.getString(this, "currentAccountId"));
        String userFirstName = userDetails.optString("firstName");
        String userLastName = userDetails.optString("lastName");
        userFirstName = userFirstName + (!userLastName.equals("") ? " " + userLastName : "");
        final LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userFirstName, userDetails.optString("profilePicThumbnailUrl"));

        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(ProjectsDetailActivity.this);
        builder.setCancelable(false);
        // Not cancelable, so only Yes or No can close the dialog.
        builder.setMessage(R.string.delete_assurance_prompt)
                .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> onDeleteConfirmed(lastUpdatedBy, dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onDeleteConfirmed(final LastUpdatedBy lastUpdatedBy, DialogInterface dialog, int which) {
        // Writes an activity log entry, then marks the project deleted. The trailing updateProject
        // arguments alternate field name and value. The screen closes without waiting for the
        // write.
        Map<String, Object> activity = createActivityLog("project", "deleted", null, "project", new Project(projectId, project.getName()), null);
        updateProject(activity, "projects/", projectId, "deleted", true, "lastUpdatedBy", lastUpdatedBy);
        finish();
    }

    private void showCloseDialog() {
        JSONObject userDetails = PrefsHelper.getJsonObject(this, "userDetails_" + PrefsHelper.getString(this, "currentAccountId"));
        String userFirstName = userDetails.optString("firstName");
        String userLastName = userDetails.optString("lastName");
        userFirstName = userFirstName + (!userLastName.equals("") ? " " + userLastName : "");
        final LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userFirstName, userDetails.optString("profilePicThumbnailUrl"));

        final ProjectActivities.Data data = new ProjectActivities.Data();
        data.setOldValue("opened");
        data.setNewValue("closed");

        // limit(1) fetches at most one open, undeleted task of this project, which is enough to
        // tell whether any exist.
        Task<QuerySnapshot> openTasksTask = db.collection(ProjectsUtils.getAccountPath(getAccountId()) + "tasks/")
                .whereEqualTo("project.id", projectId)
                .whereEqualTo("deleted", false)
                .whereEqualTo("closed", false)
                .limit(1L)
                .get();

        openTasksTask.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // If the query fails, no dialog appears and the project is not changed.
                if (task.isSuccessful()) {
                    QuerySnapshot snapshot = task.getResult();
                    String msg;
                    if ((snapshot != null) && (snapshot.size() > 0)) {
                        msg = "You still have open tasks.Are you sure to close?";
                    } else {
                        msg = "Are you sure to close?";
                    }
                    AlertDialog.Builder builder = null;
                    builder = new AlertDialog.Builder(ProjectsDetailActivity.this);

                    builder.setCancelable(false);
                    builder.setMessage(msg)
                            .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> closeProject(lastUpdatedBy, dialog, which))
                            .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            // Closing sets the status to "closed" and readOnly to true, with a "closed" activity
            // entry. The next snapshot then locks the screen.
            private void closeProject(final LastUpdatedBy lastUpdatedBy, DialogInterface dialog, int which) {
                Map<String, Object> activity = createActivityLog("project", "closed", null, "project", new Project(projectId, project.getName()), null);
                updateProject(activity, "projects/", projectId, "status", "closed",
                        "readOnly", true, "lastUpdatedBy", lastUpdatedBy);
            }
        });
    }

    private void showReopenDialog() {
        JSONObject userDetails = PrefsHelper.getJsonObject(this, "userDetails_" + PrefsHelper.getString(this, "currentAccountId"));
        String userFirstName = userDetails.optString("firstName");
        String userLastName = userDetails.optString("lastName");
        userFirstName = userFirstName + (!userLastName.equals("") ? " " + userLastName : "");
        final LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userFirstName, userDetails.optString("profilePicThumbnailUrl"));

        final ProjectActivities.Data data = new ProjectActivities.Data();
        data.setOldValue("closed");
        data.setNewValue("opened");

        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(ProjectsDetailActivity.this);
        builder.setCancelable(false);
        builder.setMessage(R.string.reopen_assurance_prompt)
                .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> onReopenConfirmed(lastUpdatedBy, dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reopening reverses a close: the status becomes "opened", readOnly becomes false, and an
     * "opened" entry is logged.
     */
    private void onReopenConfirmed(final LastUpdatedBy lastUpdatedBy, DialogInterface dialog, int which) {

        Map<String, Object> activity = createActivityLog("project", "opened", null, "project", new Project(projectId, project.getName()), null);
        updateProject(activity, "projects/", projectId, "status", "opened",
                "readOnly", false, "lastUpdatedBy", lastUpdatedBy);
    }

    // endregion

    private void updateHeader() {
        statusText.setText(ProjectsUtils.getStatusLabel(getApplicationContext(), project.getStatus()));
        // The close icon is shown only for a closed project.
        if ((project.getStatus() != null) && (project.getStatus().equals("closed"))) {
            closeIcon.setVisibility(View.VISIBLE);
        } else closeIcon.setVisibility(View.GONE);

        // Missing timestamps stay null, and getDaysLeft receives them as they are.
        Date strStartDate = (project.getStartDate() == null) ? null : project.getStartDate().toDate();
        Date strEndDate = (project.getEndDate() == null) ? null : project.getEndDate().toDate();

        nameText.setText(project.getName());
        String daysLeft = ProjectsUtils.getDaysLeft(this, strStartDate, strEndDate);
        daysLeftText.setText(daysLeft);

        // A closed project hides both the days-left text and its clock icon.
        if (project.getStatus().equals("closed")) {
            daysLeftText.setVisibility(View.INVISIBLE);
            clockIcon.setVisibility(View.INVISIBLE);
        } else {
            daysLeftText.setVisibility(View.VISIBLE);
            clockIcon.setVisibility(View.VISIBLE);
        }

        updatePercent();
    }

    private void applyTextColors() {
        nameText.setTextColor(theme.textColor);
        statusText.setTextColor(theme.textColor);
        daysLeftText.setTextColor(theme.textColor);
        percentText.setTextColor(theme.textColor);
    }

    private void applyTypefaces() {
        nameText.setTypeface(theme.typefaceProvider.getTitleTypeface());
        statusText.setTypeface(theme.typefaceProvider.getBodyTypeface());
        daysLeftText.setTypeface(theme.typefaceProvider.getBodyTypeface());
        percentText.setTypeface(theme.typefaceProvider.getBodyTypeface());
    }

    private void updatePercent() {
        // The result is passed into the percentage_txt string resource.
        int percent = calculatePercent(project);
        percentText.setText(getString(R.string.percentage_txt, percent));
    }

    private void setupPager() {
        // The end date is handed to the adapter when it is built.
        Date endDate = (project.getEndDate() == null) ? null : project.getEndDate().toDate();
        if(tabLayout == null) return;
        // The tab layout is linked before the adapter is set. TabLayout picks up the adapter
        // through its adapter-change listener.
        tabLayout.setupWithViewPager(viewPager);
        pagerAdapter = new ProjectPagerAdapter(getApplicationContext(), getSupportFragmentManager(),
                getUserId(), projectId, project.getName(), userRole, endDate);
        viewPager.setAdapter(pagerAdapter);

        // This tab order fixes the page indexes: 0 is Tasks, 1 is Overview and 2 is Users.
        // onTabRequested relies on it.
        String[]  tabNames = new String[] { "Tasks", "Overview", "Users" };
        TabStyler.setupTabs(tabLayout, getApplicationContext(), tabNames, 0, theme);

        // The page listener restyles the tabs whenever another page is selected.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }


    /**
     * Maps the current user's entry in the project's user list to a role number. When the id
     * appears more than once, the last match wins. "admin" gives 0 and "user" gives 2. Any other
     * role string leaves userRole as it was, for example -1 on the first load. No matching entry
     * resets it to -1.
     */
    private void resolveUserRole() {
        // Update user role
        String foundRole = null;
        for (UsersDetail user : project.getUsersDetails()) {
            if (user.getId().equals(getUserId())) {
                foundRole = user.getRole();
            }
        }

        if (foundRole != null) {
            if (foundRole.equals("admin")) {
                userRole = 0;
            } else if (foundRole.equals("user")) {
                userRole = 2;
            }
        } else {
            userRole = -1;
        }
    }

    /**
     * Only page selection matters here: it restyles the chosen tab.
     */
    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            TabStyler.styleTab(tabLayout, position, theme);
        }
    };

    private boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // The delete item is consumed without doing anything. Done saves the open editor, and
        // other items go to the default handler.
        if (itemId == R.id.delete) {
            return true;
        } else if (itemId == R.id.action_done) {
            saveChanges();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // region Tabs

    private int calculatePercent(Projects project) {
        // Truncates the closed-task share to a whole percent. For example, 3 closed of 8 gives
        // 37.5, shown as 37. With zero tasks it returns 0 and skips the division.
        if (project.getCounters().getTasksCount() > 0) {
            return (int) ((float) project.getCounters().getClosedTasksCount() / (float) project.getCounters().getTasksCount() * 100);
        } else {
            return 0;
        }
    }

    private void updateActionsVisibility() {
        // Admins can tap the name to edit it and get the actions icon. Roles 2 and 3 get neither.
        if (userRole == 0) {
            nameText.setOnClickListener(v -> onNameClicked(v));
            actionsIcon.setVisibility(View.VISIBLE);
        } else if ((userRole == 2) || (userRole == 3)) {
            nameText.setOnClickListener(null);
            actionsIcon.setVisibility(View.GONE);
        } else {
            // Any other role hides the whole screen. The non-cancelable dialog closes the activity
            // when OK is pressed.
            headerLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);

            new AlertDialog.Builder(this)
                    .setMessage("You are not part of this project")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }) // Set the action button
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

        }

        // This must run last, because a lock can take back the name listener and the actions icon
        // granted above.
        updateLockState();
    }

    @Override
    public void onEditRequested(int tab, Object... data) {
        // Edit requests from the overview fragment open the same editor as a tap on the name.
        openEditor(tab, data);
    }

    private void openEditor(int tabId, Object... data) {
        LayoutInflater inflater = getLayoutInflater();

        // The view is inflated without a parent, so the root's layout parameters are dropped. That
        // is why full-size parameters are set by hand.
        View tabView = inflater.inflate(getEditorLayout(tabId), null);
        tabView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        container.removeAllViews();
        container.addView(tabView);

        // currentTab is recorded before the editor starts so that a later save writes the fields
        // of this editor.
        currentTab = tabId;
        resetEditor();

        JSONObject args = buildEditorArgs(tabId, data, false);
        editor = new ProjectEditorTask(this, tabId, tabView, args, false);
        editor.start();

        showEditor();

        toolbarController.setTitle(getEditorTitle(tabId));
    }

    @Override
    public void onTabRequested(String tab) {
        // "user" selects the Users page at index 2. Any other value selects Tasks at index 0.
        if (tab.equals("user")) {
            viewPager.setCurrentItem(2);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void saveEditorChanges() {

        // The editor supplies two things: data holds the new field values, and value is what goes
        // into the activity log.
        final JSONObject data = editor.getData();
        final Object value = editor.getValue();
        final Project projectKeys = new Project(project.getDocumentId(), project.getName());

        String fieldName = getFieldName(currentTab);
        // The generic "date" field is narrowed by the value's type, so the log names the exact
        // date field that changed.
        if (fieldName.equals("date")){
            if (value instanceof StartDayData) {
                fieldName = "startDate";
            } else if (value instanceof EndDayData) {
                fieldName = "endDate";
            } else if (value instanceof ProjectDateData) {
                fieldName = "projectDate";
            }
        }

        // Nothing is written or logged when the editor reports no changes.
        if(!editor.hasChanges) return;

        JSONObject userDetails = PrefsHelper.getJsonObject(getApplicationContext(), "userDetails_" + PrefsHelper.getString(getApplicationContext(), "currentAccountId"));
        String userFirstName = userDetails.optString("firstName");
        String userLastName = userDetails.optString("lastName");
        userFirstName = userFirstName + (!userLastName.equals("") ? " " + userLastName : "");
        final LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userFirstName, userDetails.optString("profilePicThumbnailUrl"));

        Map<String, Object> activity = createActivityLog(fieldName, "updated", value, "project",  projectKeys, null);
        // Each case writes its fields and lastUpdatedBy through updateProject. Editor ids other
        // than 0, 1, 3 and 5 write nothing.
        switch (currentTab) {
            case 0:
                String name = data.optString("name");
                updateProject(activity, "projects/", projectId, "name", name, "lastUpdatedBy", lastUpdatedBy);
                break;

            case 1:
                // A missing key writes null for that date. Values that are present must be Date
                // objects for the cast to succeed.
                Timestamp startDate = data.has("startDate") ? new Timestamp((Date)data.opt("startDate")) : null;
                Timestamp endDate = data.has("endDate") ? new Timestamp((Date)data.opt("endDate")) : null;
                updateProject(activity, "projects/", projectId, "startDate", startDate, "endDate", endDate, "lastUpdatedBy", lastUpdatedBy);
                break;

            case 3:
                // The name variable is reused to carry the description text.
                name = data.optString("description");
                updateProject(activity, "projects/", projectId, "projectDescription", name, "lastUpdatedBy", lastUpdatedBy);
                break;
            case 5:
                List<String> strSelectedTags = (List<String>) data.opt("selectedTags");
                List tagsDetails = (List) data.opt("selectedTagsObj");
                // Tags are stored three ways: the id list, the detail objects, and a map from each
                // id to true. For example, ["a","b"] becomes {"a": true, "b": true}. Duplicate ids
                // collapse to one map key.
                Map<String, Boolean> tagsMap = new HashMap<>();
                for (String strTag : strSelectedTags) {
                    tagsMap.put(strTag, true);
                }

                updateProject(activity, "projects/", projectId, "tags", strSelectedTags, "tagsDetails", tagsDetails, "lastUpdatedBy", lastUpdatedBy, "tagsMap", tagsMap);
                break;
        }
    }

    // endregion

    // region Menu

    @Override
    public void setupToolbar() {
        // The base setup runs first, so that toolbarController and theme exist before they are
        // used below.
        super.setupToolbar();

        toolbarController.setTitle(title);
        toolbarController.applyColor(theme.primaryColor);
        setStatusBarColor(theme.primaryColor);

        toolbar.inflateMenu(R.menu.huddles_actions);
        toolbarController.setMenu(toolbar.getMenu());

        deleteItem = (MenuItem) toolbar.getMenu().findItem(R.id.delete);
        doneItem = (MenuItem) toolbar.getMenu().findItem(R.id.action_done);

        // Both menu items start hidden.
        doneItem.setVisible(false);
        deleteItem.setVisible(false);

        toolbar.setOnMenuItemClickListener(item -> onMenuItemClick(item));

        // Styling the text views here depends on bindViews having run already.
        applyTypefaces();
        applyTextColors();
        setupTabs();
    }

    @Override
    public void onBackPressed() {
        // Back collapses an expanded bottom sheet instead of leaving the screen.
        if ((bottomSheetBehavior != null) && (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            onSheetHidden();
        } else {
            super.onBackPressed();
        }
    }

}
