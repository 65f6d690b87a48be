/*
 * Callback for swipe, delete and select actions on an item given by its index.
 */
package mobi.calrono.app.myday;

public interface IndexActionListener {
    void onSwipe(int index);
    void onDelete(int index);
    void onSelect(int index);
}
