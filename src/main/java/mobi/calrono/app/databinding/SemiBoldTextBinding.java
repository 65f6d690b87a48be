/*
 * Wraps a layout whose one referenced view is a SemiBoldTextView, stored by the protected
 * constructor in the final semiBoldText field so a subclass supplies it and callers style or fill
 * it directly.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class SemiBoldTextBinding extends ViewDataBinding {
    @NonNull
    public final mobi.calrono.app.views.SemiBoldTextView semiBoldText;

    protected SemiBoldTextBinding(Object _bindingComponent, View _root, int _localFieldCount
        , mobi.calrono.app.views.SemiBoldTextView semiBoldText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.semiBoldText = semiBoldText;
    }
}
