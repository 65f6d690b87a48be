/*
 * Header of a task's checklist: a label plus a count built from a pair of integers supplied as the
 * item data, styled with the host's theme.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class TaskCheckListSection extends BaseTaskViewHolder {

    private TextView checkListLabel;
    private TextView closedItemCount;

    public TaskCheckListSection(TaskDetailActivity context, View view) {
        super(view, context);
    }

    @Override
    void bindViews(View root) {
        checkListLabel = rootView.findViewById(R.id.checkListLbl);
        closedItemCount = rootView.findViewById(R.id.closedItemCount);
    }

    @Override
    protected void applyTheme() {
        checkListLabel.setTextColor(context.theme.primaryColor);
        closedItemCount.setTextColor(context.theme.primaryColor);
        checkListLabel.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
        closedItemCount.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
    }

    @Override
    void bind(TaskItem taskItem, boolean hasEditAccess, boolean isClosed) {
        // Visibility is reset first so that a rebind after the count was hidden can show it again.
        closedItemCount.setVisibility(View.VISIBLE);
        Pair<Integer, Integer> count = (Pair<Integer, Integer>) taskItem.getData();
        // Pair(2, 5) shows "2/5", a second value of 0 shows "0 items", and a negative second value
        // hides the count.
        if (count.second > 0)
            closedItemCount.setText(count.first + "/" + count.second);
        else if (count.second == 0)
            closedItemCount.setText("0 items");
        else
            closedItemCount.setVisibility(View.GONE);
    }

    @Override
    void bindBinding(ViewDataBinding binding) {

    }

}
