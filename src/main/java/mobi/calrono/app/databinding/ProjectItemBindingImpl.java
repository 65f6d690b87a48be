/*
 * Builds a project row's binding. mapBindings fills seven slots: the root at 0, title and
 * percentage at 1 and 2, tagsContainer at 3, the two tag includes as nested bindings at 4 and 5,
 * and description at 6. The tag bindings are registered as contained, so invalidation, pending
 * checks and execution reach them. Dirty bits 0x1 and 0x2 record a change reported for firstTag
 * and extraTag, 0x4 a full invalidation, and executeBindings clears them and then runs both tags.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class ProjectItemBindingImpl extends ProjectItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 7 equals the slot count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        // The tags sit inside tagsContainer (tag binding_3), so it is the parent of both includes.
        sIncludes.setIncludes(3, 
            new String[] {"project_tag_item", "project_tag_item"},
            new int[] {4, 5},
            new int[] {R.layout.project_tag_item, R.layout.project_tag_item});
        // Slots 3 to 5 have no id entry: tagsContainer is found by its tag and the includes by the
        // table above.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.percentage, 2);
        sViewsWithIds.put(R.id.description, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ProjectItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ProjectItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 gives one observation slot per tag binding, matching cases 0 and 1 in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (ProjectTagItemBinding) bindings[4]
            , (ProjectTagItemBinding) bindings[5]
            , (android.widget.TextView) bindings[6]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tagsContainer.setTag(null);
        // Contained tag bindings route their rebind requests through this row.
        setContainedBinding(firstTag);
        setContainedBinding(extraTag);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // After construction the flags read 0x4; a fieldId 0 change on firstTag then makes
                // them 0x5.
                mDirtyFlags = 0x4L;
        }
        firstTag.invalidateAll();
        extraTag.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The row stays pending while either tag has pending work.
        if (firstTag.hasPendingBindings()) {
            return true;
        }
        if (extraTag.hasPendingBindings()) {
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
                return onChangeFirstTag((ProjectTagItemBinding) object, fieldId);
            case 1 :
                return onChangeExtraTag((ProjectTagItemBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFirstTag(ProjectTagItemBinding FirstTag, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeExtraTag(ProjectTagItemBinding ExtraTag, int fieldId) {
        // Only fieldId 0 sets 0x2; other ids return false and leave the flags.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy and clear under the lock so a change reported during execution sets a bit for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs firstTag then extraTag in this same pass.
        ViewDataBinding.executeBindingsOn(firstTag);
        ViewDataBinding.executeBindingsOn(extraTag);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
