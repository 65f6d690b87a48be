/*
 * Turns an app bar's scroll offset into two whole-number percentages for subclasses: how far the
 * bar has collapsed, and a collapse figure raised by 200 pixels. Both are 0 while the bar is fully
 * expanded.
 */
package mobi.calrono.app.leaderboard;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarPercentListener implements AppBarLayout.OnOffsetChangedListener  {
    @Override
    public final void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {

        int maxScroll = appBar.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
        int coefficient = 0;
        int multiplication = 0;
        if (verticalOffset != 0){
            // With a 400-pixel range and offset -200, this gives 100, while multiplication gives
            // 50.
            coefficient = (int) ((float)(Math.abs(verticalOffset) + 200) / appBar.getTotalScrollRange() * 100);
            multiplication = (int) (percentage * 100);
        }
        onOffsetPercentChanged(appBar, multiplication,  coefficient);
    }

    public abstract void onOffsetPercentChanged(AppBarLayout appBarLayout,int multiplication, int maxScrollSize);
}
