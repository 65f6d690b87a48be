/*
 * Exposes typed references to the duplicate sheet's views, including three nested avatar bindings.
 * Static factories either inflate fragment_duplicate or attach a binding to a view already
 * inflated from it. All four factories end in the same layout id, and the two-argument forms
 * supply the default DataBindingComponent.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

/**
 * Views of the duplicate-project sheet. one, two and three are the included avatar slots.
 */
public abstract class FragmentDuplicateBinding extends ViewDataBinding {
    @NonNull
    public final EditText projectName;
    @NonNull
    public final CheckBox copyUsers;
    @NonNull
    public final LinearLayout usersContainer;
    /**
     * Each slot is a separate binding over the included avatar layout, so its inner views are
     * reached as one.profilePic, two.defText and so on.
     */
    @NonNull
    public final ProfilePicSectionSmallTextBinding one;
    @NonNull
    public final ProfilePicSectionSmallTextBinding two;
    @NonNull
    public final ProfilePicSectionSmallTextBinding three;
    @NonNull
    public final TextView moreUsersText;
    @NonNull
    public final TextView cancelButton;
    @NonNull
    public final TextView submitButton;

    /**
     * _localFieldCount is the number of observation slots the base class keeps; the implementation
     * passes 3, one for each avatar binding.
     */
    protected FragmentDuplicateBinding(Object _bindingComponent, View _root, int _localFieldCount
        , EditText projectName, CheckBox copyUsers, LinearLayout usersContainer
        , ProfilePicSectionSmallTextBinding one, ProfilePicSectionSmallTextBinding two, ProfilePicSectionSmallTextBinding three
        , TextView moreUsersText, TextView cancelButton, TextView submitButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.projectName = projectName;
        this.copyUsers = copyUsers;
        this.usersContainer = usersContainer;
        this.one = one;
        this.two = two;
        this.three = three;
        this.moreUsersText = moreUsersText;
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
    }

    /**
     * root and attachToRoot act as in LayoutInflater.inflate; when attachToRoot is false, root
     * only supplies layout parameters.
     */
    @NonNull
    public static FragmentDuplicateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentDuplicateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (FragmentDuplicateBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_duplicate,
                root, attachToRoot, component);
    }

    public static FragmentDuplicateBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast holds only when the view's layout resolves to this binding type, that is when it
     * was inflated from fragment_duplicate.
     */
    @Deprecated
    public static FragmentDuplicateBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentDuplicateBinding)bind(component, view, R.layout.fragment_duplicate);
    }
}
