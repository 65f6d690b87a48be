/*
 * Callback that receives a single integer position from its caller.
 */
package mobi.calrono.appsv2;

public interface PositionCallback {
    void onPosition(int position);
}
