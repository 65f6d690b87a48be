/*
 * Exposes the views of the task_activity layout: label, count, view-all link, first-activity
 * group, and that activity's text and date. It also holds one bindable HuddlesActivityModel.
 * Callers set the model through setActivity. The concrete binding stores it in mActivity and
 * schedules a rebind that writes its text and date into activityTxt and activityDate. Static
 * inflate and bind factories build the binding from the layout or from an existing view.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

import mobi.calrono.app.fair_exports.R;

/**
 * Activity row of the task detail list. The bound activity fills the first-activity text and
 * date.
 */
public abstract class TaskActivityBinding extends ViewDataBinding {
    @NonNull
    public final TextView activityLbl;
    @NonNull
    public final TextView activityCount;
    @NonNull
    public final TextView viewAll;
    /**
     * A ConstraintLayout Group, so a visibility change on it applies to every view it references
     * at once.
     */
    @NonNull
    public final androidx.constraintlayout.widget.Group firstActivityGroup;
    @NonNull
    public final LinearLayout firstActivity;
    @NonNull
    public final TextView activityTxt;
    @NonNull
    public final TextView activityDate;

    /**
     * Written only by setActivity. getActivity returns it unchanged, and it is null until the
     * first set.
     */
    @Nullable
    protected HuddlesActivityModel mActivity;

    protected TaskActivityBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView activityLbl, TextView activityCount, TextView viewAll
        , androidx.constraintlayout.widget.Group firstActivityGroup, LinearLayout firstActivity, TextView activityTxt
        , TextView activityDate) {
        super(_bindingComponent, _root, _localFieldCount);
        this.activityLbl = activityLbl;
        this.activityCount = activityCount;
        this.viewAll = viewAll;
        this.firstActivityGroup = firstActivityGroup;
        this.firstActivity = firstActivity;
        this.activityTxt = activityTxt;
        this.activityDate = activityDate;
    }

    /**
     * Implementations must also raise a dirty bit and request a rebind, or the text views keep
     * showing the previous activity.
     */
    public abstract void setActivity(@Nullable HuddlesActivityModel activity);

    @Nullable
    public HuddlesActivityModel getActivity() {
        return mActivity;
    }

    @NonNull
    public static TaskActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static TaskActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates task_activity and casts the binding that ViewDataBinding selects for that
        // layout id.
        return (TaskActivityBinding) ViewDataBinding.inflateInternal(inflater, R.layout.task_activity,
                root, attachToRoot, component);
    }

    public static TaskActivityBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TaskActivityBinding bind(@NonNull View view, @Nullable Object component) {
        return (TaskActivityBinding)bind(component, view, R.layout.task_activity);
    }
}
