/*
 * Copies the content behind a URI into an app file named after the key and hands back a
 * FileProvider URI for it. doInBackground does the copy off the main thread and publishes the
 * running size as progress. onPostExecute then tells the DownloadCallback, passing the key,
 * whether a URI was produced.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import mobi.calrono.app.feeds.FileUtils;

public class FileDownloadTask extends AsyncTask<String, String, Uri> {
    DownloadCallback callback;
    Context context;
    String key;

    public FileDownloadTask( Context activityContext, DownloadCallback callback, String key){
        this.callback = callback;
        this.context = activityContext;
        this.key = key;

    }
    @Override
    protected Uri doInBackground(String[] strings) {
        Uri uri=null;
        File outputFile = null;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        try
        {

            int count=0;
            int total = 0;
            // copies the content at strings[0] into a local file with extension strings[1]
            outputFile = new File(FileUtils.getFilePath(context, key+"."+ strings[1]));
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            bufferedOutputStream = new BufferedOutputStream(outputStream);

            inputStream = context.getContentResolver().openInputStream(Uri.parse(strings[0]));
            // A stream that cannot be opened is reported as a failed download.
            if(inputStream == null) return null;


            // Reads in 10 KB chunks; total counts all bytes written so far, so each progress
            // update is the running size, not the chunk size.
            byte data[] = new byte[1024 * 10];
            while ((count = inputStream.read(data)) >= 0) {
                bufferedOutputStream.write(data, 0, count);

                total += count;
                publishProgress(FileUtils.formatSize(total));
            }

            bufferedOutputStream.flush();
            // Syncing the descriptor forces the bytes to storage before the file is exposed
            // through the provider URI.
            outputStream.getFD().sync();
            bufferedOutputStream.close();
            inputStream.close();

            // The authority is the package name plus ".fileprovider", which has to match the
            // FileProvider declared by the app.
            uri = FileProvider.getUriForFile(context,context.getPackageName() + ".fileprovider", outputFile);

        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try { if(bufferedOutputStream!=null) bufferedOutputStream.close(); } catch(Exception ignored) {}
            try { if(inputStream!=null) inputStream.close(); } catch(Exception ignored) {}
            // A failed copy leaves no partial file behind, because uri is still null and the
            // output file is deleted.
            if(uri==null && outputFile!=null) outputFile.delete();
        }
        return uri;
    }
    @Override
    protected void onPostExecute(Uri downloadFileName) {
        super.onPostExecute(downloadFileName);

        if(downloadFileName!=null) callback.onDownloaded(key, downloadFileName);
        else callback.onDownloadFailed(key);
    }
}
