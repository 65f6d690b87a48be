/*
 * Wires a collapsed task row and binds one value: the task's name into taskName. mapBindings fills
 * 19 slots, one of them the included profile-picture layout inside the toggle layout, and the
 * constructor casts the slots into the base fields. Dirty bits record what changed: 0x1 for the
 * nested profile picture, 0x2 for a new Tasks model, 0x4 for a full invalidation. executeBindings
 * snapshots and clears them and rewrites taskName when 0x2 or 0x4 is set. It flushes the nested
 * binding on every pass.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.flexbox.FlexboxLayout;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.views.CalronoTextView;

public class TasksListItemCollapsedBindingImpl extends TasksListItemCollapsedBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized to the same 19 slots that mapBindings uses below.
        sIncludes = new ViewDataBinding.IncludedLayouts(19);
        // The include sits inside slot 2 (taskItemToggleLayout) and fills slot 3.
        sIncludes.setIncludes(2, 
            new String[] {"profile_pic_section_small_text"},
            new int[] {3},
            new int[] {R.layout.profile_pic_section_small_text});
        sViewsWithIds = new SparseIntArray();
        // Id-mapped views take slots 4–18; slots 0–3 have no id entry and are filled from tags and
        // the include.
        sViewsWithIds.put(R.id.priority, 4);
        sViewsWithIds.put(R.id.createdDate, 5);
        sViewsWithIds.put(R.id.userName, 6);
        sViewsWithIds.put(R.id.tagsLayout, 7);
        sViewsWithIds.put(R.id.tag1Txt, 8);
        sViewsWithIds.put(R.id.tag2Txt, 9);
        sViewsWithIds.put(R.id.tag3Txt, 10);
        sViewsWithIds.put(R.id.tag4Txt, 11);
        sViewsWithIds.put(R.id.tag5Txt, 12);
        sViewsWithIds.put(R.id.tag6Txt, 13);
        sViewsWithIds.put(R.id.moreTagTxt, 14);
        sViewsWithIds.put(R.id.statusIcon, 15);
        sViewsWithIds.put(R.id.statusTxt, 16);
        sViewsWithIds.put(R.id.dueDate, 17);
        sViewsWithIds.put(R.id.separator, 18);
    }

    public TasksListItemCollapsedBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 19 = root (0) + taskName (1) + toggle layout (2) + include (3) + fifteen id views
        // (4–18).
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private TasksListItemCollapsedBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount 1 is the one observed field for the nested profilePic, handled by case 0
        // in onFieldChange.
        super(bindingComponent, root, 1
            , (CalronoTextView) bindings[5]
            , (CalronoTextView) bindings[17]
            , (ConstraintLayout) bindings[0]
            , (TextView) bindings[14]
            , (ProfilePicSectionSmallTextBinding) bindings[3]
            , (LinearLayout) bindings[2]
            , (ImageView) bindings[4]
            , (View) bindings[18]
            , (ImageView) bindings[15]
            , (CalronoTextView) bindings[16]
            , (TextView) bindings[8]
            , (TextView) bindings[9]
            , (TextView) bindings[10]
            , (TextView) bindings[11]
            , (TextView) bindings[12]
            , (TextView) bindings[13]
            , (FlexboxLayout) bindings[7]
            , (CalronoTextView) bindings[1]
            , (CalronoTextView) bindings[6]
            );
        this.root.setTag(null);
        setContainedBinding(profilePic);
        this.taskItemToggleLayout.setTag(null);
        // taskName carries the name binding and was located by tag, so its tag is cleared like the
        // root's and the toggle layout's.
        this.taskName.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 lies inside the 0x6 mask, so a full invalidation rewrites taskName even if
                // setTasks was never called, writing null text.
                mDirtyFlags = 0x4L;
        }
        // Without this, the nested picture binding would have nothing pending when executeBindings
        // flushes it.
        profilePic.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (profilePic.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setTasks(@Nullable Tasks Tasks) {
        this.mTasks = Tasks;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 5 is the only variable here; any other id is rejected with false and nothing is
        // stored.
        if (5 == variableId) {
            setTasks((mobi.calrono.app.systemapps.projectsandtasks.models.Tasks) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeProfilePic((ProfilePicSectionSmallTextBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeProfilePic(ProfilePicSectionSmallTextBinding ProfilePic, int fieldId) {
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
        // Snapshot and clear under the lock, so flags set by another thread after this point
        // remain for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        mobi.calrono.app.systemapps.projectsandtasks.models.Tasks tasks = mTasks;
        java.lang.String tasksName = null;

        // Mask 0x6 is the model bit plus the full-refresh bit. After setTasks alone, dirtyFlags is
        // 0x2, and 0x2 & 0x6 = 0x2, so the name is read. After a profile-picture change alone,
        // dirtyFlags is 0x1, and 0x1 & 0x6 = 0, so taskName is left untouched.
        if ((dirtyFlags & 0x6L) != 0) {
            // A null model leaves tasksName null, so taskName receives null text rather than a
            // stale name.
            if (tasks != null) {
                // read tasks.name
                tasksName = tasks.getName();
            }
        }
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.taskName, tasksName);
        }
        // Runs on every pass, whatever bits were set, so the nested picture binding is always
        // flushed with the row.
        ViewDataBinding.executeBindingsOn(profilePic);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
