package mobi.calrono.appsv2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves the value a field reference points at. A reference is a field JSON: "_id" is the field
 * id, a dotted "_id" ("a.b") walks into nested objects, and "stage_id" names the stage whose node
 * holds the value. A document is either a record whose "nodes" map holds one node per stage
 * (each node carrying "stageId" and "modified_on"), or a node or page object itself.
 * <p>
 * Values still being edited come first: the page stack is searched from the top page down,
 * unless the current page is skipped. The type passed in decides the result: "summary_fields"
 * gives display text (objects show their "name", "data", "address" or "text", arrays are joined
 * with ", "), while "field_copy", "data_fetch" and "field_ata" give the stored value as it is.
 * Nothing found gives "", never null.
 */
public class FieldValueResolver {
    protected final String type;
    protected final List<?> pageStack;
    protected boolean skipCurrentPage;
    protected boolean summaryMode;
    protected boolean multiSelect;
    protected JSONObject appliedNodes;

    public FieldValueResolver(String type) {
        this(type, null);
    }

    public FieldValueResolver(String type, List<?> pageStack) {
        this.type = type;
        this.pageStack = pageStack;
    }

    public void setSkipCurrentPage(boolean skipCurrentPage) {
        this.skipCurrentPage = skipCurrentPage;
    }

