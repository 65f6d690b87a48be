package mobi.calrono.appsv2;

/**
 * Progress and outcome of one file download. Progress is a percentage from 0 to 100.
 * Downloaders report the outcome through onFinished, which reaches whichever of the completion
 * methods the listener overrides.
 */
public interface DownloadListener {

    default void onProgress(int progress) {
    }

    default void onFinished(boolean success) {
        onDownloadComplete(success);
    }

    default void onDownloadComplete(boolean success) {
        onComplete(success);
    }

    default void onComplete(boolean success) {
    }

    default void onLoadingChanged(boolean loading) {
    }

    default void onCountUpdated(int filteredCount) {
    }
}
