/*
 * Declares the typed view fields of fragment_create_task and the static inflate and bind entry
 * points for it. The protected constructor stores each view a subclass passes in a final field.
 * The overloads without a component use DataBindingUtil's default component before delegating.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import mobi.calrono.app.util.CircularImageView;

import mobi.calrono.app.fair_exports.R;

/**
 * Views of the quick task-create fragment.
 */
public abstract class CreateTaskBinding extends ViewDataBinding {
    @NonNull
    public final EditText nameInput;
    /**
     * assigneesButton and dueDateButton are typed as plain View, so only View methods are
     * available on them without a cast.
     */
    @NonNull
    public final View assigneesButton;
    /**
     * A CircularImageView from the app's util package, not a framework ImageView.
     */
    @NonNull
    public final CircularImageView assigneeAvatar;
    @NonNull
    public final TextView assigneesSummary;
    @NonNull
    public final View dueDateButton;
    @NonNull
    public final TextView dueDateText;
    @NonNull
    public final ImageView clearDateButton;
    @NonNull
    public final TextView createButton;

    protected CreateTaskBinding(Object _bindingComponent, View _root, int _localFieldCount
        , EditText nameInput, View assigneesButton, CircularImageView assigneeAvatar
        , TextView assigneesSummary, View dueDateButton, TextView dueDateText
        , ImageView clearDateButton, TextView createButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nameInput = nameInput;
        this.assigneesButton = assigneesButton;
        this.assigneeAvatar = assigneeAvatar;
        this.assigneesSummary = assigneesSummary;
        this.dueDateButton = dueDateButton;
        this.dueDateText = dueDateText;
        this.clearDateButton = clearDateButton;
        this.createButton = createButton;
    }

    @NonNull
    public static CreateTaskBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CreateTaskBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates fragment_create_task; the cast holds because that layout's binding extends
        // CreateTaskBinding.
        return (CreateTaskBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_create_task,
                root, attachToRoot, component);
    }

    public static CreateTaskBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static CreateTaskBinding bind(@NonNull View view, @Nullable Object component) {
        // The view passed must be the root of fragment_create_task.
        return (CreateTaskBinding)bind(component, view, R.layout.fragment_create_task);
    }
}
