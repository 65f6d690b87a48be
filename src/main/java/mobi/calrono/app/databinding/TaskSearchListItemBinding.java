/*
 * Declares the views of a task search list row: task name, user name, three tag texts, an others
 * count, and a status icon and text. It also holds three nested ProfilePicSectionSmallTextBinding
 * instances inside profilePicsLayout. The protected constructor stores each reference once. Rows
 * are created through the static inflate methods: the three-argument form supplies the default
 * binding component and delegates to the four-argument form. That form inflates this row's layout
 * through inflateInternal and casts the result to this type.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public abstract class TaskSearchListItemBinding extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout itemLayout;
    /**
     * profilePic3 is declared before profilePic1 and profilePic2, so it is the second constructor
     * argument; the subclass fills it from slot 4.
     */
    @NonNull
    public final ProfilePicSectionSmallTextBinding profilePic3;
    @NonNull
    public final TextView othersCount;
    @NonNull
    public final RelativeLayout profilePicsLayout;
    @NonNull
    public final ImageView statusIcon;
    @NonNull
    public final TextView statusTxt;
    @NonNull
    public final TextView tag1Txt;
    @NonNull
    public final TextView tag2Txt;
    @NonNull
    public final TextView tag3Txt;
    @NonNull
    public final LinearLayout tagsLayout;
    @NonNull
    public final TextView taskName;
    @NonNull
    public final ProfilePicSectionSmallTextBinding profilePic1;
    @NonNull
    public final ProfilePicSectionSmallTextBinding profilePic2;
    @NonNull
    public final TextView userName;

    /**
     * Parameter order differs from the field names' numbering (profilePic3 before profilePic1 and
     * profilePic2), and many TextViews share a type, so a swapped argument compiles and binds the
     * wrong view.
     */
    protected TaskSearchListItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ConstraintLayout itemLayout, ProfilePicSectionSmallTextBinding profilePic3, TextView othersCount
        , RelativeLayout profilePicsLayout, ImageView statusIcon, TextView statusTxt, TextView tag1Txt
        , TextView tag2Txt, TextView tag3Txt, LinearLayout tagsLayout, TextView taskName
        , ProfilePicSectionSmallTextBinding profilePic1, ProfilePicSectionSmallTextBinding profilePic2
        , TextView userName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.itemLayout = itemLayout;
        this.profilePic3 = profilePic3;
        this.othersCount = othersCount;
        this.profilePicsLayout = profilePicsLayout;
        this.statusIcon = statusIcon;
        this.statusTxt = statusTxt;
        this.tag1Txt = tag1Txt;
        this.tag2Txt = tag2Txt;
        this.tag3Txt = tag3Txt;
        this.tagsLayout = tagsLayout;
        this.taskName = taskName;
        this.profilePic1 = profilePic1;
        this.profilePic2 = profilePic2;
        this.userName = userName;
    }

    /**
     * root may be null, giving a detached row with no parent layout params; attachToRoot is
     * forwarded unchanged to the inflater.
     */
    @NonNull
    public static TaskSearchListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default component, which is null unless one was set through
        // DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static TaskSearchListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast fixes the return type; a layout whose binding is another class would throw
        // ClassCastException here.
        return (TaskSearchListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.task_search_list_item,
                root, attachToRoot, component);
    }
}
