/*
 * Callback reporting that the current index changed to a new value.
 */
package mobi.calrono.app.myday;

public interface IndexChangeListener {
    void onIndexChanged(int index);
}
