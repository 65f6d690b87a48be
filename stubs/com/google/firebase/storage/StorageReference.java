// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage is not served here):
// a path under the local folder of the FirebaseStorage stand-in.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    static String normalize(String path) {
        String p = path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.replaceAll("/+", "/");
    }

    public StorageReference child(String pathString) {
        String child = normalize(pathString);
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    File file() {
        return new File(storage.root, path);
    }

    public UploadTask putFile(Uri uri) {
        return UploadTask.copy(this, uri);
    }

    /**
     * Gives a file Uri of the local copy, unlike Firebase Storage, whose download URL is https; a
     * missing object fails with FileNotFoundException, not StorageException.
     */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.exists()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + getPath()));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
