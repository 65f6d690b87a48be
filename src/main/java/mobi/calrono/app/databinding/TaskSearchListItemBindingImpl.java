/*
 * Wires a task search row. mapBindings fills 14 slots, including three included profile-picture
 * layouts nested in slot 1. The constructor casts the slots into the base fields and registers the
 * three nested bindings as contained. A long bit set tracks pending work: 0x1, 0x2 and 0x4 mark
 * changes reported by profilePic3, profilePic1 and profilePic2, and 0x8 marks a full invalidation.
 * invalidateAll and hasPendingBindings cascade into the nested bindings. executeBindings clears
 * the flags and then flushes each nested binding, since the row binds no values of its own.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class TaskSearchListItemBindingImpl extends TaskSearchListItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized to the same 14 slots that mapBindings uses below.
        sIncludes = new ViewDataBinding.IncludedLayouts(14);
        // The three includes live inside the view at slot 1 (profilePicsLayout) and fill slots 2,
        // 3 and 4 in array order.
        sIncludes.setIncludes(1, 
            new String[] {"profile_pic_section_small_text", "profile_pic_section_small_text", "profile_pic_section_small_text"},
            new int[] {2, 3, 4},
            new int[] {R.layout.profile_pic_section_small_text,
                R.layout.profile_pic_section_small_text,
                R.layout.profile_pic_section_small_text});
        sViewsWithIds = new SparseIntArray();
        // The id-mapped views take slots 5–13; slots 0 and 1 have no id entry and are found by
        // tag.
        sViewsWithIds.put(R.id.task_name, 5);
        sViewsWithIds.put(R.id.userName, 6);
        sViewsWithIds.put(R.id.tagsLayout, 7);
        sViewsWithIds.put(R.id.tag1Txt, 8);
        sViewsWithIds.put(R.id.tag2Txt, 9);
        sViewsWithIds.put(R.id.tag3Txt, 10);
        sViewsWithIds.put(R.id.othersCount, 11);
        sViewsWithIds.put(R.id.statusIcon, 12);
        sViewsWithIds.put(R.id.statusTxt, 13);
    }

    public TaskSearchListItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 = root (0) + picture container (1) + three includes (2–4) + nine id views (5–13).
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private TaskSearchListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount 3 reserves one observed field per nested binding, matching cases 0–2 in
        // onFieldChange. profilePic3 reads slot 4, profilePic1 slot 2 and profilePic2 slot 3.
        super(bindingComponent, root, 3
            , (ConstraintLayout) bindings[0]
            , (ProfilePicSectionSmallTextBinding) bindings[4]
            , (TextView) bindings[11]
            , (RelativeLayout) bindings[1]
            , (ImageView) bindings[12]
            , (TextView) bindings[13]
            , (TextView) bindings[8]
            , (TextView) bindings[9]
            , (TextView) bindings[10]
            , (LinearLayout) bindings[7]
            , (TextView) bindings[5]
            , (ProfilePicSectionSmallTextBinding) bindings[2]
            , (ProfilePicSectionSmallTextBinding) bindings[3]
            , (TextView) bindings[6]
            );
        // itemLayout and profilePicsLayout were located by tag, so their tags are cleared after
        // lookup.
        this.itemLayout.setTag(null);
        // Links each nested binding to this row so that its rebind requests are routed through the
        // row's cycle.
        setContainedBinding(profilePic3);
        this.profilePicsLayout.setTag(null);
        setContainedBinding(profilePic1);
        setContainedBinding(profilePic2);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x8 rather than ORing it drops any per-include bits, since a full
                // rebind covers them.
                mDirtyFlags = 0x8L;
        }
        // Nested bindings are invalidated too; otherwise the executeBindingsOn calls below would
        // find nothing pending in them.
        profilePic1.invalidateAll();
        profilePic2.invalidateAll();
        profilePic3.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in any nested binding counts as pending for the row, even when this row's
        // own flags are zero.
        if (profilePic1.hasPendingBindings()) {
            return true;
        }
        if (profilePic2.hasPendingBindings()) {
            return true;
        }
        if (profilePic3.hasPendingBindings()) {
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
        // Local field ids 0, 1, 2 pair with profilePic3, profilePic1, profilePic2, and set bits
        // 0x1, 0x2, 0x4 respectively.
        switch (localFieldId) {
            case 0 :
                return onChangeProfilePic3((ProfilePicSectionSmallTextBinding) object, fieldId);
            case 1 :
                return onChangeProfilePic1((ProfilePicSectionSmallTextBinding) object, fieldId);
            case 2 :
                return onChangeProfilePic2((ProfilePicSectionSmallTextBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeProfilePic3(ProfilePicSectionSmallTextBinding ProfilePic3, int fieldId) {
        // Only fieldId 0 marks the row dirty; any other field id returns false, so no rebind is
        // requested for it.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeProfilePic1(ProfilePicSectionSmallTextBinding ProfilePic1, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeProfilePic2(ProfilePicSectionSmallTextBinding ProfilePic2, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are cleared under the lock before flushing, so a change that arrives during the
        // flush sets a fresh bit and triggers another pass.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs all three nested bindings whichever bit was set. For example, after
        // onChangeProfilePic1, mDirtyFlags is 0x2; it is reset to 0 and profilePic1, profilePic2
        // and profilePic3 are all flushed.
        ViewDataBinding.executeBindingsOn(profilePic1);
        ViewDataBinding.executeBindingsOn(profilePic2);
        ViewDataBinding.executeBindingsOn(profilePic3);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
