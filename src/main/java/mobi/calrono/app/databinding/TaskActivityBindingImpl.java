/*
 * Binds the task activity row: seven views are mapped by id plus the root, and one variable, the
 * activity model, is bound. Two dirty bits drive it: 0x1 means the activity was replaced, and 0x2
 * means every view must be redrawn. setActivity and invalidateAll raise a bit and request a
 * rebind. executeBindings then takes and clears the bits and rewrites activityTxt and activityDate
 * when either bit is set.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class TaskActivityBindingImpl extends TaskActivityBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.activityLbl, 1);
        sViewsWithIds.put(R.id.activityCount, 2);
        sViewsWithIds.put(R.id.viewAll, 3);
        sViewsWithIds.put(R.id.firstActivityGroup, 4);
        sViewsWithIds.put(R.id.firstActivity, 5);
        sViewsWithIds.put(R.id.activityTxt, 6);
        sViewsWithIds.put(R.id.activityDate, 7);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public TaskActivityBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 slots: the root at 0 and the seven ids at 1 to 7.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private TaskActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.Group) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Queues the first bind with 0x2 set, so both texts are written even before any activity
        // is given; they receive null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the redraw-everything bit. It sits above the activity bit 0x1, so both
                // fall inside the 0x3 mask tested in executeBindings.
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
        // Id 1 is the id that setActivity reports through notifyPropertyChanged. Any other id
        // returns false and the value is ignored.
        if (1 == variableId) {
            // Throws ClassCastException if an object that is not a HuddlesActivityModel is passed
            // for id 1.
            setActivity((mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setActivity(@Nullable mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel Activity) {
        // The field is written before the flag is raised, so the rebind that follows reads the new
        // model.
        this.mActivity = Activity;
        synchronized(this) {
            // The OR keeps a pending 0x2 instead of overwriting it.
            mDirtyFlags |= 0x1L;
        }
        // Property listeners are told first. requestRebind then schedules executeBindings rather
        // than running it inline.
        notifyPropertyChanged(1);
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
            // The flags are snapshotted and cleared under the lock. A setActivity that arrives
            // after this point raises its bit again and triggers its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel activity = mActivity;
        java.lang.String activityText = null;
        java.lang.String activityDate = null;

        // Example: after only setActivity the flags are 0x1, and 0x1 & 0x3 = 1, so the views
        // update. The initial all-ones word gives 0x3, and a word of 0 skips the writes.
        if ((dirtyFlags & 0x3L) != 0) {
            // A null activity leaves both strings null, so both views are cleared rather than
            // keeping stale text.
            if (activity != null) {
                // read activity.text, activity.date
                activityText = activity.getText();
                activityDate = activity.getDate();
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.activityTxt, activityText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.activityDate, activityDate);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
