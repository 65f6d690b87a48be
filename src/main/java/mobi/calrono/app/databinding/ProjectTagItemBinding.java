/*
 * Holds the single TextView of the project_tag_item layout and offers static factories that either
 * inflate that layout or attach to a view that already holds it. Both paths go through
 * ViewDataBinding with a binding component. The overloads without a component fill in the default
 * one and forward to the deprecated overloads that take it explicitly.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

/**
 * A single tag chip, included in project rows.
 */
public abstract class ProjectTagItemBinding extends ViewDataBinding {
    /**
     * Never null: ProjectTagItemBindingImpl fills it from slot 0, so this TextView is the layout's
     * root view itself.
     */
    @NonNull
    public final TextView tagName;

    protected ProjectTagItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView tagName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tagName = tagName;
    }

    @NonNull
    public static ProjectTagItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ProjectTagItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates the layout and returns the binding registered for that layout
        // id, which is why the cast holds. With attachToRoot false, root only supplies layout
        // params, following LayoutInflater rules.
        return (ProjectTagItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.project_tag_item,
                root, attachToRoot, component);
    }

    public static ProjectTagItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ProjectTagItemBinding bind(@NonNull View view, @Nullable Object component) {
        return (ProjectTagItemBinding)bind(component, view, R.layout.project_tag_item);
    }
}
