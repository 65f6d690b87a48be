/*
 * Concrete binding for the attachments layout. The static tables tell mapBindings where each view
 * lands in a 15-slot array: slot 0 is the root LinearLayout, slot 1 the included toolbar layout,
 * slots 2 to 14 the views with ids. The constructor hands those slots to the parent, then links
 * the toolbar binding as a child, so its changes and rebinds pass through onFieldChange,
 * hasPendingBindings and executeBindings here. With no binding expressions of its own, executing
 * bindings only clears the dirty flags and runs the toolbar's.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class ActivityAttachmentsBindingImpl extends ActivityAttachmentsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 15 is the slot count; the include entry places calrono_default_toolbar under the root
        // (index 0) in slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(15);
        sIncludes.setIncludes(0, 
            new String[] {"calrono_default_toolbar"},
            new int[] {1},
            new int[] {R.layout.calrono_default_toolbar});
        sViewsWithIds = new SparseIntArray();
        // Maps each id to its slot: R.id.openDocs to 11 means bindings[11] becomes the openDocs
        // field.
        sViewsWithIds.put(R.id.tagsLayout, 2);
        sViewsWithIds.put(R.id.tagsRecyclerView, 3);
        sViewsWithIds.put(R.id.addTags, 4);
        sViewsWithIds.put(R.id.attachmentsLayout, 5);
        sViewsWithIds.put(R.id.attachmentsRecyclerView, 6);
        sViewsWithIds.put(R.id.emptyLayout, 7);
        sViewsWithIds.put(R.id.editorContainer, 8);
        sViewsWithIds.put(R.id.openCamera, 9);
        sViewsWithIds.put(R.id.openGallery, 10);
        sViewsWithIds.put(R.id.openDocs, 11);
        sViewsWithIds.put(R.id.openCameraInEmpty, 12);
        sViewsWithIds.put(R.id.openGalleryInEmpty, 13);
        sViewsWithIds.put(R.id.openDocsInEmpty, 14);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityAttachmentsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActivityAttachmentsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount 1: the single observed field, number 0, is the toolbar binding.
        super(bindingComponent, root, 1
            , (ToolbarAppBarBinding) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[8]
            , (android.view.View) bindings[9]
            , (android.view.View) bindings[10]
            , (android.view.View) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Registers the toolbar binding as a child so its changes reach onFieldChange as local
        // field 0.
        setContainedBinding(toolbarLayout);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 marks a full rebind; the toolbar is invalidated as well so both rebind
                // together.
                mDirtyFlags = 0x2L;
        }
        toolbarLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included toolbar counts as pending here too.
        if (toolbarLayout.hasPendingBindings()) {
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
                return onChangeToolbarLayout((ToolbarAppBarBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Any change with field id 0 from the toolbar sets bit 0x1 and reports that a rebind is
     * needed.
     */
    private boolean onChangeToolbarLayout(ToolbarAppBarBinding ToolbarLayout, int fieldId) {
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
        long dirtyFlags = 0;
        // Flags are read and cleared under the lock, so a change arriving during execution sets
        // fresh flags for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(toolbarLayout);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
