package mobi.calrono.app.systemapps.attendance;

/**
 * Told once uploaded attendance actions have been saved from the server's answer.
 */
public interface SyncListener {
    void onSynced();
}
