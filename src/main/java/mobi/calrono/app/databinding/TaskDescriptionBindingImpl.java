/*
 * Binds the task head row: ten views are mapped by id plus the root, and one variable, the task,
 * is bound. Bit 0x1 marks a new task and bit 0x2 a full redraw. setTask and invalidateAll raise
 * these bits and request a rebind. executeBindings then takes and clears them and writes the task
 * name into titleText when either is set; no other view is written.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class TaskDescriptionBindingImpl extends TaskDescriptionBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers here must line up with the bindings[] indexes cast in the private
        // constructor. For example, editIcon is slot 8 and is cast to ImageView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.titleText, 1);
        sViewsWithIds.put(R.id.statusChip, 2);
        sViewsWithIds.put(R.id.projectLayout, 3);
        sViewsWithIds.put(R.id.projectName, 4);
        sViewsWithIds.put(R.id.detailsLayout, 5);
        sViewsWithIds.put(R.id.descriptionLayout, 6);
        sViewsWithIds.put(R.id.descriptionLabel, 7);
        sViewsWithIds.put(R.id.editIcon, 8);
        sViewsWithIds.put(R.id.descriptionText, 9);
        sViewsWithIds.put(R.id.showMoreText, 10);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public TaskDescriptionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 slots: the root at 0 plus ids 1 to 10.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private TaskDescriptionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (com.google.android.material.chip.Chip) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // The first bind is queued with 0x2, so titleText is written even if no task is ever
        // given.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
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
        // Variable id 4 is the id setTask passes to notifyPropertyChanged. Other ids return false
        // and leave mTask as it is.
        if (4 == variableId) {
            // Fails with ClassCastException for a value that is not a Tasks.
            setTask((mobi.calrono.app.systemapps.projectsandtasks.models.Tasks) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setTask(@Nullable mobi.calrono.app.systemapps.projectsandtasks.models.Tasks Task) {
        this.mTask = Task;
        synchronized(this) {
            // The OR preserves a pending full-redraw bit.
            mDirtyFlags |= 0x1L;
        }
        // Listeners hear of the change first. requestRebind then defers executeBindings instead of
        // running it inline.
        notifyPropertyChanged(4);
        super.requestRebind();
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
            // The flags are taken and cleared together, so a concurrent setTask is not wiped out:
            // it raises 0x1 again after this point.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        mobi.calrono.app.systemapps.projectsandtasks.models.Tasks task = mTask;
        java.lang.String taskName = null;

        // Example: after only setTask the flags are 0x1, and 0x1 & 0x3 = 1, so titleText updates.
        // After invalidateAll, 0x2 & 0x3 = 2 also qualifies.
        if ((dirtyFlags & 0x3L) != 0) {
            // A null task gives a null name, so titleText is cleared instead of showing the
            // previous task.
            if (task != null) {
                // read task.name
                taskName = task.getName();
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, taskName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
