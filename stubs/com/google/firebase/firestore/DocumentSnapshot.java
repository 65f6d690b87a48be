// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served
// here): the data of one document of the in-memory store at the time it was read.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    @Nullable
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, @Nullable Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    public DocumentReference getReference() {
        return reference;
    }

    @Nullable
    public Map<String, Object> getData() {
        return data;
    }

    public boolean contains(String field) {
        return data != null && DocumentMapper.getField(data, field) != null;
    }

    @Nullable
    public Object get(String field) {
        return data == null ? null : DocumentMapper.getField(data, field);
    }

    @Nullable
    public String getString(String field) {
        Object value = get(field);
        // Any non-null value is turned into text with toString, where real Firestore throws if the
        // field is not a String.
        return value == null ? null : value.toString();
    }

    @Nullable
    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    @Nullable
    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    @Nullable
    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    @Nullable
    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        return DocumentMapper.toObject(data, valueType, getId());
    }
}
