/*
 * Callback for a tap or long press on an item view at an adapter position.
 */
package mobi.calrono.appsv2;

import android.view.View;

public interface ItemActionListener {
    void onItemClick(View view, int position);
    void onItemLongClick(View view, int position);
}
