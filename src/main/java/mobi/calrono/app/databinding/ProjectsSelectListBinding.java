/*
 * Exposes the close button and the project RecyclerView of the fragment_projects_select_list
 * layout. A binding is built either by inflating that layout or by wrapping a view that already
 * holds it. The public inflate and bind calls fill in the default binding component and delegate
 * to the deprecated overloads that take one. Those overloads go through ViewDataBinding and cast
 * the result.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;

/**
 * Views of the project picker list.
 */
public abstract class ProjectsSelectListBinding extends ViewDataBinding {
    /**
     * Set once in the constructor from mapped slot 1, which the concrete binding finds by
     * R.id.closeButton.
     */
    @NonNull
    public final ImageView closeButton;
    /**
     * Slot 2, found by R.id.projectsList. No adapter or layout manager is attached to it anywhere
     * in this binding.
     */
    @NonNull
    public final RecyclerView projectsList;

    protected ProjectsSelectListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView closeButton, RecyclerView projectsList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.closeButton = closeButton;
        this.projectsList = projectsList;
    }

    @NonNull
    public static ProjectsSelectListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ProjectsSelectListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (ProjectsSelectListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_projects_select_list,
                root, attachToRoot, component);
    }

    public static ProjectsSelectListBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ProjectsSelectListBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells ViewDataBinding which binding to build for this view, and the cast
        // relies on that id matching this class.
        return (ProjectsSelectListBinding)bind(component, view, R.layout.fragment_projects_select_list);
    }
}
