package mobi.calrono.appsv2;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.helpers.JsonUtils;

/**
 * Downloads a feed document into the app's files: run with (file url, extension). The file is
 * saved as the url's base name plus the extension, where the feed rows look for it. Progress goes
 * to the listener in percent; at the end the listener hears whether the file was saved, and the
 * task leaves the running downloads kept by AppReportActivity under that base name.
 */
public class DocumentDownloadTask extends AsyncTask<String, Integer, Boolean> implements ReportObserver {

    private final Context context;
    private DownloadListener listener;
    private String baseName;

    public DocumentDownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A feed row bound again while the download runs takes over its progress.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String url = params[0];
        baseName = JsonUtils.getBaseName(url);
        File file = new File(FileUtils.getFilePath(context, baseName + "." + params[1]));
        File partial = new File(file.getPath() + ".part");
        try {
            URLConnection connection = new java.net.URL(url).openConnection();
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            return partial.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            partial.delete();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onCancelled(Boolean saved) {
        onPostExecute(false);
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        AppReportActivity.removeObserver(baseName);
        if (listener != null) {
            listener.onFinished(saved);
        }
    }
}
