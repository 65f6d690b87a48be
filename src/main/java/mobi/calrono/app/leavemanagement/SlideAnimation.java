/*
 * Animates a view's layout height between two values by working out the height and setting it on
 * the view's layout params on each frame.
 */
package mobi.calrono.app.leavemanagement;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view's height from fromHeight to toHeight (expand) or shrinks it back (collapse).
 */
public class SlideAnimation extends Animation {

  private final View view;
  private final int fromHeight;
  private final int toHeight;
  private final boolean expand;

  public SlideAnimation(View view, int fromHeight, int toHeight, boolean expand) {
    this.view = view;
    this.fromHeight = fromHeight;
    this.toHeight = toHeight;
    this.expand = expand;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // With expand off, progress runs from 1 down to 0, so the height goes from toHeight back to
    // fromHeight. For 0 to 200 at time 0.25 this gives 50 when expanding and 150 when collapsing.
    float progress = expand ? interpolatedTime : 1 - interpolatedTime;
    ViewGroup.LayoutParams params = view.getLayoutParams();
    params.height = (int) (fromHeight + (toHeight - fromHeight) * progress);
    view.setLayoutParams(params);
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
