/*
 * Gives typed access to a project row's title, percentage, tag strip and description, with the two
 * tag chips exposed as nested bindings. Static factories inflate project_item or attach to a view
 * inflated from it.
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

import mobi.calrono.app.fair_exports.R;

/**
 * Row of a project search hit. firstTag shows the first tag and extraTag the count of the rest.
 */
public abstract class ProjectItemBinding extends ViewDataBinding {
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView percentage;
    @NonNull
    public final LinearLayout tagsContainer;
    /**
     * firstTag and extraTag are separate bindings over the included tag layout; their views are
     * reached through them, not directly.
     */
    @NonNull
    public final ProjectTagItemBinding firstTag;
    @NonNull
    public final ProjectTagItemBinding extraTag;
    @NonNull
    public final TextView description;

    /**
     * _localFieldCount comes from the implementation as 2, one observation slot per tag binding.
     */
    protected ProjectItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView title, TextView percentage, LinearLayout tagsContainer
        , ProjectTagItemBinding firstTag, ProjectTagItemBinding extraTag, TextView description) {
        super(_bindingComponent, _root, _localFieldCount);
        this.title = title;
        this.percentage = percentage;
        this.tagsContainer = tagsContainer;
        this.firstTag = firstTag;
        this.extraTag = extraTag;
        this.description = description;
    }

    /**
     * Uses the default DataBindingComponent; with attachToRoot false, root only supplies layout
     * parameters.
     */
    @NonNull
    public static ProjectItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates project_item and casts the binding built for it.
     */
    @NonNull
    @Deprecated
    public static ProjectItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (ProjectItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.project_item,
                root, attachToRoot, component);
    }

    public static ProjectItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast needs the view to have been inflated from project_item.
     */
    @Deprecated
    public static ProjectItemBinding bind(@NonNull View view, @Nullable Object component) {
        return (ProjectItemBinding)bind(component, view, R.layout.project_item);
    }
}
