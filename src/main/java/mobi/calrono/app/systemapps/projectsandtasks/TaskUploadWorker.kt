/*
 * Runs as a WorkManager job that uploads one local image file to Firebase Storage and then records
 * it as a task attachment. doWork reads the file path, the task, user and account ids and the
 * storage path from inputData. It builds the Attachments model from that input and the cached user
 * details, starts the upload, and blocks on a CountDownLatch while the Task callbacks run. A
 * progress notification follows the upload and is cancelled when the upload ends or the work is
 * stopped. The flags set by the callbacks map to success, failure once runAttemptCount exceeds 4,
 * or retry.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import mobi.calrono.app.feeds.FileUtils
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.AttachmentsData
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch

internal class TaskUploadWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    /**
     * These are assigned at the start of doWork and read later by recordAttachmentActivity, so
     * that method relies on doWork having run first.
     */
    lateinit var firestore: FirebaseFirestore;
    private val attachments = Attachments()
    /**
     * Derived from the WorkRequest id, so progress updates replace one notification and onStopped
     * can cancel the same one.
     */
    private val notificationId = id.hashCode()

    lateinit var taskId: String;
    lateinit var userId: String;
    lateinit var taskName: String;
    lateinit var accountId: String;

    override fun onStopped() {
        super.onStopped()
        NotificationManagerCompat.from(applicationContext).cancel(notificationId)
    }

    override fun doWork(): Result {
        // The callbacks write these flags and they are read after the latch is released. When both
        // are false the run returns retry.
        var isSuccess = false
        var isFailure = false
        var progressPercent = 0.0
        firestore = FirebaseFirestore.getInstance();
        val imageUri = inputData.getString("image_uri");
        // The !! makes a missing key throw a NullPointerException at this point, before any upload
        // starts.
        taskId = inputData.getString("taskId")!!;
        userId = inputData.getString("userIdWorker")!!;
        taskName = inputData.getString("taskName")!!;
        accountId = inputData.getString("accountId")!!;
        val keyStoragePath = inputData.getString("keyStoragePath");

        val storage = FirebaseStorage.getInstance();
        val cdl = CountDownLatch(1)
        // image_uri holds a file-system path rather than a Uri string, since it is wrapped in a
        // File and converted with Uri.fromFile.
        val uri = Uri.fromFile(File(imageUri!!))
        val fileExtension = FileUtils.getFileExtension(applicationContext, uri)
        if (uri != null) {
            attachments.name = uri.lastPathSegment
            attachments.contentType = "image"
            attachments.fileExtension = fileExtension
            // Each run draws a fresh random fileId. It names the Storage object and becomes the
            // attachment id, so a retried run uploads under a new name.
            attachments.fileId = UUID.randomUUID().toString()
            attachments.module = "task"
            val userObj =
                PrefsHelper.getJsonObject(applicationContext, "userDetails_" + PrefsHelper.getString(applicationContext, "currentAccountId"))
            val firstName = userObj.optString("firstName")
            val lastName = userObj.optString("lastName")
            // For example, first name "A" with last name "" gives "A", and last name "B" gives "A
            // B".
            val fullName = firstName + (if (lastName != "") " $lastName" else "")
            val profilePicThumbnailUrl = userObj.optString("profilePicThumbnailUrl")
            attachments.lastUpdatedBy = LastUpdatedBy(
                userId,
                fullName,
                profilePicThumbnailUrl
            )
            attachments.creator =
                Creator(userId, fullName, userObj.optString("profilePicThumbnailUrl"))
            attachments.task = Attachments.Task(taskId, taskName);
            attachments.deleted = false
            val deviceInfo = Attachments.DeviceInfo()
            deviceInfo.type = "android"
            deviceInfo.version = JsonUtils.getAppVersion(applicationContext).toString()
            attachments.deviceInfo = deviceInfo

            // The object is stored at files/<keyStoragePath>/<fileId>.
            val firebaseStorageRef = storage.getReference("files/${keyStoragePath}")
            val imgDestinationRef = firebaseStorageRef.child(attachments.fileId!!);
            val uploadTask = imgDestinationRef.putFile(uri);
            // Ongoing progress notification, updated by the progress listener below
            val notification = NotificationCompat.Builder(applicationContext, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle("Huddles Upload")
                .setContentText("Uploading...")
                .setOngoing(true)
                .setPriority(0)
                .setProgress(100,progressPercent.toInt(),false)
                .setGroup("com.android.calrono.huddlesUpload")
            // Posted before the listeners are attached, so each progress update overwrites this
            // same notification id.
            NotificationManagerCompat.from(applicationContext).notify(notificationId, notification.build())
            uploadTask.addOnFailureListener {
                // runAttemptCount starts at 0, so the worker gives up on the sixth attempt, at
                // count 5. Earlier failures leave both flags false, which yields retry.
                if (runAttemptCount > 4) {
                    isSuccess = false
                    isFailure = true
                    Toast.makeText(applicationContext,"Image upload failed " + it.message,Toast.LENGTH_SHORT).show()
                } else {
                    isSuccess = false
                    isFailure = false
                }
                NotificationManagerCompat.from(applicationContext).cancel(notificationId)
                cdl.countDown()
            }.addOnProgressListener {
                val notificationManager = NotificationManagerCompat.from(applicationContext)
                // For example, 256 KB sent of 1024 KB gives 25.0, which shows as 25 on the 0–100
                // bar.
                progressPercent = 100.00 * it.bytesTransferred / it.totalByteCount
                notification.setProgress(100,
                    progressPercent.toInt(),
                    false)
                notificationManager.notify(notificationId, notification.build())
            }.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A successful task only means the bytes are stored. The latch is counted down
                    // after the download URL arrives, and the activity is recorded before success
                    // is flagged.
                    imgDestinationRef.downloadUrl.addOnSuccessListener { uriStr ->
                        val url = uriStr.toString()
                        attachments.fileUrl = url
                        recordAttachmentActivity(attachments)
                        isFailure = false
                        isSuccess = true
                        cdl.countDown()
                    }.addOnFailureListener {
                        // When the URL lookup fails, the flags keep their initial false values, so
                        // the run returns retry.
                        cdl.countDown()
                    };
                } else {
                    if (runAttemptCount > 4) {
                        isSuccess = false
                        isFailure = true
                    } else {
                        isSuccess = false
                        isFailure = false
                    }
                }
                NotificationManagerCompat.from(applicationContext).cancel(notificationId)
            }
            // Block the worker thread until the upload callbacks have finished
            try {
                // Worker.doWork runs on a background thread, so blocking here is allowed. Waiting
                // is needed because the flags below are only meaningful after the callbacks have
                // run.
                cdl.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // isFailure is checked first. When neither flag is set, the work is rescheduled.
            return if (isFailure) {
                Result.failure()
            } else if (isSuccess) {
                Result.success()
            } else {
                Result.retry()
            }
        }
        return Result.success()
    }

    fun recordAttachmentActivity(attachmentModel: Attachments) {
        // Copies the uploaded file's fields into the activity payload. fileUrl is only filled once
        // the download URL has arrived, so this must be called after that point.
        val ob = AttachmentsData()
        ob.contentType = attachmentModel.contentType
        ob.fileUrl = attachmentModel.fileUrl
        ob.id = attachmentModel.fileId
        ob.name = attachmentModel.name
        val data = ProjectsUtils.createActivityMap(
            applicationContext,
            "attachment",
            "added",
            null,
            "task",
            null,
            Task(taskId, taskName),
            userId
        )
        // The attachment summary is placed under the "data" key of the activity map, then saved
        // with the attachment model under attachments/ for the account.
        data["data"] = ob
        ProjectsUtils.saveWithActivity(data, "attachments/", attachmentModel, accountId)
    }
}
