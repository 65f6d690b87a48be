/*
 * Static helpers with no state of their own. Account state lives in PrefsHelper:
 * "currentAccountId" points at one account, and each account has a "userDetails_" JSON entry that
 * getAccountDetails reads and that markAccountActive and createAccount write back. Most writers go
 * through put, and most parsers go through parseObject or parseArray. Many public methods only
 * forward to one of these, so a change to the base method changes every alias. Formula text comes
 * from formulaExpression, fed with sources that buildFormulaExpression or resolveFormula put in
 * priority order.
 */
package mobi.calrono.app.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.util.DeviceInfoHelper;
import mobi.calrono.appsv2.FormDataBuilder;

/**
 * JSON helpers used across the app, plus the small account, device and format lookups that the
 * screens share. Parsing helpers return null for text that is not JSON, except the prepare*
 * ones, which return an empty value.
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * Every put-style alias below ends here. A null object or key makes it do nothing, and a null
     * value removes the key, as org.json does. A JSONException, such as for a NaN or infinite
     * double, is logged under TAG and the key is left unset, so callers never see a failure.
     */
    public static void put(JSONObject json, String key, Object value) {
        if (json == null || key == null) return;
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + key, e);
        }
    }

    /**
     * This and the next seven methods only forward to put, with the same null and error handling.
     */
    public static void putValue(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    public static void putJson(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    public static void putSafe(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    public static void putSafely(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    public static void safePut(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    public static void putString(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    public static void setField(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    public static void addEntry(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    /**
     * Builds an object from key, value pairs.
     */
    public static JSONObject jsonOf(String... keysAndValues) {
        // The cast hands the String array over as the varargs array itself rather than as one
        // element, so the pairs line up.
        return buildJson((Object[]) keysAndValues);
    }

    public static JSONObject buildJson(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        // i + 1 < length stops before a key with no value: ("a", "1", "b") gives {"a":"1"}. Keys
        // pass through String.valueOf, so a null key becomes "null", and a repeated key keeps its
        // last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(json, String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return json;
    }

    /**
     * A null value2 leaves key2 out, because put removes a key given null.
     */
    public static JSONObject createJson(String key1, String value1, String key2, JSONArray value2) {
        return buildJson(key1, value1, key2, value2);
    }

    /**
     * Null gives null without trying. Text that is not a single JSON object, an array included,
     * also gives null.
     */
    public static JSONObject parseObject(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * This and the next five methods forward to parseObject unchanged. Each call parses anew, so
     * each returns a fresh object.
     */
    public static JSONObject parse(String text) {
        return parseObject(text);
    }

    public static JSONObject parseJson(String text) {
        return parseObject(text);
    }

    public static JSONObject parseJsonObject(String text) {
        return parseObject(text);
    }

    public static JSONObject toJsonObject(String text) {
        return parseObject(text);
    }

    public static JSONObject toJSONObject(String text) {
        return parseObject(text);
    }

    public static JSONObject copyJson(String text) {
        return parseObject(text);
    }

    /**
     * Same parse, but null or unparsable text gives a new empty object, so callers can read it
     * with opt getters and no null check.
     */
    public static JSONObject prepareJsonObject(String text) {
        JSONObject json = parseObject(text);
        return json == null ? new JSONObject() : json;
    }

    /**
     * Null, or text that is not a JSON array (an object included), gives null.
     */
    public static JSONArray parseArray(String text) {
        if (text == null) return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * This and the next four methods forward to parseArray unchanged.
     */
    public static JSONArray parseJsonArray(String text) {
        return parseArray(text);
    }

    public static JSONArray toJsonArray(String text) {
        return parseArray(text);
    }

    public static JSONArray toJSONArray(String text) {
        return parseArray(text);
    }

    public static JSONArray parseValue(String text) {
        return parseArray(text);
    }

    public static JSONArray parseFilters(String text) {
        return parseArray(text);
    }

    public static JSONArray prepareJsonArray(String text) {
        JSONArray array = parseArray(text);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Drops keys whose value is JSON null, so optString gives "" for them.
     */
    public static void normalize(JSONObject json) {
        if (json == null) return;
        // Keys are collected first and removed after the walk, so the key iterator is never used
        // while the object changes. {"a":null,"b":1} becomes {"b":1}.
        List<String> nullKeys = new ArrayList<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (json.isNull(key)) nullKeys.add(key);
        }
        for (String key : nullKeys) json.remove(key);
    }

    public static ArrayList<JSONObject> toList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects are skipped, so the list can be shorter than the array,
            // and list positions need not match array indexes.
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(item);
        }
        return list;
    }

    public static ArrayList<String> toStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // Every index gives one entry: numbers and booleans come out as their text, and a
            // missing index gives "".
            list.add(array.optString(i));
        }
        return list;
    }

    public static ArrayList<String> collectIds(JSONArray array, String key) {
        ArrayList<String> ids = new ArrayList<>();
        if (array == null) return ids;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Each object entry adds one id, or "" when it has no such key. Non-object entries add
            // nothing.
            if (item != null) ids.add(item.optString(key));
        }
        return ids;
    }

    /**
     * Returns a new array without the given positions. The input array is left as it is.
     */
    public static JSONArray removeIndices(List<Integer> indices, JSONArray array) {
        JSONArray result = new JSONArray();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            // contains boxes i and compares by value, so positions outside the array never match.
            // A null list keeps everything: [a,b,c] without [1] gives [a,c].
            if (indices == null || !indices.contains(i)) result.put(array.opt(i));
        }
        return result;
    }

    /**
     * This and removeIndexes forward to removeIndices, so they also leave the input alone.
     */
    public static JSONArray removeItems(List<Integer> indices, JSONArray array) {
        return removeIndices(indices, array);
    }

    public static JSONArray removeIndexes(List<Integer> indices, JSONArray array) {
        return removeIndices(indices, array);
    }

    public static void replaceJsonObject(JSONArray array, JSONObject item, int index) {
        if (array == null) return;
        try {
            // org.json pads the array with nulls when index is past its end, so a large index
            // grows the array.
            array.put(index, item);
        } catch (JSONException e) {
            Log.e(TAG, "replace " + index, e);
        }
    }

    /**
     * Changes the given array in place and returns that same instance. A null array stays null.
     */
    public static JSONArray replaceAt(JSONArray array, JSONObject item, int index) {
        replaceJsonObject(array, item, index);
        return array;
    }

    /**
     * The item goes first and the old entries are copied after it into a new array, leaving the
     * input unchanged. A null array gives a one-item array.
     */
    public static JSONArray prependToArray(JSONArray array, JSONObject item) {
        JSONArray result = new JSONArray();
        result.put(item);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) result.put(array.opt(i));
        }
        return result;
    }

    public static JSONArray appendItem(JSONArray array, JSONObject item) {
        // Unlike prependToArray, this changes and returns the caller's array; only a null array
        // leads to a new one.
        JSONArray result = array == null ? new JSONArray() : array;
        result.put(item);
        return result;
    }

    /**
     * This and mergeArray forward to appendItem, so they also change the given array.
     */
    public static JSONArray append(JSONArray array, JSONObject item) {
        return appendItem(array, item);
    }

    public static JSONArray mergeArray(JSONArray array, JSONObject item) {
        return appendItem(array, item);
    }

    /**
     * Replaces the entry with the same "_id", or appends the item when there is none.
     */
    public static JSONArray upsertItem(JSONArray array, JSONObject item) {
        // The given array is changed in place and returned. [{_id:"a"},{_id:"b"}] with
        // {_id:"b",x:1} replaces index 1, while {_id:"c"} is appended at index 2.
        JSONArray result = array == null ? new JSONArray() : array;
        for (int i = 0; i < result.length(); i++) {
            JSONObject current = result.optJSONObject(i);
            // Ids are compared as text through optString, so 5 and "5" match, and an item with no
            // "_id" matches the first entry that has none either. Only the first match is
            // replaced.
            if (current != null && current.optString("_id").equals(item.optString("_id"))) {
                replaceJsonObject(result, item, i);
                return result;
            }
        }
        result.put(item);
        return result;
    }

    /**
     * Keeps only "_id" and "version" of each profile, the part the server compares.
     */
    public static JSONArray compactProfiles(JSONArray profiles) {
        JSONArray result = new JSONArray();
        if (profiles == null) return result;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            JSONObject compact = new JSONObject();
            put(compact, "_id", profile.optString("_id"));
            // Missing fields become "" and 0. A version stored as text such as "3" is coerced to
            // 3, and non-object entries are dropped.
            put(compact, "version", profile.optInt("version"));
            result.put(compact);
        }
        return result;
    }

    public static Date parseDate(String text, String pattern) {
        if (text == null) return null;
        try {
            // Locale.US keeps month and day names in English whatever the device language is. Each
            // call builds its own SimpleDateFormat, so no instance is shared between threads. Any
            // failure, a bad pattern included, gives null. DateFormat.parse reads only from the
            // start, so text with extra characters after a valid date still parses.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatDate(Date date, String pattern) {
        // A null date gives "", and both overloads below pass that through. A malformed pattern is
        // not caught and throws.
        if (date == null) return "";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String formatDate(Calendar calendar, String pattern) {
        return calendar == null ? "" : formatDate(calendar.getTime(), pattern);
    }

    /**
     * Re-formats date text from one pattern to another. Text that does not parse gives "".
     */
    public static String formatDate(String text, String fromPattern, String toPattern) {
        // Unparsable text becomes null in parseDate and then "" here. Both patterns use Locale.US.
        return formatDate(parseDate(text, fromPattern), toPattern);
    }

    /**
     * Forwards to the three-argument formatDate.
     */
    public static String convertDate(String text, String fromPattern, String toPattern) {
        return formatDate(text, fromPattern, toPattern);
    }

    public static String getCurrentDate(String pattern) {
        // Formatted in the device's default time zone. formatCurrentDate forwards here.
        return formatDate(new Date(), pattern);
    }

    public static String formatCurrentDate(String pattern) {
        return getCurrentDate(pattern);
    }

    public static int dpToPx(int dp, Context context) {
        // density converts dp to pixels: at 1.5, 10 dp gives Math.round(15.0) = 15. Rounding,
        // rather than truncating, keeps 1 dp at density 0.75 from becoming 0.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Forwards to dpToPx.
     */
    public static int toPixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Read from the default display's metrics on each call; getScreenHeight does the same for
        // height.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Appends the text in bold.
     */
    public static void appendHighlighted(SpannableStringBuilder builder, String text) {
        if (text == null) return;
        // start is taken before the append, so the span covers exactly the new text.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from turning bold.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Puts the unit's "symbol" before or after the value, as its "position" says.
     */
    public static String applyUnit(String value, JSONObject unit) {
        if (unit == null || value == null) return value;
        // "symbol" falls back to the unit's "value" when absent. {"symbol":"kg"} with "12" gives
        // "12 kg"; with "position":"prefix" it gives "kg 12". Any other position, or none, puts
        // the symbol after the value.
        String symbol = unit.optString("symbol", unit.optString("value"));
        if (unit.optString("position").equals("prefix")) return symbol + " " + value;
        return value + " " + symbol;
    }

    /**
     * Forwards to applyUnit.
     */
    public static String formatWithUnit(String value, JSONObject unit) {
        return applyUnit(value, unit);
    }

    public static String formatAmount(Context context, double amount) {
        // The pattern groups thousands and keeps exactly two decimals, so 1234.5 gives "1,234.50"
        // and 0 gives "0.00". Separators come from the default locale, and halves round to even as
        // DecimalFormat does by default.
        return new DecimalFormat("#,##0.00").format(amount);
    }

    public static String toFieldKey(String id) {
        // Each character other than an ASCII letter, digit or underscore becomes one "_", so
        // "a-b.c" gives "a_b_c" and the length is kept. Different ids such as "a-b" and "a.b" give
        // the same key. formulaExpression looks values up under this key.
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * The last path segment without its extension.
     */
    public static String getBaseName(String path) {
        if (path == null) return "";
        // Text after the last "/" is kept, or the whole string when there is none.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        // "docs/report.v2.pdf?x=1" becomes "report.v2.pdf" after the query is cut, then
        // "report.v2". A name starting with its only dot, such as ".profile", has dot 0 and stays
        // whole.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * This and the next two methods forward to getBaseName, so they too drop any query and
     * extension.
     */
    public static String getFileName(String url) {
        return getBaseName(url);
    }

    public static String getFileNameFromUrl(String url) {
        return getBaseName(url);
    }

    public static String getFileKey(String url) {
        return getBaseName(url);
    }

    /**
     * All field definitions of the app, keyed by field id: the "fields" of every page in one object.
     */
    public static JSONObject getFieldMap(JSONObject appConfig, Context context) {
        JSONObject map = new JSONObject();
        JSONArray pages = appConfig == null ? null : appConfig.optJSONArray("pages");
        if (pages == null) return map;
        for (int i = 0; i < pages.length(); i++) {
            JSONArray fields = pages.optJSONObject(i) == null ? null : pages.optJSONObject(i).optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) {
                JSONObject field = fields.optJSONObject(j);
                // A field id repeated on a later page replaces the earlier definition. A field
                // without "_id" lands under "". The stored values are the config's own objects, so
                // changing one changes the config.
                if (field != null) put(map, field.optString("_id"), field);
            }
        }
        return map;
    }

    /**
     * Forwards to getFieldMap.
     */
    public static JSONObject getAllFields(JSONObject appConfig, Context context) {
        return getFieldMap(appConfig, context);
    }

    /**
     * Resolves the stage definition: each stage's "_id" and "access", keyed by "_id".
     */
    public static JSONObject resolve(JSONObject json, Context context) {
        JSONObject resolved = new JSONObject();
        JSONArray stages = json.optJSONArray("stages");
        // Without a "stages" array the input object itself comes back, not a keyed map, so callers
        // can get either shape.
        if (stages == null) return json;
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.optJSONObject(i);
            // Each stage object is stored whole under its "_id", and a later duplicate replaces an
            // earlier one.
            if (stage != null) put(resolved, stage.optString("_id"), stage);
        }
        return resolved;
    }

    /**
     * Marks the field as opened, so the screen reopening it knows it was visited.
     */
    public static void onFieldOpened(JSONObject field, Context context) {
        // Changes the given field in place; put ignores a null field.
        put(field, "opened", true);
    }

    /**
     * This and prepareFieldOpen forward to onFieldOpened.
     */
    public static void handleFieldClick(JSONObject field, Context context) {
        onFieldOpened(field, context);
    }

    public static void prepareFieldOpen(JSONObject field, Context context) {
        onFieldOpened(field, context);
    }

    /**
     * Marks a file attachment local when its file is present on this device.
     */
    public static void prepareFileItem(JSONObject item, Context context) {
        String name = getBaseName(item.optString("filepath"));
        // The base name of "filepath" plus "extension" is looked up in the app's files directory:
        // "up/abc.jpg" with extension "jpg" checks abc.jpg there. The answer goes back into the
        // item as "local".
        java.io.File file = new java.io.File(context.getFilesDir(), name + "." + item.optString("extension"));
        put(item, "local", file.exists());
    }

    public static void onDisabledFieldClicked(JSONObject field, Context context) {
        String message = field.optString("disabled_message");
        // An absent or empty "disabled_message" falls back to "lbl". Toast needs a thread with a
        // Looper, such as the main thread.
        Toast.makeText(context, message.equals("") ? field.optString("lbl") : message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Joins the formula into arithmetic text: "field" items become the field's current value
     * (0 when empty), every other item adds its "value". A field's value is looked up in the
     * pages of the page stack, the page being edited first, then in the report.
     */
    public static String buildFormulaExpression(JSONObject report, JSONArray formula, List<Object> pageStack, FormDataBuilder formState) {
        List<JSONObject> sources = new ArrayList<>();
        // The stack is walked from its end, so the last pushed page is searched first and the
        // report last. Entries that are not JSONObjects are skipped. A stack [list, detail] with
        // report R gives the order detail, list, R.
        for (int i = pageStack == null ? -1 : pageStack.size() - 1; i >= 0; i--) {
            if (pageStack.get(i) instanceof JSONObject) sources.add((JSONObject) pageStack.get(i));
        }
        if (report != null) sources.add(report);
        return formulaExpression(formula, sources, formState);
    }

    /**
     * The formula over the monitor values, then the record's nodes, the last added (the pages
     * being edited) first.
     */
    public static String resolveFormula(JSONObject monitorNodes, JSONArray formula, JSONObject monitorValues, FormDataBuilder formState) {
        List<JSONObject> sources = new ArrayList<>();
        if (monitorValues != null) sources.add(monitorValues);
        JSONObject nodes = monitorNodes == null ? null : monitorNodes.optJSONObject("nodes");
        JSONArray names = nodes == null ? null : nodes.names();
        // monitorValues comes first, then the "nodes" children in reverse of names() order, so
        // among nodes the one named last wins. Android's org.json keeps keys in insertion order.
        for (int i = names == null ? -1 : names.length() - 1; i >= 0; i--) {
            if (nodes.optJSONObject(names.optString(i)) != null) sources.add(nodes.optJSONObject(names.optString(i)));
        }
        return formulaExpression(formula, sources, formState);
    }

    private static String formulaExpression(JSONArray formula, List<JSONObject> sources, FormDataBuilder formState) {
        StringBuilder expression = new StringBuilder();
        // A null formula gives "" rather than "0".
        if (formula == null) return "";
        for (int i = 0; i < formula.length(); i++) {
            JSONObject item = formula.optJSONObject(i);
            if (item == null) continue;
            if (item.optString("type").equals("field")) {
                // Sources and computedValues must use the same toFieldKey form of the id.
                String key = toFieldKey(item.optJSONObject("field").optString("_id"));
                String value = formState != null && formState.computedValues.containsKey(key)
                        ? formState.computedValues.get(key) : null;
                // A computed value beats every source. The search stops at the first source that
                // has the key, even when it holds "", which then gives 0 rather than trying later
                // sources.
                for (int j = 0; value == null && j < sources.size(); j++) {
                    if (sources.get(j).has(key)) value = sources.get(j).optString(key);
                }
                // Blank or missing values become "0" so the arithmetic stays well formed; other
                // values go in untrimmed and unchecked. [field a, {"value":"+"}, field b] with a
                // computed as "4" and b found nowhere gives "4+0".
                expression.append(value == null || value.trim().equals("") ? "0" : value);
            } else {
                expression.append(item.optString("value"));
            }
        }
        return expression.toString();
    }

    /**
     * The current page values with the listed items under "items", and "travelReimbursement"
     * taken out into its own key when asked.
     */
    public static JSONObject buildExpenseData(JSONObject appConfig, JSONObject page, List<?> items, boolean withTravel) {
        // The page is copied by serialising and re-parsing, so changes to the result leave the
        // caller's page untouched.
        JSONObject data = page == null ? new JSONObject() : prepareJsonObject(page.toString());
        JSONArray itemArray = new JSONArray();
        if (items != null) {
            for (Object item : items) itemArray.put(item);
        }
        put(data, "items", itemArray);
        // A page's own "items" or "appId" is overwritten, and appId is "" without a config.
        put(data, "appId", appConfig == null ? "" : appConfig.optString("_id"));
        // remove returns the old value or null, and put with null adds no key, so without travel
        // data the wrapper has only "data". Without withTravel the data object is returned
        // directly and keeps any travelReimbursement.
        Object travel = withTravel ? data.remove("travelReimbursement") : null;
        if (withTravel) {
            JSONObject result = new JSONObject();
            put(result, "data", data);
            put(result, "travelReimbursement", travel);
            return result;
        }
        return data;
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAccountPreferences(Context context, String accountId) {
        // One preferences file per account; a null id gives the file "calrono_null".
        return getSharedPreferences(context, "calrono_" + accountId);
    }

    public static JSONObject getAccountDetails(Context context, String accountId) {
        // The same "userDetails_" entry that GcmRegistry scans. A missing entry gives a new empty
        // object, and changes to it stay unsaved unless written back, as markAccountActive and
        // createAccount do.
        JSONObject details = PrefsHelper.getJsonObject(context, "userDetails_" + accountId);
        return details == null ? new JSONObject() : details;
    }

    /** The token of the given account, else of the current account; "" when none is signed in. */
    public static String getToken(Context context, String accountId) {
        // Only a null id falls back to the current account; an id of "" is looked up as it is.
        String account = accountId != null ? accountId : PrefsHelper.getString(context, "currentAccountId");
        return account == null ? "" : getAccountDetails(context, account).optString("token");
    }

    /**
     * This and prepareCurrentAccountDetails forward to getAccountDetails.
     */
    public static JSONObject loadAccountInfo(Context context, String accountId) {
        return getAccountDetails(context, accountId);
    }

    public static JSONObject prepareCurrentAccountDetails(Context context, String accountId) {
        return getAccountDetails(context, accountId);
    }

    public static JSONObject createAccountDetails(String accountId, String userId) {
        // Only builds the object; nothing is stored, and a null value leaves its key out.
        return buildJson("accountId", accountId, "userId", userId);
    }

    public static String getUserId(Context context, String accountId) {
        return getAccountDetails(context, accountId).optString("userId");
    }

    public static String loadUserName(Context context, String accountId) {
        JSONObject details = getAccountDetails(context, accountId);
        String name = details.optString("name");
        // An empty "name" falls back to "firstName".
        return name.equals("") ? details.optString("firstName") : name;
    }

    public static boolean isLoggedIn(Context context) {
        String accountId = PrefsHelper.getString(context, "currentAccountId");
        // logout stores "" rather than removing the key, so both null and "" count as signed out.
        return accountId != null && !accountId.equals("");
    }

    public static void setCurrentAccount(Context context, String accountId) {
        PrefsHelper.putString(context, "currentAccountId", accountId);
    }

    public static void saveAccountId(Context context, String accountId) {
        // Forwards to setCurrentAccount unchanged, so null or "" is stored too, unlike
        // handleAccount.
        setCurrentAccount(context, accountId);
    }

    public static void handleAccount(Context context, String accountId) {
        // Only a non-empty id switches the current account; null or "" leaves it unchanged.
        if (accountId != null && !accountId.equals("")) setCurrentAccount(context, accountId);
    }

    public static void handleNotificationData(Context context, String notificationData, String accountId) {
        handleAccount(context, accountId);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject data = parseObject(notificationData);
        // cancel removes a notification only when this id matches the one it was posted with. Data
        // that is not a JSON object, or that has no "notification_id", cancels nothing.
        if (manager != null && data != null && data.has("notification_id")) {
            manager.cancel(data.optInt("notification_id"));
        }
    }

    public static void logout(Context context) {
        if (context == null) return;
        // Only the current-account pointer is cleared. The "userDetails_" entry stays, so
        // GcmRegistry still puts that account into sync requests.
        PrefsHelper.putString(context, "currentAccountId", "");
    }

    public static boolean isTripMeterEnabled(String accountId, Context context) {
        // A missing flag reads false; the string "true" also counts as true. isAttendanceEnabled
        // reads its flag the same way.
        return getAccountDetails(context, accountId).optBoolean("trip_meter_enabled");
    }

    public static boolean isAttendanceEnabled(String accountId, Context context) {
        return getAccountDetails(context, accountId).optBoolean("attendance_enabled");
    }

    public static void markAccountActive(String accountId, Context context) {
        JSONObject details = getAccountDetails(context, accountId);
        // The whole details object is rewritten with "active" set. For an unknown id this creates
        // an entry holding only "active", which GcmRegistry then lists as an account.
        put(details, "active", true);
        PrefsHelper.putJson(context, "userDetails_" + accountId, details);
    }

    public static void startFullSync(Context context) {
        // Nothing runs here; it only stores "1" under "full_sync_pending".
        PrefsHelper.putString(context, "full_sync_pending", "1");
    }

    public static JSONArray getAccounts(JSONObject emailProvider) {
        // A null provider or one without "accounts" gives a new empty array.
        JSONArray accounts = emailProvider == null ? null : emailProvider.optJSONArray("accounts");
        return accounts == null ? new JSONArray() : accounts;
    }

    public static JSONArray getAuthenticatedEmailAccounts(Context context, String accountId) {
        JSONArray accounts = getAccountDetails(context, accountId).optJSONArray("email_accounts");
        JSONArray result = new JSONArray();
        if (accounts == null) return result;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            // Only object entries whose "authenticated" is true count, in stored order, which
            // getLinkedMail relies on to pick the first match.
            if (account != null && account.optBoolean("authenticated")) result.put(account);
        }
        return result;
    }

    public static JSONArray getAuthenticatedEmailIds(JSONObject account) {
        JSONArray ids = new JSONArray();
        // One address at most; a null account gives an empty array.
        if (account != null) ids.put(account.optString("email"));
        return ids;
    }

    /**
     * The first authenticated address of the account that takes part in the thread, or null.
     */
    public static String getLinkedMail(Context context, String accountId, List<String> threadEmails) {
        JSONArray accounts = getAuthenticatedEmailAccounts(context, accountId);
        for (int i = 0; i < accounts.length(); i++) {
            String email = accounts.optJSONObject(i).optString("email");
            // contains compares exactly, so case and spaces must match; normalizeAddresses can
            // bring both sides to one form.
            if (threadEmails != null && threadEmails.contains(email)) return email;
        }
        return null;
    }

    public static boolean canSendEmail(Context context, String accountId) {
        // True when the account has at least one authenticated mailbox.
        return getAuthenticatedEmailAccounts(context, accountId).length() > 0;
    }

    public static boolean isEmailEnabled(Context context, JSONObject profile) {
        // The profile is checked only for null; the answer comes from the current account.
        return profile != null && canSendEmail(context, PrefsHelper.getString(context, "currentAccountId"));
    }

    /**
     * The connected mailbox, kept in the current account's details under "email_accounts", where
     * getAuthenticatedEmailAccounts reads it; the composer reads its "accounts".
     */
    public static JSONObject createAccount(Context context, String sessionId, String email, String provider) {
        JSONObject emailProvider = new JSONObject();
        put(emailProvider, "provider", provider);
        put(emailProvider, "accounts", new JSONArray().put(email));
        put(emailProvider, "email", email);
        put(emailProvider, "authenticated", true);
        // The same address goes into "accounts", "email" and "user_authenticated_mail_ids", and
        // "authenticated" is true, so getAuthenticatedEmailAccounts includes it.
        put(emailProvider, "user_authenticated_mail_ids", new JSONArray().put(email));
        // With no current account the id is null, and the entry read and written is
        // "userDetails_null".
        String accountId = PrefsHelper.getString(context, "currentAccountId");
        JSONObject details = getAccountDetails(context, accountId);
        JSONArray accounts = details.optJSONArray("email_accounts") == null ? new JSONArray() : details.optJSONArray("email_accounts");
        // Appended without checking for the same address, so connecting one mailbox twice lists it
        // twice.
        accounts.put(emailProvider);
        put(details, "email_accounts", accounts);
        PrefsHelper.putJson(context, "userDetails_" + accountId, details);
        return emailProvider;
    }

    /**
     * Splits comma or semicolon separated addresses.
     */
    public static JSONArray splitAddresses(String text) {
        JSONArray result = new JSONArray();
        if (text == null) return result;
        // Text that starts with "[" after trimming is parsed as a JSON array instead, and gives
        // null when it does not parse.
        if (text.trim().startsWith("[")) return parseArray(text);
        // Splits at each comma or semicolon, then trims and drops empty pieces: "a, b;;c" gives
        // ["a","b","c"].
        for (String part : text.split("[,;]")) {
            if (!part.trim().equals("")) result.put(part.trim());
        }
        return result;
    }

    /**
     * Lower-cased, trimmed addresses, each listed once.
     */
    public static JSONArray normalizeAddresses(JSONArray addresses) {
        List<String> seen = new ArrayList<>();
        JSONArray result = new JSONArray();
        if (addresses == null) return result;
        for (int i = 0; i < addresses.length(); i++) {
            // Locale.US lower-casing avoids locale-specific rules such as the Turkish dotless i.
            // ["Ann ", "ann", ""] gives ["ann"]; order follows first appearance.
            String address = addresses.optString(i).trim().toLowerCase(Locale.US);
            if (!address.equals("") && !seen.contains(address)) {
                seen.add(address);
                result.put(address);
            }
        }
        return result;
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure gives 0, which callers can't tell apart from a real version 0.
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static JSONObject getDeviceInfo(Context context) {
        return DeviceInfoHelper.getDeviceInfo(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Only class names are compared. From Android 8, getRunningServices lists only the
        // caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isGpsAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on, so it can be true while isGpsAvailable
        // is false.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Opens the location settings when GPS is off.
     */
    public static void ensureGpsEnabled(Activity activity) {
        if (!isGpsAvailable(activity)) {
            // Only opens the settings screen; it neither waits nor reports whether GPS was turned
            // on, so callers must check again on return.
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public static boolean isNetworkTimeEnabled(Activity activity) {
        // AUTO_TIME is 1 when the device takes its time from the network; an absent setting reads
        // 0, that is false.
        return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static void showPlayServicesError(Activity activity) {
        Toast.makeText(activity, "Google Play services are not available", Toast.LENGTH_LONG).show();
    }

    /**
     * The first address the geocoder finds, as "address", "locality", "lat" and "lng". Null when
     * there is none or the lookup fails.
     */
    public static JSONObject reverseGeocode(Geocoder geocoder, double latitude, double longitude) {
        try {
            // getFromLocation blocks on a lookup, so this belongs off the main thread.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) return null;
            Address address = addresses.get(0);
            StringBuilder line = new StringBuilder();
            // Lines are joined with ", ". When getMaxAddressLineIndex is -1 the loop adds nothing
            // and "address" is "".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) line.append(", ");
                line.append(address.getAddressLine(i));
            }
            // lat and lng echo the inputs, not the geocoder's match, and a null locality leaves
            // its key out.
            return buildJson("address", line.toString(), "locality", address.getLocality(),
                    "lat", latitude, "lng", longitude);
        } catch (Exception e) {
            // Any exception, such as an IOException when no geocoder service is reachable, gives
            // null.
            return null;
        }
    }

    /**
     * This and getAddressFromLatLng forward to reverseGeocode.
     */
    public static JSONObject getAddress(Geocoder geocoder, double latitude, double longitude) {
        return reverseGeocode(geocoder, latitude, longitude);
    }

    public static JSONObject getAddressFromLatLng(Geocoder geocoder, double latitude, double longitude) {
        return reverseGeocode(geocoder, latitude, longitude);
    }

    public static AlertDialog buildDialog(Context context, int message, int positive, int negative,
                                          DialogInterface.OnClickListener onPositive,
                                          DialogInterface.OnClickListener onNegative, boolean cancelable) {
        // Only creates the dialog; buildConfirmDialog also shows it. Message and labels are string
        // resource ids.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .setCancelable(cancelable)
                .create();
    }

    public static AlertDialog buildConfirmDialog(Context context, int message, int positive, int negative,
                                                 DialogInterface.OnClickListener onPositive,
                                                 DialogInterface.OnClickListener onNegative, boolean cancelable) {
        AlertDialog dialog = buildDialog(context, message, positive, negative, onPositive, onNegative, cancelable);
        dialog.show();
        return dialog;
    }

    public static AlertDialog createConfirmDialog(Context context, int message, int positive, int negative,
                                                  DialogInterface.OnClickListener onPositive,
                                                  DialogInterface.OnClickListener onNegative, boolean cancelable) {
        // Forwards to buildConfirmDialog, so the dialog is shown at once.
        return buildConfirmDialog(context, message, positive, negative, onPositive, onNegative, cancelable);
    }

    public static NotificationCompat.Builder createNotification(Context context, String title, String text, Intent intent, int icon) {
        String channelId = "calrono";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves it in place along with the user's
            // settings for it.
            manager.createNotificationChannel(new NotificationChannel(channelId, "Calrono", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The request code is the hash of the intent's URI form, so equal intents share one
        // PendingIntent, whose extras FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE keeps other
        // apps from filling it in.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.toUri(0).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    /**
     * Shows the ongoing-trip notification, which reopens the calling screen.
     */
    public static void showTripNotification(Activity activity, String accountId, String userId) {
        // The intent targets the activity's own class, so tapping reopens that screen with
        // accountId and userId.
        Intent intent = new Intent(activity, activity.getClass());
        intent.putExtra("accountId", accountId);
        intent.putExtra("userId", userId);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id is the account id's hash, so each account has one trip notification that a
            // repeat call replaces; a null account uses 0.
            manager.notify(accountId == null ? 0 : accountId.hashCode(),
                    createNotification(activity, "Trip meter", "Trip meter is on", intent, android.R.drawable.ic_menu_mylocation).build());
        }
    }
}
