package mobi.calrono.app.systemapps.attendance;

/**
 * Whether location fixes can currently be had, as reported to a GeoFenceListener.
 */
public enum LocationStatus {
    AVAILABLE,
    UNAVAILABLE
}
