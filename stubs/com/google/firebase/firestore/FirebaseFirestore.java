// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served
// here): one in-memory document store per process. Documents are kept as maps under their full
// path; snapshot listeners are told of every write on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    final List<Runnable> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, normalize(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, normalize(documentPath));
    }

    /** The documents of every collection whose id is collectionId, wherever it is nested. */
    public Query collectionGroup(String collectionId) {
        return new Query(this, normalize(collectionId), true);
    }

    /**
     * The function runs once, on the calling thread, under the store lock, and the returned task
     * is already complete, whereas real Firestore runs it off the main thread and retries it on
     * contention.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        Transaction transaction = new Transaction(this);
        try {
            TResult result;
            synchronized (this) {
                result = updateFunction.apply(transaction);
                transaction.commit();
            }
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    static String normalize(String path) {
        String p = path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // Runs of slashes are collapsed here and no caller checks segment counts, whereas real
        // Firestore rejects paths with empty segments and document or collection paths with the
        // wrong number of segments.
        return p.replaceAll("/+", "/");
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new LinkedHashMap<>(data);
    }

    void write(String path, Map<String, Object> data, boolean merge) {
        synchronized (this) {
            Map<String, Object> current = documents.get(path);
            Map<String, Object> target = merge && current != null ? new LinkedHashMap<>(current) : new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                DocumentMapper.applyField(target, entry.getKey(), entry.getValue());
            }
            documents.put(path, target);
        }
        notifyListeners();
    }

    void delete(String path) {
        synchronized (this) {
            documents.remove(path);
        }
        notifyListeners();
    }

    synchronized List<String> childrenOf(String collectionPath) {
        List<String> paths = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (String path : documents.keySet()) {
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                paths.add(path);
            }
        }
        return paths;
    }

    synchronized List<String> groupMembers(String collectionId) {
        List<String> paths = new ArrayList<>();
        for (String path : documents.keySet()) {
            String[] segments = path.split("/");
            if (segments.length % 2 == 0 && segments[segments.length - 2].equals(collectionId)) {
                paths.add(path);
            }
        }
        return paths;
    }

    void addListener(Runnable listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        mainHandler.post(listener);
    }

    void removeListener(Runnable listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners() {
        List<Runnable> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (Runnable listener : copy) {
            mainHandler.post(listener);
        }
    }
}
