package mobi.calrono.app.feeds;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.calrono.app.fair_exports.R;

/**
 * Fetches a document picked from a cloud drive into the app's files before it counts as attached
 * to the new post. Run with (actual file name, original name, drive uri). The row's progress bar
 * shows the fetch; when it ends the row gets the file's icon and size, and the file joins the
 * post's attachments under the drive uri. A failed fetch takes the row away through
 * DriveFileAddingError.
 */
public class FileDownloadTask extends AsyncTask<String, Integer, File> {

    private final NewPost activity;
    private final ImageView fileTypeImage;
    private final ProgressBar progressBar;
    private final View row;
    private String actualFileName;
    private String originalName;
    private Uri uri;

    public FileDownloadTask(NewPost activity, ImageView fileTypeImage, ProgressBar progressBar, View row) {
        this.activity = activity;
        this.fileTypeImage = fileTypeImage;
        this.progressBar = progressBar;
        this.row = row;
    }

    @Override
    protected File doInBackground(String... params) {
        actualFileName = params[0];
        originalName = params[1];
        uri = Uri.parse(params[2]);
        File file = new File(FileUtils.getFilePath(activity.getApplicationContext(), actualFileName));
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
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

    @Override
    protected void onPostExecute(File file) {
        progressBar.setVisibility(View.GONE);
        if (file == null || file.length() == 0) {
            activity.DriveFileAddingError(row);
            return;
        }
        String extension = originalName.substring(originalName.lastIndexOf(".") + 1);
        fileTypeImage.setImageResource(FileUtils.getFileIcon(extension));
        ((TextView) row.findViewById(R.id.fileSize)).setText(FileUtils.formatSize(file.length()));
        activity.selectedUris.add(uri);
        activity.actualFileNames.add(actualFileName);
        activity.displayFileNames.add(originalName);
        activity.attachmentCount++;
    }
}
