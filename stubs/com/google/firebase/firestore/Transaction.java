// Stand-in for com.google.firebase.firestore.Transaction (firebase-firestore is not served here):
// reads go straight to the in-memory store, writes are kept and applied when the function returns.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        @Nullable
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    private final List<Runnable> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * Reads see the store as it is now, even after a set or update in this transaction, because
     * writes wait for commit. The Firestore SDK instead refuses a read that follows a write.
     */
    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.snapshot();
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(() -> documentRef.set(data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(() -> documentRef.update(data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        return update(documentRef, DocumentReference.pairs(field, value, moreFieldsAndValues));
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(documentRef::delete);
        return this;
    }

    void commit() {
        for (Runnable write : writes) {
            write.run();
        }
    }
}
