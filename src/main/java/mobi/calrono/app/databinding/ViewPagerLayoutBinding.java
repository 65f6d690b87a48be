/*
 * Holds a pager screen's views: a ViewPager, a LinearLayout container and the nested
 * ToolbarAppBarBinding of an included toolbar, all stored once by the protected constructor.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

public abstract class ViewPagerLayoutBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final ToolbarAppBarBinding appBarInclude;
    @NonNull
    public final ViewPager viewPager;

    protected ViewPagerLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout container, ToolbarAppBarBinding appBarInclude, ViewPager viewPager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
        this.appBarInclude = appBarInclude;
        this.viewPager = viewPager;
    }
}
