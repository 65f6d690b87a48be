/*
 * Pairs a label TextView with an icon ImageView, handed in by a subclass constructor and kept in
 * final fields so callers can set the text and image directly.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class IconLabelBinding extends ViewDataBinding {
    @NonNull
    public final TextView label;
    @NonNull
    public final ImageView icon;

    protected IconLabelBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView label, ImageView icon) {
        super(_bindingComponent, _root, _localFieldCount);
        this.label = label;
        this.icon = icon;
    }
}
