/*
 * Holds typed, final references to the seven views of the dashboard layout so fragment code can
 * use them without lookups. A concrete subclass finds the views in the inflated tree and passes
 * them to the constructor.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

/**
 * Views of the MIS dashboard screen: the label strip with its arrows, the widget pager below it
 * and the view shown when there are no dashboards.
 */
public abstract class DashboardMisFragmentBinding extends ViewDataBinding {
    @NonNull
    public final View divider;
    @NonNull
    public final TextView emptyView;
    @NonNull
    public final LinearLayout headerLayout;
    @NonNull
    public final ViewPager labelPager;
    @NonNull
    public final ImageView navLeft;
    @NonNull
    public final ImageView navRight;
    @NonNull
    public final ViewPager widgetPager;

    /**
     * Each view argument is stored once in its final field. _localFieldCount goes to
     * ViewDataBinding and sets how many observable slots the binding tracks; the subclass passes
     * 0.
     */
    protected DashboardMisFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , View divider, TextView emptyView, LinearLayout headerLayout, ViewPager labelPager, ImageView navLeft, ImageView navRight, ViewPager widgetPager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.divider = divider;
        this.emptyView = emptyView;
        this.headerLayout = headerLayout;
        this.labelPager = labelPager;
        this.navLeft = navLeft;
        this.navRight = navRight;
        this.widgetPager = widgetPager;
    }
}
