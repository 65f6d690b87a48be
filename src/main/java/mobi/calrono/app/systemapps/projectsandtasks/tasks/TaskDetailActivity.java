/*
 * Shows one task as a list of section rows and keeps it in sync with its Firestore document
 * through a snapshot listener. When the task belongs to a project, a second listener on the
 * project document sets the lock state and supplies the status list and date limits. After each
 * snapshot, the user's project role and the task's assignees decide an access level, which turns
 * editing on or off and then fills or refreshes the rows. Edits, status changes, checklist
 * changes, deletion and attachment uploads each write to the task or a child document and record
 * an activity entry through the base activity's helpers. Both listeners are removed when the
 * activity is destroyed.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.databinding.TaskDetailBinding;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.systemapps.projectsandtasks.BaseProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.Constants;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectEditorTask;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadActivity;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadService;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator;
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ChecklistData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.EndDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDateData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StartDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StatusData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;

import org.json.JSONObject;

/**
 * Receives checklist create and change callbacks from the checklist editor and status picks from
 * the status bottom sheet. All of them write straight to Firestore; the screen then redraws when
 * the task listener delivers the new snapshot.
 */
public class TaskDetailActivity extends BaseProjectActivity implements ChecklistEditFragment.ChecklistEditListener, StatusSelectBottomSheet.ItemClickListener {

    RecyclerView recyclerView;

    String taskId;
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Holds the latest parsed task, or the parcel from the intent before the first snapshot
     * arrives. Most handlers read it without a null check, so they rely on a task having been
     * loaded first.
     */
    Tasks task = null;
    Calendar calendar = Calendar.getInstance();
    Projects project = null;
    /**
     * Set once, from the intent parcel or from the first snapshot that names a project. It is
     * passed to the tags row and also decides whether another project listener is added.
     */
    String projectId = null;
    TaskDetailAdapter adapter;
    /**
     * Kept so onAddEditRequested can close the sheet before opening the status editor.
     */
    StatusSelectBottomSheet statusSheet = null;
    CoordinatorLayout coordinatorLayout;
    /**
     * isManager and fromNotification come only from intent extras. isProjectTask becomes true as
     * soon as the task is found to carry a non-empty project id.
     */
    public boolean isManager = false, fromNotification = false, isProjectTask = false;
    /**
     * Role code taken from the project member list: 0 admin, 2 user, 3 watcher or no role, and -1
     * when the user is not found. It only affects access when isProjectTask is true.
     */
    int userRole = 2;
    private TaskDetailBinding binding;
    private FloatingActionButton fab;
    /**
     * Both registrations are kept so onDestroy can detach them. Only the most recent project
     * registration is held.
     */
    private ListenerRegistration taskListener;
    private ListenerRegistration projectListener;
    private View toolbarDivider;
    private View elevationView;

