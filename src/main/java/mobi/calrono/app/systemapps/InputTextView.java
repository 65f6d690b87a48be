/*
 * Both constructors set the input typeface from FontProvider, so the text matches the input fields
 * whether the view is built in code or inflated from XML with attributes.
 */
package mobi.calrono.app.systemapps;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import mobi.calrono.appsv2.theme.fonts.FontProvider;

/**
 * A read-only text in the typeface of the app's input fields.
 */
public class InputTextView extends AppCompatTextView {

    public InputTextView(Context context) {
        super(context);
        setTypeface(FontProvider.getInstance(context).getInputTypeface());
    }

    public InputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontProvider.getInstance(context).getInputTypeface());
    }
}
