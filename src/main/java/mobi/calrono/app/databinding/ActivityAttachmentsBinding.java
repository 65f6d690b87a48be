/*
 * Declares the typed view fields of the attachments layout and the static entry points that
 * inflate or bind it. Subclasses pass each view to the protected constructor, which stores it once
 * in a final field, and callers then reach the views through these fields rather than
 * findViewById. The inflate and bind overloads without a component argument supply
 * DataBindingUtil's default component and forward to the overloads that take one.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;

/**
 * Views of the attachments screen: the picked files, their tags, and the pick buttons shown in
 * the list and in the empty state.
 */
public abstract class ActivityAttachmentsBinding extends ViewDataBinding {
    /**
     * Binding of the toolbar layout included in this screen, not a plain view.
     */
    @NonNull
    public final ToolbarAppBarBinding toolbarLayout;
    @NonNull
    public final LinearLayout tagsLayout;
    @NonNull
    public final RecyclerView tagsRecyclerView;
    @NonNull
    public final TextView addTags;
    @NonNull
    public final LinearLayout attachmentsLayout;
    @NonNull
    public final RecyclerView attachmentsRecyclerView;
    @NonNull
    public final LinearLayout emptyLayout;
    @NonNull
    public final FrameLayout editorContainer;
    /**
     * openCamera, openGallery and openDocs are the pickers shown with the list; the InEmpty trio
     * below are their counterparts inside emptyLayout.
     */
    @NonNull
    public final View openCamera;
    @NonNull
    public final View openGallery;
    @NonNull
    public final View openDocs;
    @NonNull
    public final TextView openCameraInEmpty;
    @NonNull
    public final TextView openGalleryInEmpty;
    @NonNull
    public final TextView openDocsInEmpty;

    /**
     * _localFieldCount is the number of observed fields the subclass tracks, passed straight on to
     * ViewDataBinding.
     */
    protected ActivityAttachmentsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ToolbarAppBarBinding toolbarLayout, LinearLayout tagsLayout, RecyclerView tagsRecyclerView
        , TextView addTags, LinearLayout attachmentsLayout, RecyclerView attachmentsRecyclerView
        , LinearLayout emptyLayout, FrameLayout editorContainer, View openCamera
        , View openGallery, View openDocs, TextView openCameraInEmpty
        , TextView openGalleryInEmpty, TextView openDocsInEmpty) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbarLayout = toolbarLayout;
        this.tagsLayout = tagsLayout;
        this.tagsRecyclerView = tagsRecyclerView;
        this.addTags = addTags;
        this.attachmentsLayout = attachmentsLayout;
        this.attachmentsRecyclerView = attachmentsRecyclerView;
        this.emptyLayout = emptyLayout;
        this.editorContainer = editorContainer;
        this.openCamera = openCamera;
        this.openGallery = openGallery;
        this.openDocs = openDocs;
        this.openCameraInEmpty = openCameraInEmpty;
        this.openGalleryInEmpty = openGalleryInEmpty;
        this.openDocsInEmpty = openDocsInEmpty;
    }

    @NonNull
    public static ActivityAttachmentsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityAttachmentsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates projects_add_attachments_layout and casts the binding created for it; root and
        // attachToRoot behave as in LayoutInflater.inflate.
        return (ActivityAttachmentsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.projects_add_attachments_layout,
                root, attachToRoot, component);
    }

    public static ActivityAttachmentsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityAttachmentsBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds an already inflated view, which must come from projects_add_attachments_layout for
        // the cast to hold.
        return (ActivityAttachmentsBinding)bind(component, view, R.layout.projects_add_attachments_layout);
    }
}
