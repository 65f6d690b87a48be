/*
 * Section of the task detail screen that shows a task's first activity entry and a link to its
 * full activity list. The link starts ProjectsActivitiesList with the task id and name and a list
 * of other people. That list holds the project's members when the task belongs to a project, or
 * the task's assignees otherwise, and in both cases it leaves out the current user. Views are
 * looked up in bindViews, styled in applyTheme and filled in bind.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.databinding.TaskActivityBinding;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsActivitiesList;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivitySection extends BaseTaskViewHolder {

    private TextView activityLabel,
            activityCountView,
            activityTextView,
            activityDateView,
            viewAllLink;
    private Group activityGroup;
    private TaskActivityBinding binding;

    public TaskActivitySection(TaskDetailActivity context, TaskActivityBinding binding) {
        super(binding.getRoot(), context);
        this.binding = binding;
        // viewAllLink is only ever assigned in bindViews, so bindViews must have run before this
        // line.
        viewAllLink.setOnClickListener(this::openActivities);
    }

    /**
     * Builds the extras for the full activity screen. The read-only flag and the project extras
     * are added only for tasks that belong to a project.
     */
    private void openActivities(View view) {
        //Opening Activity screen
        Intent activity = new Intent(context.getApplicationContext(), ProjectsActivitiesList.class);
        activity.putExtra("isTask", true);
        activity.putExtra("_id", context.taskId);
        activity.putExtra("name", context.task.getName());

        ArrayList<UserItem> users = new ArrayList<>();

        // A task counts as part of a project only when its project id is non-null and non-empty.
        if(context.task.getProject() != null && context.task.getProject().getId() != null && !context.task.getProject().getId().equals("")){
            activity.putExtra("from_project", true);
            activity.putExtra("projectId", context.task.getProject().getId());
            activity.putExtra("project_name", context.task.getProject().getName());
            activity.putExtra("isReadOnly", context.readOnly);

            // If the project or its member list is not loaded, the people list is sent empty.
            if (context.project != null &&context.project.getUsersDetails() != null) {
                for (UsersDetail usersDetail : context.project.getUsersDetails()) {
                    // The viewer is skipped, so a project of four members that includes the viewer
                    // sends three.
                    if (!usersDetail.getId().equals(context.getUserId())) {

                        JSONObject user = new JSONObject();

                        // Each person is turned into JSON and wrapped in a UserItem. The same
                        // photo URL fills both the thumbnail key and the original-picture key.
                        try {
                            user.put("_id", usersDetail.getId());
                            user.put("name", usersDetail.getName());
                            user.put("designations", ProjectsUtils.designationsToJson(usersDetail.getDesignations()));
                            user.put("pic_color", usersDetail.getPicColor());
                            user.put("profile_pic_thumbnail", usersDetail.getPhotoUrl());
                            user.put("profile_pic_original", usersDetail.getPhotoUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        UserItem userItem = new UserItem(user);

                        users.add(userItem);
                    }
                }
            }
        }

        else{
            // Without a project, the task's own assignees are offered instead, with the same
            // exclusion of the viewer.
            for (Tasks.AssigneesDetail usersDetail : context.task.getAssigneesDetails()) {
                if (!usersDetail.getId().equals(context.getUserId())) {

                    JSONObject user = new JSONObject();

                    try {
                        user.put("_id", usersDetail.getId());
                        user.put("name", usersDetail.getName());
                        user.put("designations", ProjectsUtils.designationsToJson(usersDetail.getDesignations()));
                        user.put("pic_color", usersDetail.getPicColor());
                        user.put("profile_pic_thumbnail", usersDetail.getPhotoUrl());
                        user.put("profile_pic_original", usersDetail.getPhotoUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    UserItem userItem = new UserItem(user);

                    users.add(userItem);
                }
            }
        }

        activity.putParcelableArrayListExtra("all_users", users);

        context.startActivity(activity);
    }

    @Override
    void bindViews(View root) {
        // The text and date views are searched inside the firstActivity container, so their ids
        // are resolved within that row.
        activityLabel = rootView.findViewById(R.id.activityLbl);
        activityCountView = rootView.findViewById(R.id.activityCount);
        ViewGroup firstActivity = rootView.findViewById(R.id.firstActivity);
        activityTextView = firstActivity.findViewById(R.id.activityTxt);
        activityDateView = firstActivity.findViewById(R.id.activityDate);
        activityGroup = rootView.findViewById(R.id.firstActivityGroup);
        viewAllLink = rootView.findViewById(R.id.viewAll);
    }

    @Override
    protected void applyTheme() {
        activityLabel.setTextColor(context.theme.primaryColor);
        activityCountView.setTextColor(context.theme.primaryColor);
        viewAllLink.setTextColor(context.theme.accentColor);
        activityDateView.setTextColor(context.theme.accentColor);
        activityTextView.setTextColor(context.theme.primaryColor);

        activityLabel.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
        activityCountView.setTypeface(context.theme.typefaceProvider.getBoldTypeface());
        viewAllLink.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
        activityDateView.setTypeface(context.theme.typefaceProvider.getBoldTypeface());
        activityTextView.setTypeface(context.theme.typefaceProvider.getBoldTypeface());
        // LinkMovementMethod makes links in the activity text respond to taps.
        activityTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    void bind(TaskItem taskItem, boolean userHasEditAccess, boolean isClosed) {
        updateActivity(userHasEditAccess, isClosed);
        // The item data is cast to a list of HuddlesActivityModel, and only its first entry is
        // shown through the data binding. A null or empty list leaves the group's visibility as it
        // was.
        List<HuddlesActivityModel> activities = (List<HuddlesActivityModel>) taskItem.getData();
        if (activities != null && activities.size() > 0) {
            activityGroup.setVisibility(View.VISIBLE);
            binding.setActivity(activities.get(0));
        }
    }

    @Override
    void bindBinding(ViewDataBinding binding) {

    }

    void updateActivity(boolean userHasEditAccess, boolean isClosed) {
    }

}
