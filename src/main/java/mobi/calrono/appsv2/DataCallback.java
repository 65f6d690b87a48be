/*
 * Declares no methods, so it serves only as a marker type.
 */
package mobi.calrono.appsv2;

public interface DataCallback {
}
