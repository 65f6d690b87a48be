/*
 * Declares the views of a collapsed task list row plus one bindable variable, a Tasks model held
 * in mTasks. The protected constructor stores each view reference once. These include a nested
 * ProfilePicSectionSmallTextBinding for the profile picture, and six tag texts with a moreTagTxt
 * inside a FlexboxLayout. Callers create a row through inflate, then hand it a model with
 * setTasks; the subclass decides which views that model updates.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.views.CalronoTextView;

public abstract class TasksListItemCollapsedBinding extends ViewDataBinding {
    @NonNull
    public final CalronoTextView createdDate;
    @NonNull
    public final CalronoTextView dueDate;
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final TextView moreTagTxt;
    @NonNull
    public final ProfilePicSectionSmallTextBinding profilePic;
    @NonNull
    public final LinearLayout taskItemToggleLayout;
    @NonNull
    public final ImageView priority;
    @NonNull
    public final View separator;
    @NonNull
    public final ImageView statusIcon;
    @NonNull
    public final CalronoTextView statusTxt;
    @NonNull
    public final TextView tag1Txt;
    @NonNull
    public final TextView tag2Txt;
    @NonNull
    public final TextView tag3Txt;
    @NonNull
    public final TextView tag4Txt;
    @NonNull
    public final TextView tag5Txt;
    @NonNull
    public final TextView tag6Txt;
    @NonNull
    public final FlexboxLayout tagsLayout;
    @NonNull
    public final CalronoTextView taskName;
    @NonNull
    public final CalronoTextView userName;

    /**
     * setTasks in the subclass stores the model here and executeBindings reads it; it is null
     * until a model is set.
     */
    protected Tasks mTasks;

    /**
     * Order matters: nine TextView-typed and five CalronoTextView parameters sit side by side, so
     * swapping two compiles and binds text to the wrong view.
     */
    protected TasksListItemCollapsedBinding(Object _bindingComponent, View _root, int _localFieldCount
        , CalronoTextView createdDate, CalronoTextView dueDate, ConstraintLayout root
        , TextView moreTagTxt, ProfilePicSectionSmallTextBinding profilePic, LinearLayout taskItemToggleLayout
        , ImageView priority, View separator, ImageView statusIcon, CalronoTextView statusTxt
        , TextView tag1Txt, TextView tag2Txt, TextView tag3Txt, TextView tag4Txt, TextView tag5Txt
        , TextView tag6Txt, FlexboxLayout tagsLayout, CalronoTextView taskName, CalronoTextView userName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.createdDate = createdDate;
        this.dueDate = dueDate;
        this.root = root;
        this.moreTagTxt = moreTagTxt;
        this.profilePic = profilePic;
        this.taskItemToggleLayout = taskItemToggleLayout;
        this.priority = priority;
        this.separator = separator;
        this.statusIcon = statusIcon;
        this.statusTxt = statusTxt;
        this.tag1Txt = tag1Txt;
        this.tag2Txt = tag2Txt;
        this.tag3Txt = tag3Txt;
        this.tag4Txt = tag4Txt;
        this.tag5Txt = tag5Txt;
        this.tag6Txt = tag6Txt;
        this.tagsLayout = tagsLayout;
        this.taskName = taskName;
        this.userName = userName;
    }

    /**
     * root may be null for a detached row; attachToRoot is forwarded unchanged, and the default
     * binding component is supplied.
     */
    @NonNull
    public static TasksListItemCollapsedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static TasksListItemCollapsedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast fixes the return type; a layout bound to a different class would throw
        // ClassCastException here.
        return (TasksListItemCollapsedBinding) ViewDataBinding.inflateInternal(inflater, R.layout.tasks_list_item_collapsed,
                root, attachToRoot, component);
    }

    /**
     * Accepts null; the subclass then writes null text to taskName on the next bind.
     */
    public abstract void setTasks(@Nullable Tasks tasks);
}
