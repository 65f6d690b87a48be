/*
 * Listener told of a selected page position and an action's result.
 */
package mobi.calrono.appsv2;

public interface PageSelectionListener {
    void  onPageSelected(int pagePosition);
    void onResult(boolean shouldProcessAction, String action);
}
