// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here): filters,
// order, cursor and limit evaluated over the documents of the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private interface Filter {
        boolean matches(Map<String, Object> data);
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    /** A collection group: collectionPath is then the id of the collections searched. */
    private final boolean group;
    private final List<Filter> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    private String startAfterId;
    private long limit = -1;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, false);
    }

    Query(FirebaseFirestore firestore, String collectionPath, boolean group) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.group = group;
    }

    private Query copy() {
        Query query = new Query(firestore, collectionPath, group);
        query.filters.addAll(filters);
        query.orderFields.addAll(orderFields);
        query.orderDirections.addAll(orderDirections);
        query.startAfterId = startAfterId;
        query.limit = limit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        Object expected = DocumentMapper.toValue(value);
        query.filters.add(data -> valuesEqual(DocumentMapper.getField(data, field), expected));
        return query;
    }

    public Query whereArrayContains(String field, Object value) {
        Query query = copy();
        Object expected = DocumentMapper.toValue(value);
        query.filters.add(data -> {
            Object actual = DocumentMapper.getField(data, field);
            if (!(actual instanceof Collection)) return false;
            for (Object item : (Collection<?>) actual) {
                if (valuesEqual(item, expected)) return true;
            }
            return false;
        });
        return query;
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        Query query = copy();
        Object expected = DocumentMapper.toValue(value);
        query.filters.add(data -> {
            Object actual = DocumentMapper.getField(data, field);
            return actual != null && compareValues(actual, expected) >= 0;
        });
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        return query;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        // Only the snapshot's id is kept, and run() skips past that document in the sorted
        // results, or skips nothing if it is absent, whereas real startAfter resumes after the
        // snapshot's orderBy field values.
        query.startAfterId = snapshot.getId();
        return query;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run(), null));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        List<QueryDocumentSnapshot>[] last = new List[]{null};
        // This runs after every write anywhere in the store, so the listener also hears of writes
        // that cannot change this query's results.
        Runnable runnable = () -> {
            List<QueryDocumentSnapshot> current = run();
            QuerySnapshot snapshot = new QuerySnapshot(current, last[0]);
            last[0] = current;
            listener.onEvent(snapshot, null);
        };
        firestore.addListener(runnable);
        return () -> firestore.removeListener(runnable);
    }

    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (String path : group ? firestore.groupMembers(collectionPath) : firestore.childrenOf(collectionPath)) {
            Map<String, Object> data = firestore.read(path);
            if (data == null) continue;
            boolean matches = true;
            for (Filter filter : filters) {
                if (!filter.matches(data)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(new QueryDocumentSnapshot(new DocumentReference(firestore, path), data));
            }
        }
        // Documents lacking an orderBy field stay in and sort first, and ties keep store insertion
        // order, whereas real Firestore drops such documents and breaks ties by document id.
        result.sort((a, b) -> {
            for (int i = 0; i < orderFields.size(); i++) {
                int c = compareValues(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
                if (c != 0) return orderDirections.get(i) == Direction.DESCENDING ? -c : c;
            }
            return 0;
        });
        if (startAfterId != null) {
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).getId().equals(startAfterId)) {
                    result = new ArrayList<>(result.subList(i + 1, result.size()));
                    break;
                }
            }
        }
        // A negative limit means no limit and zero gives no results, whereas real Firestore
        // rejects a limit that is not positive.
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
