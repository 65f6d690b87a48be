/*
 * Overrides applyTypeface, which CalronoTextView's constructors call, so this view that hides
 * while empty uses FontProvider's semi-bold typeface.
 */
package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import mobi.calrono.appsv2.theme.fonts.FontProvider

/**
 * An AutoHideTextView in the app's semi-bold typeface.
 */
class SemiBoldAutoHideTextView : AutoHideTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun applyTypeface() {
        typeface = FontProvider.getInstance(context).semiBoldTypeface
    }
}
