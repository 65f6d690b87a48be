package mobi.calrono.app.leavemanagement;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a date label above the items of a horizontal list. The label of the first visible item
 * sticks to the left edge while its items scroll under it.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

  public interface HeaderCallbacks {
    int getScrollDirection();

    boolean isHeaderPosition(int position);

    CharSequence getHeaderLabel(int position);
  }

  private static final int HEADER_HEIGHT = 48;

  private final HeaderCallbacks callbacks;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public StickyHeaderDecoration(HeaderCallbacks callbacks) {
    this.callbacks = callbacks;
    paint.setColor(Color.DKGRAY);
    paint.setTextSize(32);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position != RecyclerView.NO_POSITION && callbacks.isHeaderPosition(position)) {
      outRect.top = HEADER_HEIGHT;
    }
  }

  @Override
  public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    CharSequence previousLabel = null;
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      int position = parent.getChildAdapterPosition(child);
      if (position == RecyclerView.NO_POSITION || (i != 0 && !callbacks.isHeaderPosition(position))) {
        continue;
      }
      CharSequence label = callbacks.getHeaderLabel(position);
      if (label == null || label.length() == 0 || label.equals(previousLabel)) {
        continue;
      }
      // The first label sticks to the left edge; the others follow their items.
      float x = i == 0 ? Math.max(child.getLeft(), 0) : child.getLeft();
      float y = parent.getLayoutManager().getDecoratedTop(child) + HEADER_HEIGHT * 2 / 3f;
      canvas.drawText(label.toString(), x + 8, y, paint);
      previousLabel = label;
    }
  }
}
