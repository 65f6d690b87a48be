/*
 * Runs as a foreground service that uploads attachments one at a time for a task or a project and
 * shows progress in a notification. Each start intent sets the owner ids and appends its
 * attachments to a private FIFO queue and to the static pendingUploads map under the task or
 * project id. It then starts the first upload if none is running. Uploader reports back through
 * UploadListener: onProgress redraws the notification, and onUploadFinished starts the next queued
 * item or, once the queue is empty, clears pendingUploads and stops the service.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.UploadListener;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

public class PNTFileUploadService extends Service implements UploadListener {

  /**
   * Keyed by task id in task mode and by project id otherwise; items leave one at a time as
   * uploads finish, or all at once when the queue drains.
   */
  public static HashMap<String, ArrayList<Attachments>> pendingUploads = new HashMap<>();
  public static HashMap<String, Uploader> uploaders = new HashMap<>();
  /**
   * One builder reused for the initial notification and for every progress update.
   */
  private NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "calrono_tracking_sticky_id");
  private Context context;
  private boolean isTask = false;
  private String accountId, taskId, projectId, taskName, projectTaskName, userId;
  /**
   * Counts the file in progress, starting at 1, so the second of three shows "2/3". totalCount
   * grows with every start intent.
   */
  private int uploadedCount = 1;
  private int totalCount = 0;
  /**
   * Set when the first upload starts, so later start intents only enqueue.
   */
  private boolean uploading = false;
  private Uploader uploader;

  private LinkedList<Attachments> pendingQueue = new LinkedList<>();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Tapping the notification opens the task or project detail screen with the account details
   * attached; the bar starts at 0 of 100.
   */
  private Notification buildNotification() {

    Intent i = null;
    if (isTask) {
      i = new Intent(PNTFileUploadService.this, TaskDetailActivity.class);
      i.putExtra("tid", taskId);

    } else {
      i = new Intent(PNTFileUploadService.this, ProjectsDetailActivity.class);
      i.putExtra("pid", projectId);
    }

    i.putExtra("fromNotification", true);
    i.putExtra("accountDetailsDto", JsonUtils.getAccountDetails(context, accountId).toString());
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    Bitmap logoArrow = BitmapFactory.decodeResource(getResources(), R.drawable.up_arrow);
    String notificationTitle = getString(R.string.attachments_uploading);
    builder.setSmallIcon(R.drawable.logo_small)
        .setLargeIcon(logoArrow)
        .setContentTitle(notificationTitle)
        .setOngoing(true)
        .setContentIntent(pendingIntent).setProgress(100, 0, false);
    builder.build();

    return builder.build();
  }

  /**
   * For account "a1", project "p1" and task "t1" this gives "a1/p1/t1/"; a task without a project
   * gives "a1/t1/", and project mode gives "a1/p1/".
   */
  private String getUploadKey() {
    if (isTask) {
      return accountId + "/" + (projectId != null ? projectId + "/" : "") + taskId + "/";
    } else {
      return accountId + "/" + projectId + "/";
    }
  }

  /**
   * Removal relies on Attachments equality for contains and remove.
   */
  private void removePendingUpload(Attachments attachment) {
    String id = isTask ? taskId : projectId;
    ArrayList<Attachments> attachments = PNTFileUploadService.pendingUploads.get(id);

    if (attachments != null) {
      if (attachments.contains(attachment)) {
        attachments.remove(attachment);
      }
    }
  }

  private void updateNotification(int progress) {
    // With totalCount 3 and uploadedCount 2 the title is "2/3" plus the uploading text; a single
    // file uses the generic title.
    String notificationText = totalCount > 1 ? String.valueOf(uploadedCount) + "/" + String.valueOf(totalCount) + " " + getString(R.string.file_uploading) : getString(R.string.attachments_uploading);

    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The bar value is the progress divided by the number of owner ids in pendingUploads, with
    // integer division: 80% with two owners draws 40.
    builder.setContentTitle(notificationText).setContentText(progress + "%").setProgress(100, progress / PNTFileUploadService.pendingUploads.size(), false);
    notificationManager.notify(1013, builder.build());
  }

  @Override
  public void onProgress(int progress) {
    updateNotification(progress);
  }

  /**
   * The success flag is not consulted, and the next item starts either way. The finished
   * attachment leaves pendingUploads only when another item follows.
   */
  @Override
  public void onUploadFinished(boolean success, Attachments attachment) {
    updateNotification(100);
    if (pendingQueue.size() == 0) {
      pendingUploads.clear();
      stopSelf();
      return;
    }

    uploadedCount++;
    Attachments nextAttachment = pendingQueue.remove();
    removePendingUpload(attachment);
    startNextUpload(nextAttachment);
  }

  /**
   * An empty fileId gets a random UUID. The owner Project is built only when projectId is set and
   * the Task only in task mode, so the attachment must carry those objects in those cases. One
   * Uploader is reused for every file.
   */
  protected void startNextUpload(Attachments a) {

    if (a.getFileId().equals("")) {
      a.setFileId(UUID.randomUUID().toString());
    }

    Project ownerProject = projectId != null ? new Project(a.getProject().getId(), a.getProject().getName()) : null;
    Task ownerTask = isTask ? new Task(a.getTask().getId(), a.getTask().getName()) : null;

    Map<String, Object> data = ProjectsUtils.createActivityMap(context,
        "attachment", "added", null, isTask ? "task" : "project", ownerProject, ownerTask, userId);

    if (uploader == null) uploader = new Uploader();
    uploader.upload(getApplicationContext(), this, a, getUploadKey(),
        Uri.parse(a.getTempUri()), data, accountId);
  }

  /**
   * Every start re-reads the extras, so the owner ids and the upload key follow the latest intent.
   * The service goes foreground before any work is queued. START_REDELIVER_INTENT has the system
   * redeliver the intent if the process is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    context = PNTFileUploadService.this;
    isTask = intent.getBooleanExtra("isTask", false);
    accountId = intent.getStringExtra("accountId");
    userId = intent.getStringExtra("userId");

    if (intent.hasExtra("tid")) taskId = intent.getStringExtra("tid");
    taskName = intent.getStringExtra("taskName");

    if (intent.hasExtra("pid")) {
      projectId = intent.getStringExtra("pid");
      projectTaskName = intent.getStringExtra("taskName");
    } else {
      // Cleared so a project from an earlier start does not leak into this intent's key and owner.
      projectId = null;
    }

    Notification notification = buildNotification();
    startForeground(1013, notification);

    ArrayList<Attachments> attachments = intent.getParcelableArrayListExtra("attachments");

    if (attachments != null) {

      totalCount += attachments.size();
      String id = isTask ? taskId : projectId;

      ArrayList<Attachments> list = pendingUploads.get(id);
      if (list == null) list = new ArrayList<>();

      for (Attachments a : attachments) {
        pendingQueue.add(a);
        list.add(a);
      }
      pendingUploads.put(id, list);
    }

    if (!uploading && pendingQueue.size() > 0) {
      uploading = true;
      startNextUpload(pendingQueue.remove());

    } else if (pendingQueue.size() == 0) {
      // A start with nothing queued stops the service at once.
      stopSelf();
    }
    return START_REDELIVER_INTENT;
  }
}
