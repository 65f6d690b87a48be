/*
 * Receives the result of a file download, identified by its name.
 */
package mobi.calrono.appsv2;

import android.net.Uri;

public interface DownloadCallback {
     void onDownloaded(String fileName, Uri downloadedFileUri);

     void onDownloadFailed(String fileName);
}
