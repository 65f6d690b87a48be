// Stand-in for com.google.firebase.firestore.SnapshotMetadata (firebase-firestore is not served
// here): the in-memory store has no cache or pending server writes, so both flags are false.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {
    }

    public boolean isFromCache() {
        return false;
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
