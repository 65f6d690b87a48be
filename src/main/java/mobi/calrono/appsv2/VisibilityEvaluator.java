/*
 * Decides whether one visibility condition holds for a report. matches first finds the actual
 * value, from the sender, the sender's stage or a field read through the resolver. It then finds
 * the expected value, either the literal or a field reference resolved against the same report,
 * and hands both to an operator helper. Equality and text checks turn each side into a flat list
 * of string keys. Order checks parse both sides as numbers, and a failed parse gives a sentinel
 * result.
 */
package mobi.calrono.appsv2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks one visibility condition against the record being edited. A condition names the field it
 * reads under "field", an "operator" (equals when absent; also notEquals, contains, notContains,
 * greaterThan, lessThan, greaterThanOrEqual, lessThanOrEqual, empty, notEmpty) and a "value". With
 * valueType "field" the value is itself a field reference and is resolved first. A fieldType of
 * "sender" compares the id of the user who sent the record, "senderNode" the stage it came from.
 * Stored objects compare by their "_id", and a value that is an array matches when any entry does.
 */
public class VisibilityEvaluator {
    private final JSONObject report;
    private final FieldValueResolver resolver;
    private final String accountId;

    /**
     * The resolver reads fields through "field_copy" and the given page stack, and all conditions
     * are checked against the same report.
     */
    public VisibilityEvaluator(JSONObject report, List<?> pageStack, String accountId) {
        this.report = report;
        this.resolver = new FieldValueResolver("field_copy", pageStack);
        this.accountId = accountId;
    }

    /**
     * The same check as matches.
     */
    public boolean isConditionMet(JSONObject condition) {
        return matches(condition);
    }

    public boolean matches(JSONObject condition) {
        // A null condition never holds.
        if (condition == null) return false;
        Object actual = actualValue(condition);
        // For example, {"valueType":"field","value":{...}} compares against another field of this
        // report, while {"value":"Open"} compares against the text "Open".
        Object expected = condition.optString("valueType").equals("field")
                ? resolver.resolve(condition.optJSONObject("value"), report)
                : condition.opt("value");
        // Any operator not listed below, including a missing one, is treated as equality.
        String operator = condition.optString("operator", "equals");
        switch (operator) {
            case "empty":
                // A value counts as empty when it is blank or is an array or object with no
                // entries.
                return FieldValueResolver.isBlank(actual) || isEmptyCollection(actual);
            case "notEmpty":
                return !(FieldValueResolver.isBlank(actual) || isEmptyCollection(actual));
            case "notEquals":
            case "!=":
                // This negates anyEquals, so when both sides have no keys, notEquals is false.
                return !anyEquals(actual, expected);
            case "contains":
                return containsText(actual, expected);
            case "notContains":
                return !containsText(actual, expected);
            case "greaterThan":
            case ">":
                // The sentinel Integer.MIN_VALUE is negative, so > and >= already fail on
                // non-numbers; < and <= need the isNumberOrder guard.
                return compare(actual, expected) > 0;
            case "lessThan":
            case "<":
                return isNumberOrder(compare(actual, expected)) && compare(actual, expected) < 0;
            case "greaterThanOrEqual":
            case ">=":
                return compare(actual, expected) >= 0;
            case "lessThanOrEqual":
            case "<=":
                return isNumberOrder(compare(actual, expected)) && compare(actual, expected) <= 0;
            default:
                return anyEquals(actual, expected);
        }
    }

    private Object actualValue(JSONObject condition) {
        String fieldType = condition.optString("fieldType");
        // "sender" reads the "_id" of the report's "user", or "" when there is none.
        if (fieldType.equals("sender")) {
            JSONObject user = report != null ? report.optJSONObject("user") : null;
            return user != null ? user.optString("_id") : "";
        }
        if (fieldType.equals("senderNode")) {
            JSONObject nodes = report != null ? report.optJSONObject("nodes") : null;
            // "senderNode" reads the stageId of the node that FieldValueResolver.latest picks from
            // nodesInStage(nodes, null).
            JSONObject node = nodes != null ? FieldValueResolver.latest(FieldValueResolver.nodesInStage(nodes, null)) : null;
            return node != null ? node.optString("stageId") : "";
        }
        return resolver.resolve(condition.optJSONObject("field"), report);
    }

    private static boolean isEmptyCollection(Object value) {
        return (value instanceof JSONArray && ((JSONArray) value).length() == 0)
                || (value instanceof JSONObject && ((JSONObject) value).length() == 0);
    }

    /**
     * Flattens a value into keys. Arrays are flattened entry by entry, and an object with a "data"
     * array is flattened through that array. Any other object gives its "_id" or its display text,
     * and a non-blank scalar gives its trimmed text. For example, [{"_id":"x"}, " y "] gives ["x",
     * "y"].
     */
    private static List<String> keys(Object value) {
        List<String> keys = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                keys.addAll(keys(array.opt(i)));
            }
        } else if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            if (o.optJSONArray("data") != null) {
                keys.addAll(keys(o.optJSONArray("data")));
            } else {
                keys.add(!o.optString("_id").equals("") ? o.optString("_id") : FieldValueResolver.displayText(o));
            }
        } else if (!FieldValueResolver.isBlank(value)) {
            keys.add(value.toString().trim());
        }
        return keys;
    }

    private static boolean anyEquals(Object actual, Object expected) {
        List<String> actualKeys = keys(actual);
        List<String> expectedKeys = keys(expected);
        // An expected value with no keys matches only an actual value with no keys.
        if (expectedKeys.isEmpty()) return actualKeys.isEmpty();
        for (String a : actualKeys) {
            for (String e : expectedKeys) {
                // True as soon as any pair of keys is equal, ignoring case.
                if (a.equalsIgnoreCase(e)) return true;
            }
        }
        return false;
    }

    private static boolean containsText(Object actual, Object expected) {
        // Looks for each expected key inside the lowercased display text. For example, "New York"
        // contains "york". An expected value with no keys never matches.
        String text = FieldValueResolver.displayText(actual).toLowerCase();
        for (String e : keys(expected)) {
            if (text.contains(e.toLowerCase())) return true;
        }
        return false;
    }

    private static boolean isNumberOrder(int result) {
        return result != Integer.MIN_VALUE;
    }

    /**
     * Numeric comparison; Integer.MIN_VALUE when either side is not a number.
     */
    private static int compare(Object actual, Object expected) {
        try {
            // For example, "10" against "9.5" gives 1; any text that does not parse makes this
            // return the sentinel.
            double a = Double.parseDouble(FieldValueResolver.displayText(actual).trim());
            double e = Double.parseDouble(FieldValueResolver.displayText(expected).trim());
            return Double.compare(a, e);
        } catch (Exception ex) {
            return Integer.MIN_VALUE;
        }
    }
}
