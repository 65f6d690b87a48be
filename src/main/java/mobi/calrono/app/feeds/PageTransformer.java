package mobi.calrono.app.feeds;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades and shrinks the pages beside the current one as they slide: a page half a screen away is
 * drawn at 75% alpha and 92.5% size.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
            return;
        }
        float offset = Math.abs(position);
        float scale = 1 - (1 - MIN_SCALE) * offset;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - (1 - MIN_ALPHA) * offset);
    }
}
