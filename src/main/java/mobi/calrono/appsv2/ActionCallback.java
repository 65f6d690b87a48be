/*
 * Declares a one-method, no-argument callback that implementers run when notified.
 */
package mobi.calrono.appsv2;

public interface ActionCallback {
     void onDone();
}
