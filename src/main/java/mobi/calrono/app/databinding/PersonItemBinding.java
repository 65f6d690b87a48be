/*
 * Gives typed access to a person row's avatar frame, name and designation, with static factories
 * that inflate person_item or attach a binding to a view inflated from it.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

/**
 * Row of a people search hit. photoContainer holds the avatar image and the initials text.
 */
public abstract class PersonItemBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout photoContainer;
    @NonNull
    public final TextView name;
    @NonNull
    public final TextView designation;

    /**
     * _localFieldCount goes to ViewDataBinding; the implementation passes 0 since it observes
     * nothing.
     */
    protected PersonItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout photoContainer, TextView name, TextView designation) {
        super(_bindingComponent, _root, _localFieldCount);
        this.photoContainer = photoContainer;
        this.name = name;
        this.designation = designation;
    }

    /**
     * Short form using the default DataBindingComponent; with attachToRoot false, root only
     * supplies layout parameters.
     */
    @NonNull
    public static PersonItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The returned object is whatever binding inflateInternal builds for person_item, cast to this
     * type.
     */
    @NonNull
    @Deprecated
    public static PersonItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (PersonItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.person_item,
                root, attachToRoot, component);
    }

    public static PersonItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Attaches a binding to a view inflated from person_item; the cast needs the view to come from
     * that layout.
     */
    @Deprecated
    public static PersonItemBinding bind(@NonNull View view, @Nullable Object component) {
        return (PersonItemBinding)bind(component, view, R.layout.person_item);
    }
}
