/*
 * Exposes the views of the task_description layout: title, status chip, project row, details and
 * description blocks, an edit icon and a show-more link. It holds one bindable Tasks value.
 * setTask is left to the concrete binding, which stores mTask and schedules a rebind that writes
 * the task name into titleText. No other view here receives a bound value. Static inflate and bind
 * factories create the binding from the layout or from an existing view.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.chip.Chip;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

import mobi.calrono.app.fair_exports.R;

/**
 * Head row of the task detail list: name, status, project and description. The bound task
 * fills the name.
 */
public abstract class TaskDescriptionBinding extends ViewDataBinding {
    @NonNull
    public final TextView titleText;
    /**
     * A Material Chip whose text and colors this binding never sets.
     */
    @NonNull
    public final Chip statusChip;
    @NonNull
    public final LinearLayout projectLayout;
    @NonNull
    public final TextView projectName;
    @NonNull
    public final LinearLayout detailsLayout;
    @NonNull
    public final LinearLayout descriptionLayout;
    @NonNull
    public final TextView descriptionLabel;
    @NonNull
    public final ImageView editIcon;
    @NonNull
    public final TextView descriptionText;
    /**
     * Held only as a reference; no click handling is wired to it here.
     */
    @NonNull
    public final TextView showMoreText;

    /**
     * Set only by setTask. It is null until then, and getTask returns it unchanged.
     */
    @Nullable
    protected Tasks mTask;

    protected TaskDescriptionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView titleText, Chip statusChip, LinearLayout projectLayout
        , TextView projectName, LinearLayout detailsLayout, LinearLayout descriptionLayout
        , TextView descriptionLabel, ImageView editIcon, TextView descriptionText
        , TextView showMoreText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.statusChip = statusChip;
        this.projectLayout = projectLayout;
        this.projectName = projectName;
        this.detailsLayout = detailsLayout;
        this.descriptionLayout = descriptionLayout;
        this.descriptionLabel = descriptionLabel;
        this.editIcon = editIcon;
        this.descriptionText = descriptionText;
        this.showMoreText = showMoreText;
    }

    /**
     * Implementations must store the task, raise a dirty bit and request a rebind, or titleText
     * will not follow the new task.
     */
    public abstract void setTask(@Nullable Tasks task);

    @Nullable
    public Tasks getTask() {
        return mTask;
    }

    @NonNull
    public static TaskDescriptionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static TaskDescriptionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates task_description and casts the binding that ViewDataBinding selects for that
        // layout id. attachToRoot follows LayoutInflater rules.
        return (TaskDescriptionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.task_description,
                root, attachToRoot, component);
    }

    public static TaskDescriptionBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TaskDescriptionBinding bind(@NonNull View view, @Nullable Object component) {
        return (TaskDescriptionBinding)bind(component, view, R.layout.task_description);
    }
}
