/*
 * Section of the task detail screen that lists a task's attachments in a horizontal row, with an
 * add button. The adapter is created once in the constructor with the task's project id, or null
 * for a task without a project, and the task id. bind then gives it the attachment list and hides
 * the row when there are none. The add button asks the host to start its file picker and is shown
 * only to users with edit access.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.AttachmentsAdapter;

public class TaskAttachmentsSection extends BaseTaskViewHolder {

    private TextView attachmentsLabel;
    private RecyclerView attachmentsList;
    private ImageView addButton;
    private AttachmentsAdapter attachmentsAdapter;

    public TaskAttachmentsSection(TaskDetailActivity context, View view) {
        super(view, context);
        // addButton and attachmentsList are read here, so bindViews must already have assigned
        // them.
        addButton.setOnClickListener(btn -> context.startFilePicker());
        String projectId = context.task.getProject() != null? context.task.getProject().getId():null;
        attachmentsAdapter = new AttachmentsAdapter(context, true, projectId, context.taskId);
        attachmentsList.setAdapter(attachmentsAdapter);
    }

    @Override
    void bindViews(View root) {
        attachmentsLabel = root.findViewById(R.id.attachmentsLbl);
        attachmentsList = root.findViewById(R.id.attachmentsList);
        attachmentsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        addButton = root.findViewById(R.id.addAttachments);
        attachmentsLabel.setText(R.string.attachments);
    }

    @Override
    protected void applyTheme() {
        attachmentsLabel.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
        attachmentsLabel.setTextColor(context.theme.primaryColor);
    }

    @Override
    void bind(TaskItem taskItem, boolean hasEditAccess, boolean isClosed) {
        updateAddButton(hasEditAccess, isClosed);
        // The data is treated as a raw ArrayList. Null and empty both hide the row, and in either
        // case the adapter keeps its earlier items.
        if (taskItem.getData() != null && ((ArrayList) taskItem.getData()).size() > 0) {
            ArrayList attachments = (ArrayList) taskItem.getData();
            attachmentsList.setVisibility(View.VISIBLE);
            attachmentsAdapter.setItems(attachments);
        } else {
            attachmentsList.setVisibility(View.GONE);
        }
    }

    @Override
    void bindBinding(ViewDataBinding binding) {

    }

    /**
     * isClosed does not affect the button here; only edit access decides its visibility.
     */
    void updateAddButton(boolean hasEditAccess, boolean isClosed) {
        if (!hasEditAccess) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
    }

}
