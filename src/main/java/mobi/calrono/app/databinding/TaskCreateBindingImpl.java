/*
 * Builds the task-creation binding from an inflated root. A static table maps fifteen view ids to
 * slots 1–15, and mapBindings fills a 16-slot array with slot 0 holding the RelativeLayout root.
 * The private constructor then casts each slot into the base class fields. The layout declares no
 * variables or observed fields, so the dirty flag only tracks a pending first bind: invalidateAll
 * sets it and executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class TaskCreateBindingImpl extends AbstractTaskCreateBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No included layouts, so every slot is a plain view.
        sIncludes = null;
        // Each id is tied to a fixed slot, and the constructor reads slots by these same numbers.
        // Moving taskName off slot 2, for example, also requires changing the bindings[2] read
        // below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.my_toolbar, 1);
        sViewsWithIds.put(R.id.taskName, 2);
        sViewsWithIds.put(R.id.projectSelectSec, 3);
        sViewsWithIds.put(R.id.projectName, 4);
        sViewsWithIds.put(R.id.noProject, 5);
        sViewsWithIds.put(R.id.projectDropdown, 6);
        sViewsWithIds.put(R.id.userSec, 7);
        sViewsWithIds.put(R.id.assignedUserImg, 8);
        sViewsWithIds.put(R.id.userNameTxtView, 9);
        sViewsWithIds.put(R.id.dateSec, 10);
        sViewsWithIds.put(R.id.dateImg, 11);
        sViewsWithIds.put(R.id.dateTxtView, 12);
        sViewsWithIds.put(R.id.noDate, 13);
        sViewsWithIds.put(R.id.photoRecyclerView, 14);
        sViewsWithIds.put(R.id.createButton, 15);
    }
    // views
    @NonNull
    private final RelativeLayout rootLayout;

    public TaskCreateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 = fifteen id-mapped slots (1–15) plus slot 0 for the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private TaskCreateBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order: assignedUserImg
        // comes first and reads slot 8, then createButton reads slot 15, then dateImg reads slot
        // 11.
        super(bindingComponent, root, 0
            , (mobi.calrono.app.util.CircularImageView) bindings[8]
            , (android.widget.TextView) bindings[15]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[14]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.EditText) bindings[2]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[7]
            );
        // The root is kept in a private field because the base class has no field for it; slot 0
        // has no id entry, so it was found by tag, and that tag is cleared here.
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty at construction so the first scheduled pass runs
        // executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x1 is the only bit, meaning a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reports true from construction until executeBindings has run once.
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
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
