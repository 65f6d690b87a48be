package mobi.calrono.app.email;

/**
 * Hears how a download goes: its progress in percent, then whether it finished successfully. id
 * is the remote file name the download is tracked under.
 */
public interface ProgressListener {
    void onProgress(int progress);

    void onFinished(boolean successful, String id);
}
