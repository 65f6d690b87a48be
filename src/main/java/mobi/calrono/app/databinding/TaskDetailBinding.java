/*
 * Exposes the views of the activity_task_detail layout: a floating action button, a toolbar, a
 * coordinator layout, a divider, the task detail RecyclerView, an elevation view and a loading
 * view. It binds no variables and only gives typed access to these views. Static inflate and bind
 * factories either inflate the layout or wrap an existing view of it, filling in the default
 * binding component when none is passed.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mobi.calrono.app.fair_exports.R;

/**
 * Views of the task detail screen.
 */
public abstract class TaskDetailBinding extends ViewDataBinding {
    @NonNull
    public final FloatingActionButton fab;
    @NonNull
    public final Toolbar toolBar;
    /**
     * This is not the root: the concrete binding keeps a LinearLayout from slot 0 as the root, and
     * this view comes from slot 3.
     */
    @NonNull
    public final CoordinatorLayout mainLayout;
    /**
     * toolbarDivider, elevationView and loadingView are plain Views whose visibility this binding
     * never changes.
     */
    @NonNull
    public final View toolbarDivider;
    @NonNull
    public final RecyclerView taskDetailList;
    @NonNull
    public final View elevationView;
    @NonNull
    public final View loadingView;

    protected TaskDetailBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FloatingActionButton fab, Toolbar toolBar, CoordinatorLayout mainLayout
        , View toolbarDivider, RecyclerView taskDetailList, View elevationView
        , View loadingView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fab = fab;
        this.toolBar = toolBar;
        this.mainLayout = mainLayout;
        this.toolbarDivider = toolbarDivider;
        this.taskDetailList = taskDetailList;
        this.elevationView = elevationView;
        this.loadingView = loadingView;
    }

    @NonNull
    public static TaskDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static TaskDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast holds because ViewDataBinding builds the binding registered for
        // R.layout.activity_task_detail.
        return (TaskDetailBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_task_detail,
                root, attachToRoot, component);
    }

    public static TaskDetailBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TaskDetailBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells ViewDataBinding which binding to build for the given view.
        return (TaskDetailBinding)bind(component, view, R.layout.activity_task_detail);
    }
}
