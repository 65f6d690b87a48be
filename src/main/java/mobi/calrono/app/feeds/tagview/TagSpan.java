package mobi.calrono.app.feeds.tagview;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.fair_exports.R;

/**
 * A tagged person in a post or comment: drawn in the link colour without underline, and handed
 * to its listener when tapped.
 */
public class TagSpan extends ClickableSpan {

    private final int color;
    private View.OnClickListener listener;

    public TagSpan(Context context) {
        color = ContextCompat.getColor(context, R.color.blue);
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
