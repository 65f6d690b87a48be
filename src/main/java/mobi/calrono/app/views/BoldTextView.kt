/*
 * Uses the bold typeface by overriding applyTypeface, which the CalronoTextView constructors call
 * when the view is created.
 */
package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import mobi.calrono.appsv2.theme.fonts.FontProvider

/**
 * A TextView in the app's bold typeface.
 */
class BoldTextView : CalronoTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun applyTypeface() {
        typeface = FontProvider.getInstance(context).boldTypeface
    }
}
