// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served
// here): a path into the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + FirebaseFirestore.normalize(collectionPath));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, firestore.read(path));
    }

    public Task<Void> set(Object data) {
        firestore.write(path, DocumentMapper.toMap(data), false);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        if (firestore.read(path) == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path,
                    FirebaseFirestoreException.Code.NOT_FOUND));
        }
        firestore.write(path, DocumentMapper.toMapValues(data), true);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(pairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        firestore.delete(path);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        // The listener runs again after every write or delete anywhere in the store, not only when
        // this document changes as in real Firestore.
        Runnable runnable = () -> listener.onEvent(snapshot(), null);
        firestore.addListener(runnable);
        return () -> firestore.removeListener(runnable);
    }

    static Map<String, Object> pairs(String field, Object value, Object[] more) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        // A trailing field without a value is dropped silently, whereas real Firestore rejects an
        // odd count of field-and-value arguments.
        for (int i = 0; i + 1 < more.length; i += 2) {
            map.put((String) more[i], more[i + 1]);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
