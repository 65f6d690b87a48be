/*
 * Caches one PartWriter per type string in a static map, creating it on first request. "media"
 * gets a MediaPartWriter, and every other type gets null.
 */
package mobi.calrono.app.formdata;

import java.util.HashMap;
import java.util.Map;

public class PartWriterRegistry {

    private static Map<String, PartWriter> writers = new HashMap<String, PartWriter>();

    private static PartWriter createWriter(String type) {
        PartWriter writer = null;

        if ("media".equals(type)) {
            writer = new MediaPartWriter();
        }

        // Null is stored for unknown types too, but getWriter treats a null entry as absent, so
        // createWriter runs again on each lookup for those types.
        writers.put(type, writer);
        return writer;
    }

    public static PartWriter getWriter(String type) {
        PartWriter writer = writers.get(type);

        if (writer == null) {
            writer = createWriter(type);
        }

        return writer;
    }

}
