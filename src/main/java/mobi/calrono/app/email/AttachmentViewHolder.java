/*
 * Shows one attachment row and runs its download and open actions. bind picks one of three states:
 * a download tracked in EmailListActivity.downloadIds is resumed with a new DownloadTask, a file
 * already on disk hides the progress section, or else the download button is shown. A button tap
 * enqueues the file with the system DownloadManager, records its id under the remote file name in
 * the shared static map, and starts a DownloadTask whose ProgressListener updates the row and
 * removes the map entry when it finishes. A row tap opens the local copy through the app's
 * FileProvider once read permissions are held.
 */
package mobi.calrono.app.email;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import mobi.calrono.app.email.models.Attachments;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.permissions.PermissionHelper;

public class AttachmentViewHolder extends RecyclerView.ViewHolder {
    TextView fileName;
    TextView fileSize;
    TextView downloadPercentage;

    ImageView fileIcon;

    ImageView downloadButton;
    ProgressBar progressBar;
    FrameLayout progressSection;

    EmailListActivity activity;

    DownloadManager downloadManager;


    public AttachmentViewHolder(View itemView, EmailListActivity activity) {
        super(itemView);
        this.activity = activity;
        // One DownloadManager per holder, used both by startDownload and by the resumed tasks that
        // bind starts.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        bindViews();
    }

    private void startDownload(Attachments attachment) {

        // With no URL nothing is enqueued and the download button stays visible.
        if (attachment.getFile_url() == null || attachment.getFile_url().equals(""))
            return;

        Uri uri = Uri.parse(attachment.getFile_url());

        // The local name is the file name JsonUtils.getFileName takes from the URL, a dot, and the
        // attachment's extension; a name "x" with extension "pdf" gives "x.pdf", which bind and
        // openDownloadedFile rebuild the same way to find the file.
        String localFileName = buildLocalFileName(attachment);

        String remoteFileName = JsonUtils.getFileName(attachment.getFile_url());

        DownloadManager.Request request = new DownloadManager.Request(uri).setTitle(attachment.getFilename())
                .setMimeType(attachment.getMime_type())
                .setDestinationInExternalPublicDir(FileUtils.getDownloadDirectory(), localFileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long downloadId = downloadManager.enqueue(request);

        // The id is stored under the remote name in a static map, so a later bind of the same
        // attachment, even in a new activity instance, finds the running download and resumes
        // showing its progress; a second download of the same name replaces the stored id.
        EmailListActivity.downloadIds.put(remoteFileName, downloadId);

        new DownloadTask(downloadManager, downloadId, remoteFileName, createProgressListener()).start();

        // Hiding the button keeps a second tap from enqueuing the same file again; the text reads
        // "0%" until the first progress callback.
        downloadButton.setVisibility(View.GONE);
        downloadPercentage.setText("0%");


    }

    /**
     * Each call builds a new listener that writes into this holder's progress bar, percentage
     * text, progress section and button.
     */
    private ProgressListener createProgressListener() {
        return new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
                downloadPercentage.setText(progress + "%");
            }

            @Override
            public void onFinished(boolean successful, String id) {
                // The entry is removed by the id the task reports, so the next bind shows the file
                // or the button instead of resuming; on failure the bar is reset to 0 and the
                // button is shown again so the download can be retried.
                EmailListActivity.downloadIds.remove(id);
                if (successful) {
                    progressSection.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(0);
                    progressSection.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private String buildLocalFileName(Attachments attachment) {
        // A null or empty URL gives an empty name without calling JsonUtils.getFileName.
        return (attachment.getFile_url() == null || attachment.getFile_url().equals(""))?"":JsonUtils.getFileName(attachment.getFile_url()) + "." + attachment.getFile_extension();
    }

    private void bindViews() {
        fileName = itemView.findViewById(R.id.tv_file_name);
        fileSize = itemView.findViewById(R.id.tv_file_size);
        fileIcon = itemView.findViewById(R.id.iv_file);
        downloadButton = itemView.findViewById(R.id.iv_download);
        progressBar = itemView.findViewById(R.id.progress_bar);
        progressSection = itemView.findViewById(R.id.progressSection);
        downloadPercentage = itemView.findViewById(R.id.downloadPercentage);

    }

    private void onDownloadClick(View view) {
        // From Android M on, the download starts only when PermissionHelper.checkPermission
        // returns true for the write permission (request code 321); otherwise this tap does
        // nothing further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper permissionHelper = new PermissionHelper(activity);
            if (permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 321))
                startDownload((Attachments) view.getTag());
        } else {
            startDownload((Attachments) view.getTag());
        }
    }

    private void onOpenClick(View view) {
        openDownloadedFile((Attachments) view.getTag());
    }

    /**
     * Opens the local copy only if DocumentFile reports it exists; when it does not, the tap does
     * nothing.
     */
    private void openDownloadedFile(Attachments attachment) {
        String localFileName = buildLocalFileName(attachment);

        boolean exists = false;
        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, Uri.parse(FileUtils.getFileUri(localFileName)));
        if (documentFile != null && documentFile.exists())
            exists = true;


        if(exists){
            // a file:// uri may not leave the app, so the file is shared through the app's provider
            Uri localUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(documentFile.getUri().getPath()));
            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion >= Build.VERSION_CODES.M) {

                // Below Android 13 only the storage read permission is checked.
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

                // media permissions replace the storage permission from Android 13
                if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }

