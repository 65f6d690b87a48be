/*
 * Binds the single label and value row used for a task's due date or priority, choosing between
 * them by the item's type string. Views are found in bindViews and colored from the activity's
 * theme in applyTheme; bind sets the text and the tap handler.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;

/**
 * A one-value row of the task detail list: the due date (data is a Date) or the priority (data is
 * the stored number, 1 low to 3 high). A tap opens the matching editor when the task can be
 * edited.
 */
public class TaskDueDateViewHolder extends BaseTaskViewHolder {

    private TextView fieldLabel;
    private TextView fieldValue;

    public TaskDueDateViewHolder(TaskDetailActivity context, View view) {
        super(view, context);
    }

    @Override
    void bindViews(View root) {
        fieldLabel = root.findViewById(R.id.fieldLabel);
        fieldValue = root.findViewById(R.id.fieldValue);
    }

    @Override
    protected void applyTheme() {
        fieldLabel.setTextColor(context.theme.primaryColor);
        fieldLabel.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
        fieldValue.setTextColor(context.theme.accentColor);
        fieldValue.setTypeface(context.theme.typefaceProvider.getBoldTypeface());
    }

    @Override
    void bind(TaskItem taskItem, boolean hasEditAccess, boolean isClosed) {
        if ("priority".equals(taskItem.getType())) {
            fieldLabel.setText(R.string.priority);
            Object data = taskItem.getData();
            // Any Number is read as a long whatever its boxed type; anything else, null included,
            // counts as 1. So 2 shows "Medium", 3 or more "High", and 1, 0 or a negative "Low".
            long priority = data instanceof Number ? ((Number) data).longValue() : 1;
            fieldValue.setText(priority >= 3 ? "High" : priority == 2 ? "Medium" : "Low");
        } else {
            fieldLabel.setText(R.string.due_date);
            Date date = (Date) taskItem.getData();
            // A null date shows "Select"; a new formatter is built on each bind, in the device
            // locale.
            fieldValue.setText(date == null ? "Select" : new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(date));
        }
        // The listener is set or cleared on every bind because the row is reused; without edit
        // access a tap does nothing.
        if (hasEditAccess) {
            rootView.setOnClickListener(v -> activity.onFieldClicked(taskItem));
        } else {
            rootView.setOnClickListener(null);
        }
    }

    @Override
    void bindBinding(ViewDataBinding binding) {

    }
}
