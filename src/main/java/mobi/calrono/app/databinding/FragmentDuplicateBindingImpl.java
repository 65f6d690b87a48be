/*
 * Builds the duplicate sheet's binding. mapBindings fills ten slots: the root at 0, plain views by
 * id at 1 to 3 and 7 to 9, and the three included avatar layouts as nested bindings at 4 to 6. The
 * constructor marks those nested bindings as contained, so invalidation, pending checks and
 * execution all pass down to them. Dirty bits 0x1, 0x2 and 0x4 record a change reported for one,
 * two and three, and 0x8 a full invalidation; executeBindings clears every bit and then runs each
 * avatar.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;

public class FragmentDuplicateBindingImpl extends FragmentDuplicateBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // setIncludes(0, ...) says the includes are children of the view in slot 0 and gives, per
        // include, its layout name, target slot and layout resource.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(0, 
            new String[] {"profile_pic_section_small_text", "profile_pic_section_small_text", "profile_pic_section_small_text"},
            new int[] {4, 5, 6},
            new int[] {R.layout.profile_pic_section_small_text, R.layout.profile_pic_section_small_text, R.layout.profile_pic_section_small_text});
        // Slots 4 to 6 have no id entry because the include table fills them.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.projectName, 1);
        sViewsWithIds.put(R.id.copyUsers, 2);
        sViewsWithIds.put(R.id.usersContainer, 3);
        sViewsWithIds.put(R.id.moreUsersText, 7);
        sViewsWithIds.put(R.id.cancelButton, 8);
        sViewsWithIds.put(R.id.submitButton, 9);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentDuplicateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentDuplicateBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 gives one observation slot per avatar, matching cases 0 to 2 in onFieldChange.
        super(bindingComponent, root, 3
            , (android.widget.EditText) bindings[1]
            , (android.widget.CheckBox) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (ProfilePicSectionSmallTextBinding) bindings[4]
            , (ProfilePicSectionSmallTextBinding) bindings[5]
            , (ProfilePicSectionSmallTextBinding) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // A contained binding sends its rebind requests through this binding instead of scheduling
        // its own.
        setContainedBinding(one);
        setContainedBinding(two);
        setContainedBinding(three);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is set alone; the calls below mark each avatar dirty as well before one
                // rebind is requested.
                mDirtyFlags = 0x8L;
        }
        one.invalidateAll();
        two.invalidateAll();
        three.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The sheet stays pending while any avatar has pending work, even with its own flags at
        // zero.
        if (one.hasPendingBindings()) {
            return true;
        }
        if (two.hasPendingBindings()) {
            return true;
        }
        if (three.hasPendingBindings()) {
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
                return onChangeOne((ProfilePicSectionSmallTextBinding) object, fieldId);
            case 1 :
                return onChangeTwo((ProfilePicSectionSmallTextBinding) object, fieldId);
            case 2 :
                return onChangeThree((ProfilePicSectionSmallTextBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOne(ProfilePicSectionSmallTextBinding One, int fieldId) {
        // Only fieldId 0 marks a change; for example flags 0x8 become 0x9. Any other id leaves the
        // flags and returns false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTwo(ProfilePicSectionSmallTextBinding Two, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeThree(ProfilePicSectionSmallTextBinding Three, int fieldId) {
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
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing under the lock means a change reported during this pass sets a
            // bit for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs the avatars' pending bindings in this same pass, in the order one, two, three.
        ViewDataBinding.executeBindingsOn(one);
        ViewDataBinding.executeBindingsOn(two);
        ViewDataBinding.executeBindingsOn(three);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