                boolean granted = true;

                // The loop stops at the first permission not granted; if any is missing, all of
                // them are requested with code 4096 and the file is not opened, so the row has to
                // be tapped again after granting.
                for (String permission : permissions) {
                    if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if(granted)
                    FileUtils.openFile(activity, localUri,attachment.getMime_type());
                else
                    ActivityCompat.requestPermissions(activity, permissions, 4096);
            } else {
                FileUtils.openFile(activity, localUri,attachment.getMime_type());
            }
         }
    }

    /**
     * Fills the row and chooses its state; holders are recycled, so every branch sets the
     * visibility of the parts it relies on.
     */
    public void bind(Attachments attachments) {
        fileName.setText(attachments.getFilename());
        fileIcon.setImageResource(FileUtils.getFileIcon(attachments.getFile_extension()));
        // A formatting failure is caught and printed so the rest of the row still binds; a null
        // size leaves the size text as it was.
        try {
            if (attachments.getFile_size() != null) {
                fileSize.setText(FileUtils.formatFileSize(attachments.getFile_size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String localFileName = buildLocalFileName(attachments);

        // The remote name is the key into EmailListActivity.downloadIds; an empty name skips the
        // lookup.
        String remoteFileName = JsonUtils.getFileName(attachments.getFile_url());

        boolean exists = false;
        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, Uri.parse(FileUtils.getFileUri(localFileName)));
        if (documentFile != null && documentFile.exists())
            exists = true;

        // resume progress of a download that is still running
        if (!remoteFileName.equals("") && EmailListActivity.downloadIds.containsKey(remoteFileName)) {
            // Each bind of a tracked download starts a new DownloadTask for the stored id with a
            // listener on this holder's views.
            new DownloadTask(downloadManager, EmailListActivity.downloadIds.get(remoteFileName), remoteFileName, createProgressListener()).start();
            progressSection.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            downloadPercentage.setText("0%");
        } else if (exists) {
            progressSection.setVisibility(View.GONE);
        } else {
            progressSection.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            // The attachment rides on the tag so onDownloadClick can read it back from the clicked
            // view.
            downloadButton.setTag(attachments);
            downloadButton.setOnClickListener(this::onDownloadClick);
        }


        // The row tap is set in all three states; openDownloadedFile ignores taps while the file
        // is not on disk.
        itemView.setTag(attachments);
        itemView.setOnClickListener(this::onOpenClick);

    }
}
