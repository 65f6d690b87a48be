package mobi.calrono.app.systemapps.projectsandtasks;

import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;

/**
 * Told of an attachment upload's progress (0 to 100) and of its end.
 */
public interface UploadListener {

    void onProgress(int progress);

    void onUploadFinished(boolean success, Attachments attachment);
}
