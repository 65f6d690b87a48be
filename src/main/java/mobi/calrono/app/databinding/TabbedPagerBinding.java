/*
 * Gives typed access to a tabbed screen: an app bar with a title, a TabLayout, a divider and a
 * ViewPager inside a container, plus the ToolbarAppBarBinding of an included toolbar. The
 * protected constructor stores each reference once. toolbarInclude is a nested binding, so its
 * views are reached through its own fields rather than through this class.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public abstract class TabbedPagerBinding extends ViewDataBinding {
    @NonNull
    public final AppBarLayout appBar;
    @NonNull
    public final TextView title;
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final View divider;
    @NonNull
    public final TabLayout tabs;
    @NonNull
    public final ToolbarAppBarBinding toolbarInclude;
    @NonNull
    public final ViewPager pager;

    /**
     * Keep argument order in step with the subclass: a swap between same-typed views such as title
     * and a TextView elsewhere would compile but bind the wrong view.
     */
    protected TabbedPagerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppBarLayout appBar, TextView title, LinearLayout container, View divider
        , TabLayout tabs, ToolbarAppBarBinding toolbarInclude, ViewPager pager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.title = title;
        this.container = container;
        this.divider = divider;
        this.tabs = tabs;
        this.toolbarInclude = toolbarInclude;
        this.pager = pager;
    }
}