    /**
     * Order matters here: setupAdapter finds the toolbar and views that setupToolbar styles, and
     * readIntentExtras needs the binding and adapter before it can refresh the UI or subscribe.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_task_detail);

        setupAdapter();
        setupEditorSheet();
        setupToolbar();

        readIntentExtras();
    }

    /**
     * Handles each task snapshot. It parses the task, adopts a project if one appears, removes a
     * standalone user who is no longer assigned, and then refreshes. Project tasks go through
     * loadUserRole, which calls refreshUi itself.
     */
    EventListener<DocumentSnapshot> taskDocumentListener = new EventListener<DocumentSnapshot>() {
        @Override
        public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
            // On an error the loading view is hidden and the user is told the task could not load.
            if (error != null) {
                binding.loadingView.setVisibility(View.GONE);
                Toast.makeText(TaskDetailActivity.this, "Unable to load task", Toast.LENGTH_SHORT).show();
                return;
            }

            binding.loadingView.setVisibility(View.GONE);
            if (value != null) {
                try {
                    // When parsing throws, the error is only logged and task keeps its earlier
                    // value, so the checks below run on that older object.
                    task = value.toObject(Tasks.class);
                } catch (Exception errp) {
                    Log.d("HUDDLESPARSING",errp.getMessage()+" "+errp.getLocalizedMessage());
                }
                Log.d("CustomTag", "Task fetch from " + (value.getMetadata().isFromCache() ? "Cache" : "Server"));
                if (task != null) {
                    // Only adopts a project seen in a snapshot if none is known yet. Each
                    // loadProject call adds a snapshot listener, so this guard keeps that to one
                    // per screen.
                    if (task.getProject() != null && task.getProject().getId() != null && !task.getProject().getId().equals("")
                            && projectId == null && !isProjectTask) {
                        isProjectTask = true;
                        projectId = task.getProject().getId();
                        loadProject();
                    }
                    // Applies only to standalone tasks. A non-manager who is no longer in the
                    // assignee list gets a blocking dialog, and OK closes the screen. Returning
                    // here skips the refresh.
                    if (!isProjectTask && !isManager && !isAssignee()) {
                        new AlertDialog.Builder(TaskDetailActivity.this).setMessage("You have been removed from the task").setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                        return;
                    }

                    // A project task needs its role worked out from the member details before
                    // access can be computed. A standalone task goes straight to refreshUi.
                    if (isProjectTask) {
                        loadUserRole();
                    } else {
                        refreshUi();
                    }
                }
            }
        }
    };

    /**
     * With a task parcel in the intent, the screen draws at once from that copy. With no parcel,
     * or when opened from a notification, the loading view stays up until the first snapshot.
     * Either way the live listener is attached afterward.
     */
    private void readIntentExtras() {
        isManager = getIntent().getBooleanExtra("isManager", false);
        taskId = getIntent().getStringExtra("tid");

        fromNotification = getIntent().getBooleanExtra("notification", false);
        // A notification launch ignores any parcel and always waits for the server copy.
        if (fromNotification || getIntent().getParcelableExtra("task") == null) {
            binding.loadingView.setVisibility(View.VISIBLE);
        } else {
            task = getIntent().getParcelableExtra("task");
            // The same non-null, non-empty project id test is used in the snapshot listener, so a
            // task counts as a project task on both paths.
            if (task.getProject() != null && task.getProject().getId() != null && !task.getProject().getId().equals("")) {
                isProjectTask = true;
                projectId = task.getProject().getId();
                loadProject();
            } else {
                refreshUi();
            }
        }
        // Called on both branches, so the Firestore listener attaches even when a parcel gave an
        // immediate first render.
        subscribeTask();
    }

    /**
     * Listens to the project document named by the current task and redraws on each change. The
     * project's statuses and dates are used later by the status sheet and the date picker.
     */
    private void loadProject() {
        projectListener = firestore.document(ProjectsUtils.getAccountPath(getAccountId()) + "projects/" + task.getProject().getId()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                if (error != null) return;
                if (value != null) {
                    try {
                        project = value.toObject(Projects.class);
                        // The project counts as locked while duplication is in progress or when
                        // its status is "closed". Only the duplication case shows the snackbar.
                        // Example: a closed project sets projectLocked to true with no snackbar,
                        // and applyEditPermission then disables editing.
                        if (Boolean.TRUE.equals(project.getDuplicationInProgress()) || project.getStatus().equals("closed")) {
                            projectLocked = true;
                            if (project.getDuplicationInProgress() != null && project.getDuplicationInProgress()) {
                                showReplicationSnackbar();
                            }
                        } else {
                            projectLocked = false;
                        }
                        // Any exception in this block, such as a missing status field, is logged
                        // and skips the refresh, so projectLocked and the UI stay as they were.
                        refreshUi();
                    } catch (Exception errp) {
                        Log.d("HUDDLESPARSING",errp.getMessage()+" "+errp.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds an indefinite red snackbar with a lock icon on the coordinator layout. It stays until
     * the user taps OK, so it may be shown again on every project snapshot that still reports
     * duplication in progress.
     */
    private void showReplicationSnackbar() {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.task_replication_msg, Snackbar.LENGTH_INDEFINITE);
        View snakbarView = snackbar.getView();
        snakbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.soft_red));
        TextView snackbarText = snakbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_image, 0, 0, 0);
        snackbarText.setCompoundDrawablePadding(getResources().
                getDimensionPixelOffset(R.dimen.default_margin));
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        toolbarController.setTitle(title);
        toolbar.setTitleTextColor(theme.titleColor);
        setToolbarColor(theme.toolbarColor);
        toolbar.inflateMenu(R.menu.huddles_actions);
        toolbarController.styleMenu(toolbar.getMenu());

        deleteItem = toolbar.getMenu().findItem(R.id.delete);
        doneItem = toolbar.getMenu().findItem(R.id.action_done);
        doneItem.setVisible(false);
        deleteItem.setVisible(false);
        toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
    }

    /**
     * Routes done to the editor save path and delete to the confirmation dialog. Any other item
     * falls through to the activity's standard handling.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_done) {
            onDoneClicked();
            return true;
        } else if (itemId == R.id.delete) {
            confirmDelete();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Scans the task's project member details for the current user id. Example: an entry with role
     * "watcher" gives 3, and no matching entry leaves -1, which refreshUi turns into the "not part
     * of this task" dialog.
     */
    private void loadUserRole() {
        userRole = -1;
        // Any role string other than the three checked, when not null, leaves userRole at its
        // previous value in the loop. If the id appears more than once, the last match wins.
        for(UsersDetail map : task.getProjectMembersDetails()) {
            if (map.getId().equals(getUserId())) {
                String r = map.getRole();
                if (r != null) {
                    if (r.equals("admin")) {
                        userRole = 0;
                    } else if (r.equals("user")) {
                        userRole = 2;
                    } else if (r.equals("watcher")) {
                        userRole = 3;
                    }
                } else {
                    userRole = 3;
                }
            }
        }
        refreshUi();
    }

    @Override
    protected void updateDeleteVisibility() {
        // Uses the same rule as applyEditPermission: full access and an unlocked project.
        if (accessLevel == 10 && !projectLocked) {
            deleteItem.setVisible(true);
        } else {
            deleteItem.setVisible(false);
        }
    }

    /**
     * Takes the picker's result intent and retargets it at the upload service. It adds task,
     * project and user extras, stamps each picked attachment, shows it at once in the attachments
     * row, and then starts the service.
     */
    private void startAttachmentUpload(Intent data) {

        data.setClass(this, PNTFileUploadService.class);
        if (task.getProject() != null && task.getProject().getId() != null && !task.getProject().getId().equals("")) {
            data.putExtra("pid", task.getProject().getId());
            data.putExtra("project_name", task.getProject().getName());
        }
        data.putExtra("tid", taskId);
        data.putExtra("taskName", task.getName());
        data.putExtra("isTask", true);
        data.putExtra("accountId", getAccountId());
        data.putExtra("userId", getUserId());

        //Append Project details to attachments
        ArrayList<Attachments> attachments = data.getParcelableArrayListExtra("attachments");
        if (attachments != null) {
            for (Attachments attachment : attachments) {
                attachment.setFileUploadStatus("uploading");
                attachment.setProgress(0.0);
                // Only an empty file id is replaced with a random UUID, so ids set earlier are
                // kept.
                if (attachment.getFileId().equals("")) {
                    attachment.setFileId(UUID.randomUUID().toString());
                }
                if (isProjectTask) {
                    attachment.setProject(new Attachments.Project(task.getProject().getId(), task.getProject().getName()));
                }
                attachment.setModule("task");
                attachment.setTask(new Attachments.Task(task.getDocumentId(), task.getName()));
                attachment.setDeleted(false);
                JSONObject userJson = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + PrefsHelper.getString(getApplicationContext(), "currentAccountId"));
                String firstName = userJson.optString("firstName");
                String lastName = userJson.optString("lastName");
                // optString gives "" for missing keys, so a profile with no last name yields only
                // the first name, with no trailing space.
                String userName = firstName + (lastName.equals("") ? "" : " " + lastName);

                attachment.setLastUpdatedBy(new LastUpdatedBy(getUserId(), userName, userJson.optString("profilePicThumbnailUrl")));
                attachment.setCreator(new Creator(getUserId(), userName, userJson.optString("profilePicThumbnailUrl")));

                Attachments.DeviceInfo deviceInfo = new Attachments.DeviceInfo();
                deviceInfo.setType("android");
                deviceInfo.setVersion(String.valueOf(JsonUtils.getAppVersion(getApplicationContext())));
                attachment.setDeviceInfo(deviceInfo);

                // Adds the attachment at the top of the local row straight away, before the
                // service has uploaded anything.
                addAttachmentToList(attachment);
            }
        }
        // Writes the stamped list back into the intent so the service receives the changed fields.
        data.putParcelableArrayListExtra("attachments", attachments);

        // From Android O, a background app must use startForegroundService, and the service is
        // then expected to call startForeground quickly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(data);
        } else {
            startService(data);
        }

    }

    /**
     * Prepares the views and the adapter. The adapter starts with an empty list; setupSectionItems
     * fills it after the first refresh.
     */
    private void setupAdapter() {
        initRecyclerView();
        initFab();
        setupPlaceholder();

        adapter = new TaskDetailAdapter(this, new ArrayList<TaskItem>(), new TaskDetailAdapter.TaskActionListener() {
            @Override
            public void onTextSubmitted(String value) {
                Intent detailsIntent = new Intent(TaskDetailActivity.this, ProjectsDetailActivity.class);
                detailsIntent.putExtra("pid", value);
                startActivity(detailsIntent);
            }

            @Override
            public void onDismiss() {
                boolean isAdmin = false;

                // The project's status list comes from the project snapshot, so the picker is not
                // shown until that has loaded.
                if (isProjectTask && project == null) return;

                if (isProjectTask) {
                    isAdmin = (userRole == 0);
                }

                if (isProjectTask) {
                    statusSheet = StatusSelectBottomSheet.newInstance(project.getTaskStatuses(), true, isAdmin);
                } else {
                    statusSheet = StatusSelectBottomSheet.newInstance(ProjectsUtils.getDefaultStatuses(), false, false);
                }

                statusSheet.show(getSupportFragmentManager(), "statusBottom");

            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void initFab() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
    }


    /**
     * Besides the list, this finds the toolbar, coordinator layout and elevation view that other
     * setup code uses, and sets the title to the task string.
     */
    private void initRecyclerView() {
        title = getString(R.string.task);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        coordinatorLayout = findViewById(R.id.main_layout);
        toolbarDivider = findViewById(R.id.toolbarDivider);
        toolbarDivider.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.taskDetailList);
        elevationView = (View) findViewById(R.id.elevationView);
        // Turning change animations off stops rows that are rebound by notify calls from
        // cross-fading on each update.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled( RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) is true when the list is scrolled down from the top, so
                // the elevation shadow only appears once content has moved under the toolbar.
                if (recyclerView.canScrollVertically(-1)) {
                    elevationView.setVisibility(View.VISIBLE);
                } else {
                    elevationView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds a local-midnight date from the picker's values, where month is zero-based as the
     * DatePicker gives it. It then writes endDate with an activity entry recording the old and new
     * values.
     */
    private void updateEndDate(int year, int month, int day) {
        EndDayData endDayData = new EndDayData();
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);

        // Clearing the time fields makes a same-day pick match the stored value exactly, so the
        // equality check below can skip a needless write.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        Date val = date.getTime();
        endDayData.setNewValue(new Timestamp(val));

        // When the task already has an end date, it becomes the activity's old value. Picking the
        // same midnight returns early with no write and no activity.
        if (task.getEndDate() != null) {
            endDayData.setOldValue(task.getEndDate());
            if (task.getEndDate().toDate().equals(val)) {
                return;
            }
        }
        Task actTask = new Task(task.getDocumentId(), task.getName());
        Project actProject = null;
        if (isProjectTask) {
            actProject = new Project(task.getProject().getId(), task.getProject().getName());
        }
        JSONObject userJson = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + PrefsHelper.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userJson.optString("firstName");
        String lastName = userJson.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy =
                new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), userName, userJson.optString("profilePicThumbnailUrl"));
        writeUpdate(buildActivityMap("endDate", "updated", endDayData,
                "task", actProject, actTask), "tasks/", taskId, "endDate", new Timestamp(val), "lastUpdatedBy", lastUpdatedBy);
    }

    /**
     * Opens the picker on the task's end date, or on today when none is set. For project tasks it
     * is clamped to the project's start and end dates when those are known.
     */
    private void showDatePicker(DatePickerDialog.OnDateSetListener listener) {

        if (task.getEndDate() == null) {
            // Reuses the shared calendar field. Only the year, month and day reach the dialog, so
            // the 23:59:59 time has no effect on what is shown.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        } else {
            calendar.setTime(task.getEndDate().toDate());
        }

        DatePickerDialog dig = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The max and min bounds are set independently, so a project with only one of the two
        // dates limits only that side.
        if (isProjectTask && (project != null) && project.getEndDate() != null) {
            dig.getDatePicker().setMaxDate(project.getEndDate().toDate().getTime());
        }
        if (isProjectTask && (project != null) && project.getStartDate() != null) {
            dig.getDatePicker().setMinDate(project.getStartDate().toDate().getTime());
        }
        dig.show();

    }

    /**
     * On the first call it builds nine rows in a fixed order: description, due date, priority,
     * checklist, checklist entry, assignees, tags, attachments, activity. addAttachmentToList
     * relies on attachments being at index 7. Later calls refresh only the rows that come from the
     * task document.
     */
    private void setupSectionItems()

    {

        TaskDetailLoader loader = new TaskDetailLoader(this);

        List<TaskItem> items = adapter.getItems();

        // The refresh path leaves the checklist, attachments and activity rows as they are, since
        // those are filled by the loader rather than from the task.
        if (items != null && items.size() > 0) {
            // Update existing items
            descriptionItem.setData(task);

            dueDateItem.setData(task.getEndDate() != null ? task.getEndDate().toDate() : null);
            priorityItem.setData(task.getPriority());
            assigneesItem.setData(task.getAssigneesDetails());
            Pair<List<TagsDetail>, String> oldd = new Pair<>(task.getTagsDetails(), projectId);

            tagsItem.setData(oldd);

            // A full data-set change rebinds every row, including the loader-filled ones, with
            // their current data.
            adapter.notifyDataSetChanged();
        } else {
            // Create first time
            items = new ArrayList<>();
            // Description
            descriptionItem = new TaskItem<>();
            descriptionItem.setType("description");
            descriptionItem.setData(task);
            items.add(descriptionItem);

            // Due date row
            dueDateItem = new TaskItem<>();
            dueDateItem.setType("due_date");

            dueDateItem.setData(task.getEndDate() != null ? task.getEndDate().toDate() : null);
            items.add(dueDateItem);

            // Priority row
            priorityItem = new TaskItem<>();
            priorityItem.setType("priority");
            priorityItem.setData(task.getPriority());
            items.add(priorityItem);

            // checklist
            checkListItem = new TaskItem<>();
            checkListItem.setType("checkList");
            checkListItem.setData(new Pair<>(-1, -1));
            items.add(checkListItem);

            checkListEntryItem = new TaskItem<>();
            checkListEntryItem.setType("checkListItem");
            Checklists data = new Checklists();
            data.setStatus("create");
            checkListEntryItem.setData(data);
            items.add(checkListEntryItem);

            // Assignees
            assigneesItem.setType("assignees");
            if (task.getAssigneesDetails() != null && task.getAssigneesDetails().size() > 0) {
                // There are assignees
                assigneesItem.setData(task.getAssigneesDetails());

            } else {
                assigneesItem.setData(new ArrayList<>());
            }
            items.add(assigneesItem);

            // Tags
            tagsItem = new TaskItem<>();
            tagsItem.setType("tags");
            if (task.getTagsDetails() != null && task.getTagsDetails().size() > 0) {
                Pair<List<TagsDetail>, String> old = new Pair<>(task.getTagsDetails(), projectId);
                tagsItem.setData(old);
            } else {
                Pair<List<TagsDetail>, String> oldd = new Pair<>(new ArrayList<TagsDetail>(), projectId);
                tagsItem.setData(oldd);
            }
            items.add(tagsItem);

            // Attachments
            attachmentsItem = new TaskItem<>();
            attachmentsItem.setType("attachments");
            attachmentsItem.setData(new ArrayList<>());
            items.add(attachmentsItem);

            // Activities
            activityItem = new TaskItem<>();
            activityItem.setType("activity");
            activityItem.setData(new ArrayList<>());
            items.add(activityItem);

            // The list is given to the adapter before the loader starts, so loaded data lands in
            // rows that already exist.
            adapter.setItems(items);

            loader.loadChecklists();
            loader.loadAttachments();
            loader.loadActivities();
        }
    }

    /**
     * Wraps the write's result handling so activity entries are stored only after the main update
     * succeeds.
     */
    public OnCompleteListener createCompletionListener(Map<String, Object> activityData, Map<String, Object> projectActivityData) {
        return task -> onTaskUpdateComplete(activityData, projectActivityData, task);
    }


    /**
     * On success, each non-null activity map is written as a new document under activities/. On
     * failure, a toast is shown and no activity is recorded.
     */
    private void onTaskUpdateComplete(Map activityData, Map projectActivityData, com.google.android.gms.tasks.Task task) {
        if (task.isSuccessful()) {
            if (activityData != null) {
                writeDocument(null, "activities/", activityData);
            }
            if (projectActivityData != null) {
                writeDocument(null, "activities/", projectActivityData);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Updation failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the status together with a server timestamp, the current user as last editor, a
     * closed flag and version "3.0" in one update. Example: choosing the CLOSED status stores
     * closed=true, and any other status stores false.
     */
    public void writeStatusUpdate(Map<String, Object> activityData, Map<String, Object> projectActivityData, String table,
                                  String documentId, String fieldName, TaskStatus value) {
        JSONObject userJson = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + PrefsHelper.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userJson.optString("firstName");
        String lastName = userJson.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy =
                new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), userName, userJson.optString("profilePicThumbnailUrl"));
        boolean closed = value.getId().equals(Constants.TaskStatuses.CLOSED.getId());
        DocumentReference docRef = firestore.document(ProjectsUtils.getAccountPath(getAccountId()) + table + documentId);
        // FieldValue.serverTimestamp() lets Firestore fill in lastUpdated with its own clock
        // instead of the device's.
        docRef.update("lastUpdated", FieldValue.serverTimestamp(), "lastUpdatedBy", lastUpdatedBy,
                fieldName, value, "closed", closed
                , "version", "3.0").addOnCompleteListener(createCompletionListener(activityData, projectActivityData));
    }

    /**
     * Runs after every task or project change. It computes access, then either blocks the user
     * with a dialog or applies edit rights and fills the rows. Its upload observation uses
     * Iterator.forEachRemaining, which needs API 24 and is why it is gated on N.
     */
    private void refreshUi() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            observeUploads();
        }
        computeUserRole();
        // accessLevel -1 means the user is neither a project member nor, for a standalone task, an
        // assignee. OK closes the screen, and the rows are never built.
        if (accessLevel == -1) {
            new AlertDialog.Builder(this).setMessage("You are not part of this task").setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            applyEditPermission();
            setupSectionItems();
        }

    }

    /**
     * Watches WorkManager jobs tagged with the task's document id, for as long as the activity is
     * alive.
     */
    private void observeUploads() {
        WorkManager.getInstance(this)
                .getWorkInfosByTagLiveData(task.getDocumentId())
                .observe(this, list -> onUploadWorkListChanged(list));
    }

    private void onUploadWorkListChanged(List<WorkInfo> list) {
        Log.i("LOGMESSAGE-UN", "SIZE " + list.size());
        list.iterator().forEachRemaining(data -> onUploadWorkChanged(data));
    }

    private void onUploadWorkChanged(WorkInfo data) {
        // One failed job cancels every job with the same task tag, and each state change is
        // logged.
        if (data.getState().equals(WorkInfo.State.FAILED)) {
            WorkManager.getInstance(this).cancelAllWorkByTag(task.getDocumentId());
        }
        Log.i("LOGMESSAGE-UN", data.getId().toString() + " " + data.getState().toString());
    }

    /**
     * Subscribes to the task document under the account path. Every snapshot, whether from cache
     * or server, goes to taskDocumentListener.
     */
    private void subscribeTask() {
        taskListener = firestore.document(ProjectsUtils.getAccountPath(getAccountId()) +
                "tasks/" + taskId).addSnapshotListener(taskDocumentListener);
    }

    private void applyEditPermission() {
        // Editing needs full access and a project that is not locked
        if (accessLevel == 10 && !projectLocked) {
            enableEditing();
        } else {
            disableEditing();
        }
    }

    /**
     * Membership is by exact user id in the task's assignee list.
     */
    private boolean isAssignee() {
        if (task.getAssignees().contains(getUserId())) {
            return true;
        }
        return false;
    }

    /**
     * Sets accessLevel to 10 for full access, 9 for view-only, or -1 for no access. Example: a
     * project member with role "user" who is not assigned gets 9, and the same member once
     * assigned gets 10. A standalone non-manager who is not assigned gets -1.
     */
    private void computeUserRole() {
        if (isProjectTask) {
            // Project admins get full access
            if (userRole == 0) {
                accessLevel = 10;
            } else if (userRole == -1) {
                // Not a member
                accessLevel = -1;
            } else {
                // if task assigned to user
                if (task.getAssignees().contains(getUserId())) {
                    accessLevel = 10;
                } else {
                    accessLevel = 9;
                }
            }
        } else {
            if (isManager) {
                // If user is manager in standalone task
                // if task assigned to user
                if (task.getAssignees().contains(getUserId())) {
                    accessLevel = 10;
                } else {
                    accessLevel = 9;
                }
            } else {
                // If user is not manager and in standalone task
                // if task assigned to user
                if (task.getAssignees().contains(getUserId())) {
                    accessLevel = 10;
                } else {
                    // Not part of task
                    accessLevel = -1;
                }
            }
        }
    }

    /**
     * The editor identity is worked out before the dialog opens and is passed into the delete
     * handler. Cancelling only dismisses the dialog.
     */
    private void confirmDelete() {

        JSONObject userJson = PrefsHelper.getJson(this, "userDetails_" + PrefsHelper.getString(this, "currentAccountId"));
        String firstName = userJson.optString("firstName");
        String lastName = userJson.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy =
                new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), userName, userJson.optString("profilePicThumbnailUrl"));

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage(R.string.delete_assurance_prompt);
        alert.setPositiveButton(R.string.yes, (dialog, which) -> deleteTask(lastUpdatedBy, dialog, which));
        alert.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        alert.create().show();
    }

    /**
     * Marks the task deleted with a flag update and an activity entry, then closes the screen at
     * once without waiting for the write to finish.
     */
    private void deleteTask(mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy,
                            DialogInterface dialog, int which) {

        Task actTask = new Task(task.getDocumentId(), task.getName());
        Project actProject = null;
        if (isProjectTask) {
            actProject = new Project(task.getProject().getId(), task.getProject().getName());
        }

        writeUpdate(buildActivityMap("task", "deleted", null,
                "task", actProject, actTask), "tasks/", taskId, "deleted", true, "lastUpdatedBy", lastUpdatedBy);
        finish();
    }

    private void disableEditing() {
        editing = false;
        deleteItem.setVisible(false);
        adapter.setSelectionMode(false);
    }

    /**
     * Shows the delete item. Row selection is only set up when the task has a status map, with
     * closed tasks taking a different adapter mode from open ones.
     */
    private void enableEditing() {
        editing = true;
        deleteItem.setVisible(true);
        // A null status map returns early, after editing and the delete item are already on.
        if (task.getStatusMap() == null) {
            return;
        }
        if (task.getStatusMap().getId().equals(Constants.TaskStatuses.CLOSED.getId())) {
            adapter.setSelectionMode(true);
        } else {
            adapter.enableSelection();
        }
    }

    @Override
    protected void saveEdit() {
        if (!editor.hasChanges) {
            return;
        }

        JSONObject values = editor.getData();
        Object valueObj = editor.getValue();

        String fieldName = getFieldName(editorType);
        // A generic "date" field is narrowed by the editor value's class, so the activity entry
        // names startDate, endDate or projectDate.
        if (fieldName.equals("date")) {
            if (valueObj instanceof StartDayData) {
                fieldName = "startDate";
            } else if (valueObj instanceof EndDayData) {
                fieldName = "endDate";
            } else if (valueObj instanceof ProjectDateData) {
                fieldName = "projectDate";
            }
        }
        Task actTask = new Task(task.getDocumentId(), task.getName());
        Project actProject = null;
        if (isProjectTask) {
            actProject = new Project(task.getProject().getId(), task.getProject().getName());
        }
        JSONObject userJson = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + PrefsHelper.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userJson.optString("firstName");
        String lastName = userJson.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy =
                new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), userName, userJson.optString("profilePicThumbnailUrl"));

        Map<String, Object> activityData = buildActivityMap(fieldName, "updated", valueObj,
                "task", actProject, actTask);

        // editorType was set by showEditorFor and chooses which task field is written. Each write
        // also carries the same activity map and lastUpdatedBy.
        switch (editorType) {
            case 0:
                String title = values.optString("name");
                writeUpdate(activityData, "tasks/", taskId, "name", title, "lastUpdatedBy", lastUpdatedBy);
                break;
            case 1:
                Date duedate = (Date) values.opt("endDate");
                writeUpdate(activityData, "tasks/", taskId, "endDate", new Timestamp(duedate), "lastUpdatedBy", lastUpdatedBy);
                break;

            case 4:
                String desc = values.optString("description");
                writeUpdate(activityData, "tasks/", taskId, "taskDescription", desc, "lastUpdatedBy", lastUpdatedBy);
                break;

            case 5:
                List<String> selectedTags = (List<String>) values.opt("selectedTags");
                List<TagsDetail> tagsMap = (List<TagsDetail>) values.opt("selectedTagsObj");
                Map<String, Object> map = new HashMap<>();
                // Tags are stored three ways: the id list, the detail objects, and a map of each
                // id to true. Example: ids a and b give tagsMap {a: true, b: true}.
                for (String tag : selectedTags) {
                    map.put(tag, true);
                }

                writeUpdate(activityData, "tasks/", taskId, "tags", selectedTags, "tagsDetails", tagsMap, "lastUpdatedBy",
                        lastUpdatedBy, "tagsMap", map);
                break;
            case 7:

                // The editor returns a title string, which getPriorityValue turns into the stored
                // number.
                writeUpdate(activityData, "tasks/", taskId, "priority", getPriorityValue(values.optString("title")), "lastUpdatedBy", lastUpdatedBy);

                break;
        }
    }

    // Maps the priority title to its stored number
    private int getPriorityValue(String key) {
        // Lowercasing makes the match case-insensitive. Example: "High" gives 3, "medium" gives 2,
        // and any other title, including "low" or "", gives 1.
        switch (key.toLowerCase()) {
            case "medium":
                return 2;
            case "high":
                return 3;
            default:
                return 1;
        }
    }

    @Override
    public void onStatusSelected(TaskStatus status) {
        updateTaskStatus(status);
    }

    /**
     * Reaches the attachments row by its fixed index 7 from setupSectionItems. It inserts at the
     * front and redraws only that row, at the position the adapter maps index 7 to.
     */
    protected void addAttachmentToList(Attachments attachment) {
        ((ArrayList) adapter.getItemAt(7, false).getData()).add(0, attachment);
        adapter.notifyItemChanged(adapter.adjustPosition(7, false));
    }

    /**
     * Skips the write when the chosen status has the same id as the current one. Otherwise it
     * records old and new status in an activity entry, with project details attached only for
     * project tasks.
     */
    private void updateTaskStatus(TaskStatus value) {
        if (value.getId().equals(task.getStatusMap().getId())) {
            return;
        }
        StatusData task_statusData = new StatusData();
        task_statusData.setNewValue(value);
        task_statusData.setOldValue(task.getStatusMap());

        // Always stays null on this path, so only the task-level activity entry is written after a
        // status change.
        Map<String, Object> projectActivityData = null;
        Map<String, Object> activityData;
        if (isProjectTask) {
            activityData = buildActivityMap("status", "updated", task_statusData,
                    "task", new Project(task.getProject().getId(), task.getProject().getName()), new Task(task.getDocumentId(), task.getName()));
        } else {
            activityData = buildActivityMap("status", "updated", task_statusData,
                    "task", null, new Task(task.getDocumentId(), task.getName()));
        }
        writeStatusUpdate(activityData, projectActivityData, "tasks/",
                taskId, "statusMap", value);
    }


    /**
     * Row holders built in setupSectionItems and refreshed in place on later snapshots, so the
     * adapter keeps the same objects across updates.
     */
    TaskItem<Tasks> descriptionItem = null;
    TaskItem<Date> dueDateItem = null;
    TaskItem<Long> priorityItem = null;
    TaskItem<Pair<Integer, Integer>> checkListItem = null;
    TaskItem<Checklists> checkListEntryItem = null;
    TaskItem<List<Tasks.AssigneesDetail>> assigneesItem = new TaskItem<>();
    TaskItem<Pair<List<TagsDetail>, String>> tagsItem = null;
    TaskItem<ArrayList<Map<String, Object>>> attachmentsItem = null;
    TaskItem<ArrayList<Map<String, Object>>> activityItem = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the task and project listeners, so snapshots stop arriving after the screen is destroyed.
        if (taskListener != null) {
            taskListener.remove();
        }
        if (projectListener != null) {
            projectListener.remove();
        }
    }

    /**
     * Inflates the editor layout for the given type into the bottom-sheet container, replacing
     * whatever was there. It builds the editor with data derived from params and retitles the
     * toolbar.
     */
    void showEditorFor(int index, Object... params) {
        View fullContent = getLayoutInflater().inflate(getLayoutRes(index), null);
        fullContent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        container.removeAllViews();
        container.addView(fullContent);
        // Stored so saveEdit knows which task field to write when the editor is confirmed.
        editorType = index;
        resetEditor();

        JSONObject data = buildEditorData(index, params, true);

        editor = new ProjectEditorTask(this, index, fullContent, data, true);
        editor.start();
        showEditor();
        toolbarController.setTitle(getEditorTitle(index));
    }

    /**
     * Priority opens editor 7 seeded with the current value, project opens editor 6 with the
     * project id, and the due date row opens the date picker instead of an editor. Other row types
     * do nothing here.
     */
    void onFieldClicked(TaskItem sender) {
        switch (sender.getType()) {
            case "priority":
                showEditorFor(7, task.getPriority());
                break;
            case "project":
                showEditorFor(6, task.getProject().getId());
                break;
            case "due_date":
                showDatePicker((picker, year, month, day) -> onDateSet(picker, year, month, day));
                break;
            default:
                break;
        }
    }

    private void onDateSet(DatePicker datePicker, int year, int month, int day) {
        updateEndDate(year, month, day);
    }


    @Override
    public void onChecklistCreated(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        Checklists checklistDetails = new Checklists();
        checklistDetails.setName(name);
        checklistDetails.setStatus("opened");

        JSONObject userJson = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + PrefsHelper.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userJson.optString("firstName");
        String lastName = userJson.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        Checklists.Creator cd = new Checklists.Creator(getUserId(), userName,
                userJson.optString("profilePicThumbnailUrl"));
        checklistDetails.setCreator(cd);
        checklistDetails.setDeleted(false);
        ChecklistData checklistData = new ChecklistData();
        checklistData.setNewValue(name);

        Task actTask = new Task(task.getDocumentId(), task.getName());
        Project actProject = null;
        if (isProjectTask) {
            actProject = new Project(task.getProject().getId(), task.getProject().getName());
        }
        writeDocument( buildActivityMap("checkList", "added", checklistData,
                "task", actProject, actTask), "tasks/" + taskId + "/checkList/", checklistDetails);
    }

    @Override
    public void onChecklistChanged(String id, String action, Object oldVal, String field, Object newVal) {
        Task actTask = new Task(task.getDocumentId(), task.getName());
        Project actProject = null;
        if (isProjectTask) {
            actProject = new Project(task.getProject().getId(), task.getProject().getName());
        }
        JSONObject userJson = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + PrefsHelper.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userJson.optString("firstName");
        String lastName = userJson.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy =
                new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), userName, userJson.optString("profilePicThumbnailUrl"));
        DocumentReference docRef = firestore.document(ProjectsUtils.getAccountPath(getAccountId()) +
                "tasks/" + taskId + "/checkList/" + id + "/");
        docRef.update(field, newVal, "lastUpdatedBy", lastUpdatedBy, "lastUpdated", FieldValue.serverTimestamp(), "version", "2.0").addOnCompleteListener(createListener(buildActivityMap("checkList",
                action, oldVal, "task", actProject, actTask)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1003 with its first result granted starts the picker. A denial does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1003) {
            startFilePicker();
        }
    }

    // 1006: result of the attachment picker
    public void startFilePicker() {
        startActivityForResult(new Intent(this, PNTFileUploadActivity.class), 1006);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker result that is not RESULT_OK, such as a cancel, is ignored and no upload
        // starts.
        if (resultCode == Activity.RESULT_OK && requestCode == 1006) {
            startAttachmentUpload(data);
        }

    }

    @Override
    public void onAddEditRequested() {
        if (project.getTaskStatuses().size() < 10) {
            if (statusSheet != null) {
                statusSheet.dismiss();
            }
            Intent intent = new Intent(TaskDetailActivity.this, CrudStatusActivity.class);
            intent.putExtra("projectId", task.getProject().getId());
            intent.putExtra("project_name", task.getProject().getName());
            startActivity(intent);
        } else {
            Toast.makeText(TaskDetailActivity.this, "Maximum status count reached", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            onEditorClosed();
        } else {
            super.onBackPressed();
        }

    }

    private void setupPlaceholder() {

    }

    @Override
    public String getModuleName() {
        return "projects";
    }
}
