package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton
import mobi.calrono.appsv2.theme.fonts.FontProvider
import org.json.JSONObject

/**
 * A radio button in the app's regular typeface that carries the option object it stands for.
 */
class InlineRadioButton : AppCompatRadioButton {

    var data: JSONObject? = null

    constructor(context: Context) : super(context) {
        typeface = FontProvider.getInstance(context).regularTypeface
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = FontProvider.getInstance(context).regularTypeface
    }
}
