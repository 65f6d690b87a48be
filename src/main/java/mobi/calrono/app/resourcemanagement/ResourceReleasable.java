/*
 * Defines a one-method, no-argument release contract, so a lambda can implement it.
 */
package mobi.calrono.app.resourcemanagement;

public interface ResourceReleasable {
    void release();
}
