/*
 * Base for every row holder in the task detail list. Both constructors store the activity and the
 * root view, hand the subclass its views or its binding, and then apply the theme.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseTaskViewHolder extends RecyclerView.ViewHolder {

    protected TaskDetailActivity activity;
    protected TaskDetailActivity context;
    protected View rootView;

    protected BaseTaskViewHolder(View view, TaskDetailActivity taskDetailActivity) {
        super(view);
        // These three calls run before the subclass constructor body and its field initializers.
        // Any subclass field assigned in bindViews or bindBinding must therefore have no
        // initializer, or the initializer overwrites it.
        setup(view, taskDetailActivity);
        bindViews(view);
        applyTheme();
    }

    private void setup(View view, TaskDetailActivity taskDetailActivity) {
        activity = context = taskDetailActivity;
        rootView = view;
    }

    protected BaseTaskViewHolder(ViewDataBinding binding, TaskDetailActivity taskDetailActivity) {
        super(binding.getRoot());
        setup(binding.getRoot(), taskDetailActivity);
        bindBinding(binding);
        applyTheme();
    }

    abstract void bindViews(View view);

    abstract void bindBinding(ViewDataBinding binding);

    protected abstract void applyTheme();

    /**
     * The adapter calls bind on every rebind of a reused holder, so an override must reset every
     * view it touches.
     */
    void bind(TaskItem taskItem, boolean showCheckbox, boolean isTaskEditable) {
    }

}
