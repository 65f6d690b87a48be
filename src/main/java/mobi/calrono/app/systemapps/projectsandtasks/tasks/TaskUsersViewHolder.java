/*
 * Shows the assignee label and a comma-separated list of assignee names, read from item data cast
 * to a list of AssigneesDetail.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

/**
 * Assignees row of the task detail list: the names of the users the task is assigned to.
 */
public class TaskUsersViewHolder extends BaseTaskViewHolder {

    private TextView usersLabel;
    private TextView usersText;

    public TaskUsersViewHolder(TaskDetailActivity context, View view) {
        super(view, context);
    }

    @Override
    void bindViews(View root) {
        usersLabel = root.findViewById(R.id.usersLbl);
        usersText = root.findViewById(R.id.usersTxt);
    }

    @Override
    protected void applyTheme() {
        usersLabel.setTextColor(context.theme.primaryColor);
        usersLabel.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
        usersText.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
    }

    @Override
    void bind(TaskItem taskItem, boolean hasEditAccess, boolean isClosed) {
        List<Tasks.AssigneesDetail> assignees = (List<Tasks.AssigneesDetail>) taskItem.getData();
        usersLabel.setText(R.string.assignees);
        // Null and empty both show the no-assignees text and end the bind here.
        if (assignees == null || assignees.isEmpty()) {
            usersText.setText(R.string.no_assignees);
            return;
        }
        // The separator goes before every name but the first, so names A, B and C give "A, B, C"
        // with no trailing comma.
        StringBuilder names = new StringBuilder();
        for (Tasks.AssigneesDetail assignee : assignees) {
            if (names.length() > 0) names.append(", ");
            names.append(assignee.getName());
        }
        usersText.setText(names);
    }

    @Override
    void bindBinding(ViewDataBinding binding) {

    }
}
