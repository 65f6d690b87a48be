/*
 * Gives typed access to the small avatar layout: its container, the picture and the fallback text.
 * Static factories inflate profile_pic_section_small_text or attach to a view from it, and other
 * bindings hold instances of this type for each included avatar.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import mobi.calrono.app.util.CircularImageView;

import mobi.calrono.app.fair_exports.R;

/**
 * Small avatar included in rows and sheets: the picture, and the initials shown over it while
 * there is no picture.
 */
public abstract class ProfilePicSectionSmallTextBinding extends ViewDataBinding {
    /**
     * In the implementation this is the layout's root, slot 0, not a child view.
     */
    @NonNull
    public final FrameLayout avatarContainer;
    @NonNull
    public final CircularImageView profilePic;
    @NonNull
    public final TextView defText;

    /**
     * _localFieldCount is 0 from the implementation; the three views are stored once.
     */
    protected ProfilePicSectionSmallTextBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout avatarContainer, CircularImageView profilePic, TextView defText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.avatarContainer = avatarContainer;
        this.profilePic = profilePic;
        this.defText = defText;
    }

    /**
     * Short form with the default DataBindingComponent; root and attachToRoot act as in
     * LayoutInflater.inflate.
     */
    @NonNull
    public static ProfilePicSectionSmallTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Passes component through unchanged.
     */
    @NonNull
    @Deprecated
    public static ProfilePicSectionSmallTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (ProfilePicSectionSmallTextBinding) ViewDataBinding.inflateInternal(inflater, R.layout.profile_pic_section_small_text,
                root, attachToRoot, component);
    }

    public static ProfilePicSectionSmallTextBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Binds an existing view; the cast needs it to be inflated from
     * profile_pic_section_small_text.
     */
    @Deprecated
    public static ProfilePicSectionSmallTextBinding bind(@NonNull View view, @Nullable Object component) {
        return (ProfilePicSectionSmallTextBinding)bind(component, view, R.layout.profile_pic_section_small_text);
    }
}