    /**
     * In summary mode each value is read from the given row only, as formulas over rows need.
     */
    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
    }

    /**
     * With multiSelect set, a reference to a stage collects the value of every node in that
     * stage, joined with ", ", instead of the latest node's only.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Object resolve(JSONObject field, JSONObject doc) {
        return resolveValue(field, doc);
    }

    public Object resolveValue(JSONObject field, JSONObject doc) {
        if (field == null) return "";
        Object value = null;
        if (!skipCurrentPage && !summaryMode && !field.optBoolean("skipCurrentPageValue")) {
            value = findInPageStack(field);
        }
        if (isBlank(value)) {
            value = findInDocument(field, doc);
        }
        return output(value);
    }

    /**
     * The resolved value as display text, whatever this resolver's type.
     */
    public Object formatValue(JSONObject field, JSONObject doc) {
        return displayText(resolveValue(field, doc));
    }

    /**
     * Reads the value from the document only, leaving out the page stack.
     */
    public Object fetch(JSONObject field, JSONObject doc) {
        if (field == null) return "";
        return output(findInDocument(field, doc));
    }

    /**
     * The node that holds the reference's stage: the container itself when it is in that stage,
     * otherwise the latest node in that stage among the container's values. Null when none is.
     */
    public JSONObject findSource(JSONObject field, JSONObject container) {
        if (field == null || container == null) return null;
        String stageId = field.optString("stage_id");
        if (stageId.equals("") || stageId.equals(container.optString("stageId"))) {
            return container;
        }
        List<JSONObject> matches = nodesInStage(container, stageId);
        return latest(matches);
    }

    public JSONObject findStageData(JSONObject field, JSONObject nodes) {
        return findStageNode(field, nodes);
    }

    public JSONObject resolveStageData(JSONObject field, JSONObject nodes) {
        return findStageNode(field, nodes);
    }

    public JSONObject findEntry(JSONObject field, JSONObject nodes) {
        return findStageNode(field, nodes);
    }

    /**
     * Keeps nodes as a further source: later lookups that find nothing in their document read the
     * node of the reference's stage from them.
     */
    public void applyNodes(JSONObject field, JSONObject nodes) {
        this.appliedNodes = nodes;
    }

    /**
     * The linked record stored under fieldId in entry, such as a picked contact or customer.
     * Falls back to entry itself when nothing is stored there.
     */
    public JSONObject getLinkedData(String fieldId, JSONObject entry) {
        if (entry == null) return new JSONObject();
        Object linked = entry.opt(fieldId);
        if (linked instanceof JSONObject) return (JSONObject) linked;
        if (linked instanceof JSONArray && ((JSONArray) linked).optJSONObject(0) != null) {
            return ((JSONArray) linked).optJSONObject(0);
        }
        return entry;
    }

    private JSONObject findStageNode(JSONObject field, JSONObject nodes) {
        if (field == null || nodes == null) return null;
        return latest(nodesInStage(nodes, field.optString("stage_id")));
    }

    private Object findInPageStack(JSONObject field) {
        if (pageStack == null) return null;
        String id = field.optString("_id");
        for (int i = pageStack.size() - 1; i >= 0; i--) {
            Object page = pageStack.get(i);
            if (page instanceof JSONObject) {
                Object value = readPath((JSONObject) page, id);
                if (!isBlank(value)) return value;
            }
        }
        return null;
    }

    private Object findInDocument(JSONObject field, JSONObject doc) {
        if (doc == null) return null;
        String id = field.optString("_id");
        String stageId = field.optString("stage_id");
        JSONObject nodes = doc.optJSONObject("nodes");
        if (nodes == null && !summaryMode) nodes = appliedNodes;

        if (!stageId.equals("") && !stageId.equals(doc.optString("stageId")) && nodes != null) {
            List<JSONObject> stageNodes = nodesInStage(nodes, stageId);
            if (multiSelect && stageNodes.size() > 1) {
                List<String> parts = new ArrayList<>();
                for (JSONObject node : stageNodes) {
                    Object v = readPath(node, id);
                    if (!isBlank(v)) parts.add(displayText(v));
                }
                if (!parts.isEmpty()) return join(parts);
            }
            JSONObject node = latest(stageNodes);
            if (node != null) {
                Object v = readPath(node, id);
                if (!isBlank(v)) return v;
            }
        }
        Object value = readPath(doc, id);
        if (!isBlank(value)) return value;

        // The reference has no stage, or its stage holds nothing: the latest node holding the
        // field answers.
        if (nodes != null) {
            List<JSONObject> all = nodesInStage(nodes, null);
            sortByModified(all);
            for (int i = all.size() - 1; i >= 0; i--) {
                Object v = readPath(all.get(i), id);
                if (!isBlank(v)) return v;
            }
        }
        return null;
    }

    private Object output(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if ("summary_fields".equals(type)) {
            return displayText(value);
        }
        return value;
    }

    /**
     * Display text of a stored value: objects show "name", "data", "address" or "text" in that
     * order, a repeating value's "data" array and plain arrays are joined with ", ".
     */
    public static String displayText(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            if (o.optJSONArray("data") != null) return displayText(o.optJSONArray("data"));
            for (String key : new String[]{"name", "data", "address", "text"}) {
                if (!o.optString(key).trim().equals("")) return o.optString(key);
            }
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                String text = displayText(a.opt(i));
                if (!text.trim().equals("")) parts.add(text);
            }
            return join(parts);
        }
        return String.valueOf(value);
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    static Object readPath(JSONObject source, String id) {
        if (source == null || id == null || id.equals("")) return null;
        if (source.has(id)) return source.opt(id);
        String[] path = id.split("\\.");
        if (path.length < 2) return null;
        Object current = source;
        for (String key : path) {
            if (!(current instanceof JSONObject)) return null;
            current = ((JSONObject) current).opt(key);
        }
        return current;
    }

    /**
     * Every node object among container's values whose stageId equals stageId (any stage when
     * stageId is null).
     */
    static List<JSONObject> nodesInStage(JSONObject container, String stageId) {
        List<JSONObject> nodes = new ArrayList<>();
        Iterator<String> keys = container.keys();
        while (keys.hasNext()) {
            JSONObject node = container.optJSONObject(keys.next());
            if (node != null && node.has("stageId")
                    && (stageId == null || node.optString("stageId").equals(stageId))) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    static JSONObject latest(List<JSONObject> nodes) {
        if (nodes.isEmpty()) return null;
        sortByModified(nodes);
        return nodes.get(nodes.size() - 1);
    }

    private static void sortByModified(List<JSONObject> nodes) {
        final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        java.util.Collections.sort(nodes, (a, b) -> Long.compare(time(format, a), time(format, b)));
    }

    private static long time(SimpleDateFormat format, JSONObject node) {
        try {
            Date d = format.parse(node.optString("modified_on"));
            return d != null ? d.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean isBlank(Object value) {
        return value == null || value == JSONObject.NULL || value.toString().trim().equals("");
    }
}
