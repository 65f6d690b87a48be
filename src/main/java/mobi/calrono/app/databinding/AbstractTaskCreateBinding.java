/*
 * Gives typed, named access to the views of a task-creation screen. Callers read these fields
 * instead of looking each view up themselves. A subclass finds the views and passes them to the
 * protected constructor, which stores each one once in a final field. The binding component, root
 * view and local field count go to ViewDataBinding unchanged. No bindable variable is declared, so
 * callers set all content on these views directly.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.util.CircularImageView;

/**
 * Abstract because only a subclass knows how to locate the views; instances come from that
 * subclass, not from constructing this type.
 */
public abstract class AbstractTaskCreateBinding extends ViewDataBinding {
    @NonNull
    public final CircularImageView assignedUserImg;
    @NonNull
    public final TextView createButton;
    @NonNull
    public final ImageView dateImg;
    @NonNull
    public final LinearLayout dateSec;
    @NonNull
    public final TextView dateTxtView;
    @NonNull
    public final Toolbar myToolbar;
    @NonNull
    public final ImageView noDate;
    @NonNull
    public final ImageView noProject;
    @NonNull
    public final RecyclerView photoRecyclerView;
    @NonNull
    public final ImageView projectDropdown;
    @NonNull
    public final TextView projectName;
    @NonNull
    public final LinearLayout projectSelectSec;
    @NonNull
    public final EditText taskName;
    @NonNull
    public final TextView userNameTxtView;
    @NonNull
    public final LinearLayout userSec;

    /**
     * Argument order must match the order the subclass passes its views in: four ImageViews, four
     * TextViews and three LinearLayouts share types, so a swap still compiles and silently puts a
     * view in the wrong field.
     */
    protected AbstractTaskCreateBinding(Object _bindingComponent, View _root, int _localFieldCount
        , CircularImageView assignedUserImg, TextView createButton, ImageView dateImg, LinearLayout dateSec
        , TextView dateTxtView, Toolbar myToolbar, ImageView noDate, ImageView noProject
        , RecyclerView photoRecyclerView, ImageView projectDropdown, TextView projectName
        , LinearLayout projectSelectSec, EditText taskName, TextView userNameTxtView, LinearLayout userSec) {
        super(_bindingComponent, _root, _localFieldCount);
        this.assignedUserImg = assignedUserImg;
        this.createButton = createButton;
        this.dateImg = dateImg;
        this.dateSec = dateSec;
        this.dateTxtView = dateTxtView;
        this.myToolbar = myToolbar;
        this.noDate = noDate;
        this.noProject = noProject;
        this.photoRecyclerView = photoRecyclerView;
        this.projectDropdown = projectDropdown;
        this.projectName = projectName;
        this.projectSelectSec = projectSelectSec;
        this.taskName = taskName;
        this.userNameTxtView = userNameTxtView;
        this.userSec = userSec;
    }
}
