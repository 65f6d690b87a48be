/*
 * Holds the views of a toolbar layout in final fields set once by the protected constructor: an
 * AppBarLayout, a Toolbar and a divider under a LinearLayout container. Other bindings embed it as
 * a nested binding (toolbarInclude in TabbedPagerBinding, appBarInclude in ViewPagerLayoutBinding)
 * and reach the toolbar through these fields.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

public abstract class ToolbarAppBarBinding extends ViewDataBinding {
    @NonNull
    public final AppBarLayout appbar;
    @NonNull
    public final Toolbar toolBar;
    @NonNull
    public final View toolbarDivider;
    @NonNull
    public final LinearLayout container;

    /**
     * The container comes last although it is the layout's root view; the subclass passes it from
     * slot 0.
     */
    protected ToolbarAppBarBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppBarLayout appbar, Toolbar toolBar, View toolbarDivider, LinearLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appbar = appbar;
        this.toolBar = toolBar;
        this.toolbarDivider = toolbarDivider;
        this.container = container;
    }
}
