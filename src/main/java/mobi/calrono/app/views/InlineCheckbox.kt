package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import mobi.calrono.appsv2.theme.fonts.FontProvider
import org.json.JSONObject

/**
 * A checkbox in the app's regular typeface that carries the option object it stands for.
 */
class InlineCheckbox : AppCompatCheckBox {

    var data: JSONObject? = null

    constructor(context: Context) : super(context) {
        typeface = FontProvider.getInstance(context).regularTypeface
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = FontProvider.getInstance(context).regularTypeface
    }
}
