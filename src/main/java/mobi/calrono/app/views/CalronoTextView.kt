/*
 * Both constructors call applyTypeface to set FontProvider's regular typeface; subclasses override
 * that open hook to choose another.
 */
package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import mobi.calrono.appsv2.theme.fonts.FontProvider

/**
 * A TextView in the app's regular typeface.
 */
open class CalronoTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        applyTypeface()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyTypeface()
    }

    /**
     * Runs from the constructors, before any subclass fields are initialised.
     */
    protected open fun applyTypeface() {
        typeface = FontProvider.getInstance(context).regularTypeface
    }
}
