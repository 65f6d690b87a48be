// Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here): the
// file is copied at once into the local folder of the FirebaseStorage stand-in; listeners are
// served by the finished task, and a progress listener hears of the whole file once.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask {
    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageReference getStorage() {
            return reference;
        }
    }

    private final StorageReference reference;
    private Task<TaskSnapshot> task;
    private TaskSnapshot snapshot;

    private UploadTask(StorageReference reference) {
        this.reference = reference;
    }

    static UploadTask copy(StorageReference reference, Uri uri) {
        UploadTask upload = new UploadTask(reference);
        File target = reference.file();
        try (InputStream in = new FileInputStream(uri.getPath())) {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            long total = 0;
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
            }
            upload.snapshot = upload.new TaskSnapshot(total, total);
            upload.task = Tasks.forResult(upload.snapshot);
        } catch (IOException e) {
            upload.snapshot = upload.new TaskSnapshot(0, 0);
            upload.task = Tasks.forException(e);
        }
        return upload;
    }

    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    public TaskSnapshot getSnapshot() {
        return snapshot;
    }

    @NonNull
    public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    public UploadTask addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    public UploadTask addOnCompleteListener(@NonNull OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @NonNull
    public UploadTask addOnProgressListener(@NonNull OnProgressListener<? super TaskSnapshot> listener) {
        // A listener added after a failure is never called. On success it hears one snapshot with
        // the whole size, not a series of progress steps.
        if (task.isSuccessful()) {
            listener.onProgress(snapshot);
        }
        return this;
    }
}
