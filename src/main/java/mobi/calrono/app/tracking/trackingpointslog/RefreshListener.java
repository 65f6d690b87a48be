package mobi.calrono.app.tracking.trackingpointslog;

/**
 * Asked by a tab to load the points again.
 */
public interface RefreshListener {
    void onRefresh();
}
