// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served here):
// the documents of a query result, and the changes since the listener's previous result (all
// ADDED for a first result or a one-off get()).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes = new ArrayList<>();

    /**
     * Changes are worked out by comparing paths and data maps with the previous list. For example,
     * with previous [a, b] and now [b, c], a is REMOVED from index 0 and old becomes [b]; b is
     * then found at index 0 with equal data, so it gives no change; c is ADDED at index 1.
     */
    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<QueryDocumentSnapshot> previous) {
        this.documents = documents;
        List<QueryDocumentSnapshot> old = previous == null ? new ArrayList<>() : new ArrayList<>(previous);
        for (int i = old.size() - 1; i >= 0; i--) {
            if (indexOf(documents, old.get(i).getReference().getPath()) < 0) {
                changes.add(new DocumentChange(old.get(i), DocumentChange.Type.REMOVED, i, -1));
                old.remove(i);
            }
        }
        for (int i = 0; i < documents.size(); i++) {
            QueryDocumentSnapshot document = documents.get(i);
            int oldIndex = indexOf(old, document.getReference().getPath());
            if (oldIndex < 0) {
                old.add(i, document);
                changes.add(new DocumentChange(document, DocumentChange.Type.ADDED, -1, i));
            } else if (oldIndex != i || !Objects.equals(old.get(oldIndex).getData(), document.getData())) {
                old.remove(oldIndex);
                old.add(i, document);
                changes.add(new DocumentChange(document, DocumentChange.Type.MODIFIED, oldIndex, i));
            }
        }
    }

    private static int indexOf(List<QueryDocumentSnapshot> list, String path) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getReference().getPath().equals(path)) return i;
        }
        return -1;
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    @NonNull
    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            list.add(document.toObject(clazz));
        }
        return list;
    }

    @NonNull
    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
