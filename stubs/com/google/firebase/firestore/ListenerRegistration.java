// Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore is not served
// here): remove() stops the snapshot listener of the in-memory store.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
