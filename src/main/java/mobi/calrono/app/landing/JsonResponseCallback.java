package mobi.calrono.app.landing;

/**
 * The name LeaveSyncTask uses for a ResponseCallback.
 */
public interface JsonResponseCallback extends ResponseCallback {
}
