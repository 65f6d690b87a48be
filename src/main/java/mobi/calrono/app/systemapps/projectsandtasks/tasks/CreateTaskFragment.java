/*
 * Bottom sheet that collects a task name, an optional due date and a set of assignees, then adds a
 * new task document to the account's Firestore "tasks/" collection. Once that write completes, it
 * adds a matching "created" entry to the "activities/" collection. The current user starts as the
 * only assignee, and the user picker (request code 101) replaces the whole set. When built through
 * the project factory, the host must be a ProjectsDetailActivity: its project supplies the
 * members, the date limits and the status, and the due date starts empty instead of today.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.databinding.CreateTaskBinding;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.feedsV2.UserSelectionActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator;
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTaskFragment extends BottomSheetDialogFragment {

    private BaseActivity activity;
    private CreateTaskBinding binding;
    private FirebaseFirestore firestore;
    /**
     * Holds the chosen due date at 23:59:59 local time. A cleared calendar, where DAY_OF_MONTH is
     * not set, means no due date, and createTask and showDatePicker test for that with isSet.
     */
    private Calendar dueDate = Calendar.getInstance();
    private AppTheme theme;
    /**
     * True only when built by the three-argument factory. While it is true, several methods cast
     * the host activity to ProjectsDetailActivity.
     */
    private boolean fromProject = false;
    private String projectId;
    private String projectName;

    /**
     * These three collections describe the same assignees in different shapes: ids, full details,
     * and id mapped to true. Every place in this class that changes them changes all three
     * together, so they stay in step.
     */
    List<String> assigneeIds = new ArrayList<>();
    List<UsersDetail> assignees = new ArrayList<>();
    Map<String, Boolean> assigneesMap = new HashMap<>();

    public static CreateTaskFragment newInstance() {
        return new CreateTaskFragment();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment from project.
     *
     * @return A new instance of fragment CreateTaskFragment.
     */
    public static CreateTaskFragment newInstance(String pId, String pName, Date minShrinkDate) {
        // The keys written here must match the ones read back in onCreate.
        CreateTaskFragment fragment = new CreateTaskFragment();
        Bundle args = new Bundle();
        args.putString("pid", pId);
        args.putString("project_name", pName);
        args.putBoolean("from_project", true);
        args.putSerializable("minShrinkDate", minShrinkDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // activity is assigned in onAttach. Without a host there is no account or view to update,
        // so the result is dropped.
        if (activity == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // 101 is the request code passed to startActivityForResult in openUserSelection.
            if (requestCode == 101) {
                //User selection result
                ArrayList<UsersDetail> selectedUsers = data.getParcelableArrayListExtra("selectedUsersList");

                // An empty returned list leaves the current assignees unchanged.
                if (selectedUsers.size() > 0) {
                    // All three collections are emptied before refilling so that ids, details and
                    // map keys name the same users. A user returned twice would appear twice in
                    // both lists but only once in the map.
                    assignees.clear();
                    assigneeIds.clear();
                    assigneesMap.clear();
                    for (int i = 0; i < selectedUsers.size(); i++) {
                        UsersDetail usersDetail = selectedUsers.get(i);
                        assigneeIds.add(usersDetail.getId());
                        assignees.add(usersDetail);
                        assigneesMap.put(usersDetail.getId(), true);
                    }
                    updateAssigneeSummary(assignees);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host to BaseActivity, which later supplies the account id and user id.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only the project factory writes from_project. The no-argument factory sets no
            // arguments, so fromProject stays false.
            fromProject = getArguments().getBoolean("from_project");
            if (fromProject) {
                projectId = getArguments().getString("pid");
                projectName = getArguments().getString("project_name");
            }
        }
        // setStyle has to run in onCreate, before the dialog is created, for the bottom-sheet
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_create_task, container, false);

        // ADJUST_RESIZE lets the sheet shrink above the soft keyboard, which comes up when the
        // name field below takes focus.
        if (requireDialog().getWindow() != null)
            requireDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );

        // AppTheme needs the host activity, and applyTheme reads theme on the next lines.
        if (activity != null)
            theme = new AppTheme(activity, AppTheme.TYPE_LIGHT);

        firestore = FirebaseFirestore.getInstance();

        applyTheme();

        // From a project, the due date starts empty, showing "Select" with no clear button.
        // Otherwise it defaults to today and the clear button is shown.
        if (fromProject) {
            dueDate.clear();
            binding.dueDateText.setText("Select");
            binding.clearDateButton.setVisibility(View.GONE);
        } else {
            binding.dueDateText.setText(JsonUtils.formatCurrentDate("dd MMM yy"));
            // Re-sets today's year, month and day with the time 23:59:59, so the task is due at
            // the end of the day rather than at the moment the sheet opened.
            dueDate.set(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            binding.clearDateButton.setVisibility(View.VISIBLE);
        }

        //Setting focus to task name input field
        binding.nameInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        binding.nameInput.setFocusable(true);
        binding.nameInput.requestFocus();

        // Click listeners
        binding.assigneesButton.setOnClickListener(this::onAssigneesClick);
        binding.dueDateButton.setOnClickListener(this::onDueDateClick);
        binding.createButton.setOnClickListener(this::onCreateClick);
        binding.clearDateButton.setOnClickListener(this::onClearDateClick);
        binding.nameInput.setOnEditorActionListener(this::onEditorAction);

        //Adding current user as default assignee
        loadCurrentUser();
        // loadCurrentUser has just added the current user, so the summary starts with that user's
        // first name and avatar.
        updateAssigneeSummary(assignees);

        return binding.getRoot();
    }

    /**
     * Opens the user picker with the current assignees pre-selected. The choice comes back to
     * onActivityResult under request code 101.
     */
    private void openUserSelection() {
        Intent selectUsers = new Intent(activity, UserSelectionActivity.class);
        selectUsers.putExtra("create", true);
        //If the create task is from project, send the project members for the selection

        if (fromProject) {
            selectUsers.putExtra("from_project", true);
            // In project mode the picker is limited to the project's members, which requires the
            // host to be a ProjectsDetailActivity.
            selectUsers.putParcelableArrayListExtra("projectMembers", (ArrayList<? extends Parcelable>) (((ProjectsDetailActivity) activity).project.getUsersDetails()));
        }

        selectUsers.putExtra("isTask", true);
        selectUsers.putExtra("selectedUsersList", new ArrayList<>(assignees));
        //Calling UserSelectionActivity for results
        startActivityForResult(selectUsers, 101);
    }

    /**
     * The confirmation toast and the clearing of the name field happen immediately, before the
     * Firestore add finishes. The activity entry is logged only from the completion callback,
     * because it needs the id of the new document.
     */
    private void saveTask(Tasks task) {
        Toast toast = Toast.makeText(activity, "Task created", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();

        binding.nameInput.setText("");

        // Tasks are stored under the account path from ProjectsUtils.getAccountPath followed by
        // "tasks/". Firestore generates the document id.
        firestore.collection(ProjectsUtils.getAccountPath(activity.getAccountId()) + "tasks/")
                 .add(task)
                 .addOnCompleteListener(v -> {
                     logActivity(task, v);
                 });
    }

    /**
     * Builds a UsersDetail for the signed-in user from the JSON kept in preferences under
     * "userDetails_" plus the host's account id. It then adds that user to all three assignee
     * collections.
     */
    private void loadCurrentUser() {
        JSONObject userDetails = PrefsHelper.getJson(getContext(), "userDetails_" + activity.getAccountId());
        // The two parts are always joined with a space, so an empty last name leaves a trailing
        // space, unlike the name built in createTask.
        String fullName = userDetails.optString("firstName") + " " + userDetails.optString("lastName");
        String designations = userDetails.optString("designations");
        JSONArray designationArray = new JSONArray();
        // designations is itself a JSON array string whose objects carry a "name" field. If it
        // does not parse, the stack trace is printed and the designation list stays empty.
        try {
            designationArray = new JSONArray(designations);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<String> designationsList = new ArrayList<>();

        if (designationArray.length() > 0) {
            for (int i = 0; i < designationArray.length(); i++) {

                String designation = designationArray.optJSONObject(i).optString("name");

                designationsList.add(designation);
            }
        }

        UsersDetail selfUser = new UsersDetail(
                userDetails.optString("userid"),
                fullName,
                userDetails.optString("mobileno"),
                userDetails.optString("profilePicThumbnailUrl"),
                userDetails.optString("pic_color", "#bdbdbd"),
                null,
                designationsList
        );

        assignees.add(selfUser);
        assigneeIds.add(userDetails.optString("userid"));
        assigneesMap.put(userDetails.optString("userid"), true);
    }

    /**
     * Calendar.clear unsets every field, so isSet(DAY_OF_MONTH) becomes false and a task saved
     * afterwards has no end date.
     */
    private void clearDueDate() {
        dueDate.clear();
        binding.dueDateText.setText("Select");
        binding.clearDateButton.setVisibility(View.GONE);
    }

    /**
     * Checks the name, then builds a Tasks object from the form state and the stored user details
     * and hands it to saveTask. A blank name only shows a toast.
     */
    private void createTask() {

        // The text is trimmed first, so a name made only of spaces counts as blank.
        if (binding.nameInput.getText().toString().trim().equals("")) {
            Toast toast = Toast.makeText(activity, "Task must have a name", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 15);
            toast.show();
        } else {
            Tasks task = new Tasks();
            task.setName(binding.nameInput.getText().toString().trim());

            // No end date is written when the due date was cleared or never picked.
            if (dueDate.isSet(Calendar.DAY_OF_MONTH))
                task.setEndDate(new Timestamp(dueDate.getTime()));

            // These user details are looked up through the "currentAccountId" preference, whereas
            // loadCurrentUser uses the host's account id.
            JSONObject userDetails = PrefsHelper.getJson(getContext(), "userDetails_" + PrefsHelper.getString(getContext(), "currentAccountId"));

            String firstName = userDetails.optString("firstName");
            String lastName = userDetails.optString("lastName");
            // The space is added only when there is a last name. For example, first "First" with
            // last "" gives "First", and with last "Last" gives "First Last".
            String fullName = firstName + (lastName.equals("") ? "" : " " + lastName);

            // The creator and the last updater start as the same user, with the id taken from the
            // host activity.
            task.setCreator(new Creator(
                    activity.getUserId(),
                    fullName,
                    userDetails.optString("profilePicThumbnailUrl")
            ));

            task.setLastUpdatedBy(new LastUpdatedBy(
                    activity.getUserId(),
                    fullName,
                    userDetails.optString("profilePicThumbnailUrl")
            ));

            // Every new task starts with this fixed default status.
            TaskStatus status = new TaskStatus();
            status.setId("201");
            status.setValue("created");
            status.setPrimaryStatus("created");
            status.setType("default");
            task.setStatusMap(status);

            task.setDeleted(false);
            task.setClosed(false);
            task.setAssignees(assigneeIds);
            task.setAssigneesMap(assigneesMap);
            // Copies the picked users, in order, into the detail type stored on the task. This
            // local list shadows the field of the same name, which is why the loop reads
            // this.assignees.
            List<Tasks.AssigneesDetail> assignees = new ArrayList<>();
            for (UsersDetail usersDetail : this.assignees) {
                assignees.add(new Tasks.AssigneesDetail(
                        usersDetail.getId(),
                        usersDetail.getName(),
                        usersDetail.getPhoneNumber(),
                        usersDetail.getPhotoUrl(),
                        usersDetail.getPicColor(),
                        usersDetail.getDesignations()
                ));
            }
            task.setAssigneesDetails(assignees);

            // A project task also carries the project's members, plus a project reference built
            // from the factory arguments and the host project's status.
            if (fromProject) {
                ProjectsDetailActivity pda = (ProjectsDetailActivity) getActivity();
                task.setProjectMembersDetails(pda.project.getUsersDetails());
                task.setProjectMembers(pda.project.getUsers());
                task.setProject(new Tasks.Project(projectId, projectName, pda.project.getStatus()));
            }

            saveTask(task);
        }
    }

    /**
     * month is zero-based, as DatePickerDialog delivers it and Calendar.set expects it. The time
     * is fixed at 23:59:59 so the due date covers the whole chosen day.
     */
    private void setDueDate(int year, int month, int day) {
        dueDate.set(year, month, day, 23, 59, 59);
        binding.dueDateText.setText(JsonUtils.formatDate(dueDate, "dd MMM yy"));
        binding.clearDateButton.setVisibility(View.VISIBLE);
    }

    /**
     * The picker opens on the current due date if one is set, or on today otherwise. In project
     * mode the selectable range is limited to the project's start and end dates, wherever those
     * exist.
     */
    private void showDatePicker(DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar = Calendar.getInstance();

        if (dueDate.isSet(Calendar.DAY_OF_MONTH))
            calendar.set(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        DatePickerDialog picker = new DatePickerDialog(
                activity,
                listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Each limit is applied only when the project has that date, so a project without an end
        // date leaves the maximum open.
        if (fromProject && ((ProjectsDetailActivity) getActivity()).project.getStartDate() != null) {
            picker.getDatePicker().setMinDate(((ProjectsDetailActivity) getActivity()).project.getStartDate().toDate().getTime());
        }
        if (fromProject && ((ProjectsDetailActivity) getActivity()).project.getEndDate() != null) {
            picker.getDatePicker().setMaxDate(((ProjectsDetailActivity) getActivity()).project.getEndDate().toDate().getTime());
        }
        picker.show();
    }

    /**
     * Shows the first word of the first assignee's name plus a count of the others. For example,
     * three assignees with the first named "First Last" give "First + 2", and one assignee gives
     * just "First". An empty list leaves the views unchanged.
     */
    private void updateAssigneeSummary(List<UsersDetail> assignees) {

        if (assignees.size() > 0) {
            String summary = assignees.get(0).getName().split(" ")[0];

            if (assignees.size() > 1)
                summary += " + " + (assignees.size() - 1);

            binding.assigneesSummary.setText(summary);
            ImageLoader.loadSmall(assignees.get(0).getPhotoUrl(), binding.assigneeAvatar);
        }
    }

    /**
     * Needs theme, which onCreateView creates just before calling this.
     */
    private void applyTheme() {
        binding.nameInput.setTypeface(theme.typefaceProvider.getRegularTypeface());
        binding.createButton.setTypeface(theme.typefaceProvider.getRegularTypeface());
        binding.dueDateText.setTypeface(theme.typefaceProvider.getBoldTypeface());
        binding.assigneesSummary.setTypeface(theme.typefaceProvider.getBoldTypeface());

        binding.nameInput.setTextColor(theme.primaryColor);
        binding.assigneesSummary.setTextColor(theme.primaryColor);
        binding.createButton.setTextColor(theme.accentColor);
        binding.dueDateText.setTextColor(theme.accentColor);
    }

    // Logging created task activity in Firestore
    private void logActivity(Tasks task, com.google.android.gms.tasks.Task<DocumentReference> taskResult) {
        // Called from saveTask's completion listener, where getResult supplies the document
        // reference of the new task and so its id.
        Task taskAv = new Task(taskResult.getResult().getId(), task.getName());
        Project project = null;

        if (fromProject)
            project = new Project(projectId, projectName);

        // This local variable shadows the host field, so the host is reached through this.activity
        // below.
        Map activity;
        activity = ProjectsUtils.createActivityMap(
                this.activity,
                "task",
                "created",
                null,
                "task",
                project,
                taskAv,
                this.activity.getUserId()
        );

        // A failed activity write is only logged, and the task document already added stays as it
        // is.
        firestore.collection(ProjectsUtils.getAccountPath(this.activity.getAccountId()) + "activities/")
                 .add(activity)
                 .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                     @Override
                     public void onComplete(@NonNull com.google.android.gms.tasks.Task<DocumentReference> task) {
                         if (!task.isSuccessful()) {
                             Log.d("calrono", "Activity updation failed - " + task.getException());
                         }
                     }
                 });
    }

    /* Event Listeners Start */

    private void onAssigneesClick(View v) {
        openUserSelection();
    }

    private void onDueDateClick(View v) {
        showDatePicker((view, year, month, dayOfMonth) -> onDatePicked(view, year, month, dayOfMonth));
    }

    private void onDatePicked(DatePicker view, int year, int month, int dayOfMonth) {
        setDueDate(year, month, dayOfMonth);
    }

    private void onCreateClick(View view) {
        createTask();
    }

    private void onClearDateClick(View view) {
        clearDueDate();
    }

    /**
     * Returns true for every action, so the name field consumes all editor actions, but only Done
     * creates a task.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Nothing here dismisses the sheet. saveTask clears the name, so another task can be
            // typed straight away.
            createTask();
        }
        return true;
    }

    /* Event Listeners End */

}
