/*
 * Wires a pager screen whose root is a CoordinatorLayout. mapBindings fills four slots (root,
 * included toolbar binding, ViewPager and a LinearLayout), and the constructor casts them and
 * registers the toolbar as a contained binding. Bit 0x1 records a change reported by the toolbar
 * and 0x2 a full invalidation. invalidateAll and hasPendingBindings cascade into the toolbar.
 * executeBindings clears the flags and flushes the toolbar, since this layout binds no values of
 * its own.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class ViewPagerLayoutBindingImpl extends ViewPagerLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Four slots, shared with mapBindings; the toolbar include sits inside the root at slot 0
        // and fills slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        // calrono_default_toolbar must bind to ToolbarAppBarBinding, or the cast of bindings[1]
        // below throws.
        sIncludes.setIncludes(0, 
            new String[] {"calrono_default_toolbar"},
            new int[] {1},
            new int[] {R.layout.calrono_default_toolbar});
        // The ViewPager takes slot 2 and the view with id layout takes slot 3; the latter becomes
        // the container field.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.viewPager, 2);
        sViewsWithIds.put(R.id.layout, 3);
    }
    // views
    @NonNull
    private final CoordinatorLayout coordinatorRoot;

    public ViewPagerLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 = root (0) + toolbar include (1) + two id views (2–3).
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ViewPagerLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount 1 is the observed field for the toolbar, handled by case 0 in
        // onFieldChange; container reads slot 3, appBarInclude slot 1, viewPager slot 2.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[3]
            , (ToolbarAppBarBinding) bindings[1]
            , (androidx.viewpager.widget.ViewPager) bindings[2]
            );
        // The root is kept in a private field because the base class has no field for it; it was
        // found by tag, so the tag is cleared.
        this.coordinatorRoot = (CoordinatorLayout) bindings[0];
        this.coordinatorRoot.setTag(null);
        // Links the toolbar binding to this one so that its rebind requests run through this
        // screen's cycle.
        setContainedBinding(appBarInclude);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x2 rather than ORing it drops any pending toolbar-change bit, since a
                // full rebind covers it.
                mDirtyFlags = 0x2L;
        }
        // Without this, the executeBindingsOn call below would find nothing pending in the
        // toolbar.
        appBarInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending toolbar bind counts as pending for the whole screen, even when this binding's
        // own flags are zero.
        if (appBarInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeAppBarInclude((ToolbarAppBarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAppBarInclude(ToolbarAppBarBinding AppBarInclude, int fieldId) {
        // Only fieldId 0 sets bit 0x1; other field ids return false and request no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are cleared before the flush, so a toolbar change during the flush sets a fresh
        // bit and schedules another pass.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(appBarInclude);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
