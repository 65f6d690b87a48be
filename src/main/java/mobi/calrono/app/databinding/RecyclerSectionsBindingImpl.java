/*
 * Binds a view that holds a loading indicator, five sections, three lists, three view-all labels
 * and a search prompt. It maps 13 views by id into slots 1 to 13, takes slot 0 as well, and passes
 * all fourteen to the superclass constructor in slot order. No variables are bound. The dirty
 * flags therefore only record that a rebind is pending, and executeBindings just resets them.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class RecyclerSectionsBindingImpl extends RecyclerSectionsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // This id-to-slot table is read by mapBindings. Its numbers must match the bindings[]
        // indexes cast below; for example, R.id.peopleViewAll is slot 5 and is cast to
        // SemiBoldTextView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.loadingIndicator, 1);
        sViewsWithIds.put(R.id.firstSection, 2);
        sViewsWithIds.put(R.id.secondSection, 3);
        sViewsWithIds.put(R.id.firstList, 4);
        sViewsWithIds.put(R.id.peopleViewAll, 5);
        sViewsWithIds.put(R.id.projectViewAll, 6);
        sViewsWithIds.put(R.id.thirdSection, 7);
        sViewsWithIds.put(R.id.thirdList, 8);
        sViewsWithIds.put(R.id.fourthSection, 9);
        sViewsWithIds.put(R.id.taskViewAll, 10);
        sViewsWithIds.put(R.id.fifthSection, 11);
        sViewsWithIds.put(R.id.fifthList, 12);
        sViewsWithIds.put(R.id.searchPromptView, 13);
    }

    public RecyclerSectionsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 slots hold the 13 mapped ids plus slot 0, and mapBindings returns an array of exactly
        // this length.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private RecyclerSectionsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the type of the view found for its slot, or construction fails with
        // ClassCastException. The argument order must follow the superclass constructor, or views
        // end up in the wrong fields.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.ProgressBar) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[5]
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (androidx.recyclerview.widget.RecyclerView) bindings[8]
            , (android.widget.LinearLayout) bindings[9]
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (android.view.View) bindings[13]
            );
        // this.root is the superclass field, not the constructor parameter of the same name. Its
        // tag is cleared here, while the parameter goes to setRootTag, which records this binding
        // on that view.
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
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
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Resetting under the lock marks the binding clean. No view is written, because
            // nothing here carries a bound expression.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
