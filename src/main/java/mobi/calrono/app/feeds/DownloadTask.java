package mobi.calrono.app.feeds;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the file at a url into a local path: run with (url, path). Cancelling it stops the
 * copy between chunks. The local file, or null on failure, goes to onPostExecute.
 */
public class DownloadTask extends AsyncTask<String, Void, File> {

    @Override
    protected File doInBackground(String... params) {
        File file = new File(params[1]);
        try (InputStream in = new URL(params[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, read);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
