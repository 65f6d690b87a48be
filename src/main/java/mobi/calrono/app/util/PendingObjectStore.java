/*
 * Holds objects in a static map keyed by UUID string; take removes the entry, so a repeated or
 * unknown id returns null.
 */
package mobi.calrono.app.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PendingObjectStore {

    private static Map<String, Object> objects = new HashMap<>();

    public static void put(UUID id, Object value) {
        objects.put(id.toString(), value);
    }

    public static Object take(String id) {
        return objects.remove(id);
    }
}
