/*
 * Polls DownloadManager on a worker thread for a single download id, reading its status, bytes
 * downloaded and total size on each pass. The loop ends on success, failure, a missing row or an
 * interrupt. Every callback is posted to the main looper, and onFinished carries the caller's id
 * string so the listener can tell which item finished.
 */
package mobi.calrono.app.email;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

/**
 * Follows one DownloadManager download on its own thread, checking it every half second, and
 * reports its progress and end to the listener on the main thread.
 */
public class DownloadTask extends Thread {

    private final DownloadManager downloadManager;
    private final long downloadId;
    private final String id;
    private final ProgressListener listener;
    /**
     * Bound to the main looper, so callbacks reach the UI thread whichever thread built this task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadTask(DownloadManager downloadManager, long downloadId, String id, ProgressListener listener) {
        this.downloadManager = downloadManager;
        this.downloadId = downloadId;
        this.id = id;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (true) {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                // The download was removed.
                handler.post(() -> listener.onFinished(false, id));
                return;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // The cursor is closed before posting or sleeping, so none is held open between polls.
            cursor.close();

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                handler.post(() -> {
                    // 100 is sent explicitly because the last poll may have reported less before
                    // the download completed.
                    listener.onProgress(100);
                    listener.onFinished(true, id);
                });
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                handler.post(() -> listener.onFinished(false, id));
                return;
            }
            // Total is not positive while the size is unknown, and the check also keeps this from
            // dividing by zero. Multiplying first in long arithmetic keeps small ratios from
            // truncating to 0: 750 of 3000 bytes gives 75000 / 3000 = 25.
            if (total > 0) {
                int progress = (int) (downloaded * 100 / total);
                handler.post(() -> listener.onProgress(progress));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
