/*
 * Defines a one-method, no-argument, no-result callback, so a lambda can implement it.
 */
package mobi.calrono.app.resourcemanagement;

public interface ResourceCallback {
    void execute();
}
