/*
 * Binds the header row of the task detail list from a Tasks model through data binding. It covers
 * the status chip, the title, an optional project link, a details block and a collapsible
 * description. bind first clears the listeners the current mode forbids, then attaches the allowed
 * ones, then fills the views. When the item or its data is null it shows an add-description prompt
 * instead. Taps go either to the adapter's TaskActionListener or to the activity's editor.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.graphics.PorterDuff;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.databinding.TaskDescriptionBinding;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

public class TaskDescriptionViewHolder extends BaseTaskViewHolder {

    /**
     * bindBinding assigns this from the base constructor, so it is already set when applyTheme
     * runs. With no initializer, that value is not wiped before this constructor sets it again.
     */
    private TaskDescriptionBinding binding;
    private TaskDetailAdapter.TaskActionListener listener;

    public TaskDescriptionViewHolder(TaskDetailActivity taskDetailActivity, TaskDescriptionBinding taskDescriptionBinding, TaskDetailAdapter.TaskActionListener listener) {
        super(taskDescriptionBinding, taskDetailActivity);
        binding = taskDescriptionBinding;
        this.listener = listener;
    }

    /**
     * Never called, because the base class's binding constructor calls bindBinding instead.
     */
    @Override
    void bindViews(View view) {

    }

    @Override
    void bind(TaskItem taskItem, boolean enableCheckboxes, boolean showDeleteForAll) {
        // Clearing first matters because holders are reused: a holder bound earlier in an enabled
        // mode would otherwise keep its old listeners.
        updateClickListeners(enableCheckboxes, showDeleteForAll);

        // The third argument governs the status chip; the second governs the title, description
        // and expand taps.
        if (showDeleteForAll) {
            binding.statusChip.setOnClickListener(this::onStatusClick);
            binding.statusChip.setOnCloseIconClickListener(this::onStatusCloseClick);
        }
        if (enableCheckboxes) {
            binding.descriptionLayout.setOnClickListener(this::onAddDescriptionClick);
            binding.titleText.setOnClickListener(this::onEditDescriptionClick);
            binding.showMoreText.setOnClickListener(this::onToggleExpand);
        }

        // Reset on each bind because the null-data branch replaces this label with the add prompt.
        binding.descriptionLabel.setText(R.string.description);
        if (taskItem != null && taskItem.getData() != null) {
            Tasks task = (Tasks) taskItem.getData();
            if (task == null) {
                return;
            }

            // Hands the model to the layout's data binding expressions.
            binding.setTask(task);

            if (task.getStatusMap() != null) {
                binding.statusChip.setText(ProjectsUtils.getStatusLabel(activity, task.getStatusMap()));
                binding.statusChip.setTextColor(ProjectsUtils.getStatusColor(activity, task.getStatusMap().getPrimaryStatus()));
            }
            binding.editIcon.setImageResource(R.drawable.ic_white_edit);

            // The project row shows only for a non-empty name, and a tap passes the project id to
            // the listener.
            if (task.getProject() != null && task.getProject().getName() != null && task.getProject().getName().length() != 0) {
                binding.projectLayout.setVisibility(View.VISIBLE);
                binding.projectName.setText(task.getProject().getName());
                binding.projectLayout.setOnClickListener(v -> onProjectClick(task, v));
            } else {
                binding.projectLayout.setVisibility(View.GONE);
            }

            // showDetails is read from the activity on every bind.
            if (activity.showDetails) {
                binding.detailsLayout.setVisibility(View.VISIBLE);
            } else {
                binding.detailsLayout.setVisibility(View.GONE);
            }

            // With a null description, the text view keeps whatever text it already held.
            if (task.getTaskDescription() != null)
                binding.descriptionText.setText(task.getTaskDescription());

            // getLineCount reflects the last layout, so it is read after the pending layout pass.
            // The threshold of 2 matches the collapsed line count.
            binding.descriptionText.post(() -> {
                if (binding.descriptionText.getLineCount() > 2)
                    binding.showMoreText.setVisibility(View.VISIBLE);
                else {
                    binding.showMoreText.setVisibility(View.GONE);
                }
            });

        } else {
            binding.descriptionLabel.setText(R.string.add_description);
            binding.editIcon.setImageResource(R.drawable.ic_edit_description);
        }

        // The edit icon is tinted black in both branches.
        binding.editIcon.setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_IN);
    }

    void updateClickListeners(boolean enableCheckboxes, boolean showDeleteForAll) {
        if (!enableCheckboxes) {
            binding.titleText.setOnClickListener(null);
            binding.descriptionLayout.setOnClickListener(null);
            binding.showMoreText.setOnClickListener(null);
        }
        if (!showDeleteForAll) {
            binding.statusChip.setOnClickListener(null);
            binding.statusChip.setOnCloseIconClickListener(null);
        }
        // The close icon shows when either flag is on; for example, false and true still shows it.
        binding.statusChip.setCloseIconVisible(enableCheckboxes || showDeleteForAll);
    }

    /**
     * Both a chip click and a close-icon click end in listener.onDismiss.
     */
    private void onStatusClick(View view) {
        listener.onDismiss();
    }

    private void onProjectClick(Tasks tasks, View v) {
        listener.onTextSubmitted(tasks.getProject().getId());
    }

    private void onStatusCloseClick(View v) {
        listener.onDismiss();
    }

    private void onAddDescriptionClick(View view) {
        // Opens the activity's editor with 4, the add-description string and the trimmed current
        // description as starting text.
        activity.showEditorFor(4,
                R.string.add_description,
                binding.descriptionText.getText().toString().trim());
    }

    private void onEditDescriptionClick(View view) {
        activity.showEditorFor(0, binding.titleText.getText().toString().trim());
    }

    private void onToggleExpand(View view) {
        // The tag holds the expanded flag as a Boolean. bindBinding sets it to FALSE, so the first
        // tap expands the text.
        boolean state = (boolean) binding.descriptionText.getTag();
        if (state) {
            binding.descriptionText.setTag(Boolean.FALSE);
            // Collapsed shows 2 lines, the same threshold bind uses to decide whether to show the
            // toggle; expanded allows 127.
            binding.descriptionText.setMaxLines(2);
            binding.showMoreText.setText(R.string.show_more);
        } else {
            binding.descriptionText.setTag(Boolean.TRUE);
            binding.descriptionText.setMaxLines(127);
            binding.showMoreText.setText(R.string.show_less);
        }
    }

    @Override
    void bindBinding(ViewDataBinding binding) {
        // Called from the base constructor before this class's constructor body runs, so binding
        // is ready for applyTheme.
        this.binding = (TaskDescriptionBinding) binding;
        this.binding.descriptionText.setTag(Boolean.FALSE);
    }

    @Override
    protected void applyTheme() {
        // Colours and fonts come from the activity's theme and are set once per holder, not on
        // each bind.
        binding.descriptionLabel.setTextColor(activity.theme.textColor);
        binding.descriptionText.setTextColor(activity.theme.textColor);
        binding.titleText.setTextColor(activity.theme.textColor);
        binding.projectName.setTextColor(activity.theme.accentColor);


        binding.descriptionLabel.setTypeface(activity.theme.typefaceProvider.getSemiBoldTypeface());
        binding.descriptionText.setTypeface(activity.theme.typefaceProvider.regular());
        binding.projectName.setTypeface(activity.theme.typefaceProvider.regular());
        binding.titleText.setTypeface(activity.theme.typefaceProvider.getSemiBoldTypeface());
        binding.statusChip.setTypeface(activity.theme.typefaceProvider.getSemiBoldTypeface());
    }
}
