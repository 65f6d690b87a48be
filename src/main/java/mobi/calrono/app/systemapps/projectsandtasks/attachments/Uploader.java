/*
 * Sends one attachment's file to Firebase Storage and reports percent progress to the
 * UploadListener. On success it fetches the download URL and writes it into the attachment. It
 * then puts an AttachmentsData copy into the given activity map under "data" and stores both
 * through ProjectsUtils.saveWithActivity. onUploadFinished reports false if the upload or the URL
 * lookup fails, and true after the save call returns.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.Map;

import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.UploadListener;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.AttachmentsData;

/**
 * Uploads one attachment to storage under files/{key}{fileId}, then saves the attachment document
 * with its download url together with its "attachment added" activity.
 */
public class Uploader {

    public void upload(Context context, UploadListener listener, Attachments attachment, String key, Uri uri,
                       Map<String, Object> activity, String accountId) {
        Uri fileUri = uri;
        // Non-file URIs such as content URIs are turned into a file path when ImagePathUtils finds
        // one. If it returns null, the original URI is uploaded as given.
        if (!"file".equals(uri.getScheme())) {
            String path = mobi.calrono.app.util.ImagePathUtils.getPath(context, uri);
            if (path != null) {
                fileUri = Uri.fromFile(new File(path));
            }
        }
        // child adds fileId as a further path segment under files/ plus key.
        StorageReference reference = FirebaseStorage.getInstance().getReference("files/" + key).child(attachment.getFileId());
        reference.putFile(fileUri)
                .addOnProgressListener(snapshot -> {
                    long total = snapshot.getTotalByteCount();
                    // The product is taken in long before the cast, so 512 of 2048 bytes gives
                    // 51200 / 2048 = 25. A total of 0, before the size is known, reports 0 instead
                    // of dividing by zero.
                    listener.onProgress(total == 0 ? 0 : (int) (100 * snapshot.getBytesTransferred() / total));
                })
                .addOnFailureListener(e -> {
                    Log.d("PNTUpload", "Upload failed " + e.getMessage());
                    listener.onUploadFinished(false, attachment);
                })
                .addOnSuccessListener(snapshot -> reference.getDownloadUrl().addOnCompleteListener(urlTask -> {
                    if (!urlTask.isSuccessful()) {
                        listener.onUploadFinished(false, attachment);
                        return;
                    }
                    // The failure case has already returned, so getResult holds the URL here.
                    attachment.setFileUrl(urlTask.getResult().toString());
                    AttachmentsData data = new AttachmentsData();
                    data.setContentType(attachment.getContentType());
                    data.setFileUrl(attachment.getFileUrl());
                    data.setId(attachment.getFileId());
                    data.setName(attachment.getName());
                    // The map passed in is changed in place, so the caller's activity map gains
                    // this "data" entry.
                    activity.put("data", data);
                    ProjectsUtils.saveWithActivity(activity, "attachments/", attachment, accountId);
                    listener.onUploadFinished(urlTask.isSuccessful(), attachment);
                }));
    }
}
