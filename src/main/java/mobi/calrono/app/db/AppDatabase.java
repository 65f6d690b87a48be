/*
 * A single SQLiteOpenHelper holds the app's offline data for all accounts, and callers reach the
 * one instance through getInstance. Most reads go through readData, which selects a data column
 * and parses each row into a JSONObject, so every query passed to it must select a column named
 * data. Writes build ContentValues from the JSON and copy into real columns only the fields that
 * queries filter or sort on. Bulk replacements run in a transaction, so a failure leaves the old
 * rows in place. Counters and sync times are kept as text in the settings table, and leave
 * searches travel from buildSearchQuery to runQuery as JSON that holds the SQL and its arguments.
 */
package mobi.calrono.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.helpers.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own SQLite store: leaves, attendance actions, tracking points, offline reports,
 * dropdown sync state, cached feeds and profiles, settings and notifications. Rows keep the
 * server JSON in a data column, with the columns that queries need beside it.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "calrono_app.db";
    /**
     * SQLiteOpenHelper runs onCreate only when the database file is first created; for onUpgrade
     * to be called, a changed schema needs a higher version here.
     */
    private static final int DB_VERSION = 1;

    /**
     * Created on first use and guarded by the synchronized getInstance.
     */
    private static AppDatabase instance;

    /**
     * Application context, used to read assets and preferences.
     */
    private final Context context;

    private AppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that two threads asking at once cannot each create an instance.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, because the instance
            // lives as long as the process.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static AppDatabase getDatabase(Context context) {
        return getInstance(context);
    }

    /**
     * Accepts null and already closed cursors, so finally blocks can call it without checks.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the key, so saveSetting overwrites. Sequence counters and the leave sync time
        // are stored here as decimal text.
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, time TEXT, value TEXT)");
        db.execSQL("CREATE TABLE notifications (pk INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, time TEXT, is_read INTEGER NOT NULL DEFAULT 0)");
        // data keeps the full server JSON and the other columns are copies used for filtering.
        // type is the list a row belongs to, while leave_type holds the leave's own type.
        db.execSQL("CREATE TABLE leaves (row_id INTEGER PRIMARY KEY AUTOINCREMENT, leave_id TEXT, type TEXT, account_id TEXT, leave_type TEXT, status TEXT, from_date TEXT, to_date TEXT, from_session TEXT, to_session TEXT, search_text TEXT, data TEXT)");
        // Rows with tracking = 1 are kept apart from user actions, and every user-action query
        // filters on tracking = 0. synced marks rows that match the server's copy.
        db.execSQL("CREATE TABLE attendance_actions (row_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, temp_id TEXT, sequence INTEGER, action TEXT, action_time TEXT, synced INTEGER NOT NULL DEFAULT 0, tracking INTEGER NOT NULL DEFAULT 0, data TEXT)");
        db.execSQL("CREATE TABLE breakups (row_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, data TEXT)");
        db.execSQL("CREATE TABLE tracking_points (row_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, date TEXT, mode INTEGER, time TEXT, data TEXT)");
        // The composite keys here and in apps, dashboards, field_dropdowns and monitors make
        // CONFLICT_REPLACE act per account.
        db.execSQL("CREATE TABLE module_settings (module TEXT, account_id TEXT, data TEXT, PRIMARY KEY(module, account_id))");
        db.execSQL("CREATE TABLE apps (app_id TEXT, account_id TEXT, app_key TEXT, type TEXT, data TEXT, PRIMARY KEY(app_id, account_id))");
        db.execSQL("CREATE TABLE profiles (id TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE feed_cache (row_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, query TEXT, account_id TEXT, data TEXT)");
        db.execSQL("CREATE TABLE conversations (row_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        db.execSQL("CREATE TABLE dashboards (accountId TEXT, _id TEXT, name TEXT, version TEXT, data TEXT, PRIMARY KEY(accountId, _id))");
        // updated_at holds epoch milliseconds and is set on every write. When several rows share
        // an id, reads take the newest by this column.
        db.execSQL("CREATE TABLE reports (row_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, account_id TEXT, report_id TEXT, temporary_report_id TEXT, status TEXT, state TEXT, sync_state INTEGER NOT NULL DEFAULT 0, search_text TEXT, data TEXT, updated_at INTEGER)");
        db.execSQL("CREATE TABLE field_dropdowns (account_id TEXT, field_id TEXT, data TEXT, sync_status TEXT, pagination TEXT, PRIMARY KEY(account_id, field_id))");
        // field_id alone is the key, so the same field id saved under two apps keeps only the last
        // options.
        db.execSQL("CREATE TABLE dropdown_options (app_id TEXT, field_id TEXT PRIMARY KEY, options TEXT)");
        db.execSQL("CREATE TABLE monitors (app_id TEXT, account_id TEXT, data TEXT, PRIMARY KEY(app_id, account_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- shared helpers

    private JSONArray readData(String sql, String... args) {
        JSONArray result = new JSONArray();
        // getColumnIndexOrThrow below requires the SQL to select a column named data, or the read
        // throws.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // Rows whose data is null or not valid JSON are skipped, so the array can be
                // shorter than the row count.
                JSONObject json = parse(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                if (json != null) result.put(json);
            }
        } finally {
            // The cursor is closed even when a read throws.
            closeCursor(cursor);
        }
        return result;
    }

    private JSONObject readOne(String sql, String... args) {
        JSONArray rows = readData(sql, args);
        // Null when no row parsed. Without a LIMIT in the caller's SQL, every row is parsed and
        // all but the first are dropped.
        return rows.length() > 0 ? rows.optJSONObject(0) : null;
    }

    private static JSONObject parse(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Malformed text is treated as missing instead of failing the caller.
            return null;
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // JSONObject.put throws only for a null key or a non-finite number; the error is
            // logged and the key is left unset.
            e.printStackTrace();
        }
    }

    private static String str(Object value) {
        // A null value stays null instead of becoming the text "null".
        return value == null ? null : String.valueOf(value);
    }

    // ---- settings, ids and notifications

    public void saveSetting(String name, String time, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("time", time);
        values.put("value", value);
        // CONFLICT_REPLACE on the name key turns this into insert-or-overwrite.
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String getSetting(String name) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE name = ?", new String[]{name});
        try {
            // Null when the setting was never saved.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Synchronized so that read, increment and write form one step for threads using this
     * instance. The first call for a name returns 1, then 2, 3 and so on.
     */
    private synchronized long nextSequence(String name) {
        String current = getSetting(name);
        // Throws NumberFormatException if the stored value is not a number.
        long next = current == null ? 1 : Long.parseLong(current) + 1;
        saveSetting(name, String.valueOf(System.currentTimeMillis()), String.valueOf(next));
        return next;
    }

    public String generateTempId() {
        // The fifth call at time T gives temp_5_T; the sequence part keeps two ids apart even
        // within the same millisecond.
        return "temp_" + nextSequence("temp_id_sequence") + "_" + System.currentTimeMillis();
    }

    public String nextTempId() {
        return generateTempId();
    }

    public String nextId() {
        return generateTempId();
    }

    public String getRecordingName() {
        // Numbered from 1 by its own counter, separate from the temp id counter.
        return "recording_" + nextSequence("recording_sequence");
    }

    public void saveNotification(String title, String time) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("time", time);
        // is_read starts at 0 through the column default.
        getWritableDatabase().insert("notifications", null, values);
    }

    public void markNotificationRead(int pk) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        // pk is the primary key, so at most one row changes; an unknown pk changes nothing.
        getWritableDatabase().update("notifications", values, "pk = ?", new String[]{String.valueOf(pk)});
    }

    /**
     * Unread notifications; a title narrows the count to that title, null counts them all.
     */
    public int countNotifications(String title) {
        Cursor cursor = title == null
                ? getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notifications WHERE is_read = 0", null)
                : getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notifications WHERE is_read = 0 AND title = ?", new String[]{title});
        try {
            // COUNT always yields one row; the 0 only guards an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            closeCursor(cursor);
        }
    }

    // ---- leaves

    private ContentValues leaveValues(JSONObject leave, String type, String accountId) {
        ContentValues values = new ContentValues();
        // optString gives "" for a missing field, so missing values are stored as empty text
        // rather than NULL.
        values.put("leave_id", leave.optString("_id"));
        values.put("type", type);
        values.put("account_id", accountId);
        JSONObject leaveType = leave.optJSONObject("type");
        // The nested type object wins, then leave_type, then leave_name. For example,
        // {"type":{"type":"Sick"}} gives Sick and {"leave_name":"Casual"} gives Casual.
        values.put("leave_type", leaveType != null ? leaveType.optString("type") : leave.optString("leave_type", leave.optString("leave_name")));
        values.put("status", leave.optString("status"));
        values.put("from_date", leave.optString("from_date"));
        values.put("to_date", leave.optString("to_date"));
        values.put("from_session", leave.optString("from_session"));
        values.put("to_session", leave.optString("to_session"));
        JSONObject user = leave.optJSONObject("user");
        String userName = user != null ? user.optString("name") : leave.optString("name");
        // Lower-cased with the US locale to match the lower-cased LIKE pattern of
        // buildSearchQuery. For example, user Ann, reason Fever and type Sick give "ann fever
        // sick".
        values.put("search_text", (userName + " " + leave.optString("reason") + " " + values.getAsString("leave_type")).toLowerCase(Locale.US));
        values.put("data", leave.toString());
        return values;
    }

    /**
     * Replaces every stored leave of this type with the given list.
     */
    public void saveLeaves(JSONArray leaves, String type, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes by type only, across every account, before inserting the new list. Inside
            // the transaction, a failure keeps the old rows.
            db.delete("leaves", "type = ?", new String[]{type});
            if (leaves != null) {
                for (int i = 0; i < leaves.length(); i++) {
                    JSONObject leave = leaves.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (leave != null) db.insert("leaves", null, leaveValues(leave, type, accountId));
                }
            }
            // Without this mark, endTransaction rolls back both the delete and the inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveInbox(JSONArray leaves, String type, String accountId) {
        saveLeaves(leaves, type, accountId);
        // The same millisecond value is stored as both time and value, and shouldSkipLeaveSync
        // reads value.
        String now = String.valueOf(System.currentTimeMillis());
        saveSetting("leave_sync_time", now, now);
    }

    public void saveUserInboxData(JSONArray leaves, String type, String accountId) {
        saveLeaves(leaves, type, accountId);
    }

    public void saveAppliedLeaves(JSONArray leaves, String accountId) {
        saveLeaves(leaves, "AppliedLeaves", accountId);
    }

    /**
     * Leaves stored under a list type ("UserLeaveInbox", "ManagerLeaveInbox") or for an account.
     */
    public JSONArray getLeaves(String typeOrAccount) {
        // One string is matched against both columns, so a row matches if either its type or its
        // account id equals it.
        return readData("SELECT data FROM leaves WHERE type = ? OR account_id = ? ORDER BY row_id", typeOrAccount, typeOrAccount);
    }

    public JSONArray getLeavesByType(String type) {
        return readData("SELECT data FROM leaves WHERE type = ? ORDER BY row_id", type);
    }

    public JSONArray getCachedData(String type) {
        return getLeavesByType(type);
    }

    public JSONArray getOfflineUserInboxData(String type) {
        return getLeavesByType(type);
    }

    /**
     * Leaves of the list type that meet the filter screen's condition (LeaveFilterActivity's
     * "query", on type = the leave type's name and status); a null or empty query gives the whole
     * list.
     */
    public JSONArray queryLeaves(String type, String query) {
        // A null or empty query skips the condition and returns the whole list.
        if (query == null || query.isEmpty()) return getLeavesByType(type);
        // The inner select renames leave_type to type, so a condition written against type and
        // status applies to the leave type, while leaves.type picks the list. The query text is
        // placed into the SQL unchanged, so it must be a valid SQL expression over those columns.
        return readData("SELECT data FROM (SELECT row_id, data, leave_type AS type, status FROM leaves WHERE leaves.type = ?) WHERE ("
                + query + ") ORDER BY row_id", type);
    }

    public JSONArray getFilteredLeaves(String type, String query) {
        return queryLeaves(type, query);
    }

    public JSONArray getFilterUserInboxData(String type, String query) {
        return queryLeaves(type, query);
    }

    /**
     * The inbox query for the chosen leave types and statuses and the search text. The SQL keeps
     * "?" placeholders; the text returned is JSON holding "sql" and its "args", read by runQuery.
     */
    public String buildSearchQuery(JSONArray leaveFilters, JSONArray statusFilters, String text) {
        // The first argument is fixed to the manager inbox, so this search covers only that list.
        StringBuilder sql = new StringBuilder("SELECT data FROM leaves WHERE type = ?");
        JSONArray args = new JSONArray();
        args.put("ManagerLeaveInbox");
        appendInClause(sql, args, "leave_type", leaveFilters);
        appendInClause(sql, args, "status", statusFilters);
        if (text != null && !text.isEmpty()) {
            sql.append(" AND search_text LIKE ?");
            // The text is lower-cased to match search_text, so "Sick" becomes %sick%. A % or _
            // inside the text keeps its LIKE meaning.
            args.put("%" + text.toLowerCase(Locale.US) + "%");
        }
        sql.append(" ORDER BY row_id");
        JSONObject query = new JSONObject();
        put(query, "sql", sql.toString());
        put(query, "args", args);
        // Example: leave filter [Sick], statuses [pending, approved] and text "an" give sql ending
        // in "type = ? AND leave_type IN (?) AND status IN (?, ?) AND search_text LIKE ? ORDER BY
        // row_id", with args [ManagerLeaveInbox, Sick, pending, approved, %an%].
        return query.toString();
    }

    private static void appendInClause(StringBuilder sql, JSONArray args, String column, JSONArray filters) {
        // Null or empty filters add no clause, so that column is not filtered.
        if (filters == null || filters.length() == 0) return;
        sql.append(" AND ").append(column).append(" IN (");
        for (int i = 0; i < filters.length(); i++) {
            // One placeholder per filter, with each argument appended in the same order as its
            // placeholder.
            sql.append(i == 0 ? "?" : ", ?");
            args.put(filters.optString(i));
        }
        sql.append(")");
    }

    public JSONArray runQuery(String builtQuery) {
        JSONObject query = parse(builtQuery);
        // Text that is not JSON gives an empty result instead of an error.
        if (query == null) return new JSONArray();
        JSONArray args = query.optJSONArray("args");
        String[] values = new String[args == null ? 0 : args.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.optString(i);
        }
        return readData(query.optString("sql"), values);
    }

    public JSONArray searchLeaves(JSONArray leaveFilters, JSONArray statusFilters, String text) {
        return runQuery(buildSearchQuery(leaveFilters, statusFilters, text));
    }

    public Cursor getLeavesCursor() {
        // getLeaveDates reads these columns by position, so their order matters.
        return getReadableDatabase().rawQuery(
                "SELECT from_date, to_date, from_session, to_session FROM leaves WHERE type = ? AND status IN (?, ?)",
                new String[]{"AppliedLeaves", "pending", "approved"});
    }

    /**
     * Every day (dd-MM-yyyy) covered by a pending or approved applied leave.
     */
    public List<String> getLeaveDates() {
        List<String> dates = new ArrayList<>();
        // The same pattern parses and formats, so stored from and to dates must be dd-MM-yyyy.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        Cursor cursor = getLeavesCursor();
        try {
            while (cursor.moveToNext()) {
                try {
                    Date from = format.parse(cursor.getString(0));
                    Date to = format.parse(cursor.getString(1));
                    Calendar day = Calendar.getInstance();
                    day.setTime(from);
                    // Both ends are included, so a leave from the 1st to the 3rd of a month adds
                    // three days.
                    while (!day.getTime().after(to)) {
                        String text = format.format(day.getTime());
                        // Overlapping leaves add each day once, at the cost of a list scan per
                        // day.
                        if (!dates.contains(text)) dates.add(text);
                        day.add(Calendar.DATE, 1);
                    }
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return dates;
    }

    public JSONArray getAppliedLeaves() {
        return getLeavesByType("AppliedLeaves");
    }

    public JSONArray getLeaveBalance() {
        return getAppliedLeaves();
    }

    public JSONArray getLeaveBalances() {
        return getAppliedLeaves();
    }

    public JSONArray getUserLeaves() {
        return getAppliedLeaves();
    }

    /**
     * The leave types ({_id, type}) of the leaves stored under the list type the action names,
     * each once.
     */
    public JSONArray getLeaveTypes(String action) {
        // LinkedHashMap keeps first-seen order and ignores later leaves with the same type name.
        LinkedHashMap<String, JSONObject> types = new LinkedHashMap<>();
        JSONArray leaves = getLeavesByType(action);
        for (int i = 0; i < leaves.length(); i++) {
            // The element is never null here, because readData adds only parsed objects.
            JSONObject type = leaves.optJSONObject(i).optJSONObject("type");
            if (type != null && !types.containsKey(type.optString("type"))) types.put(type.optString("type"), type);
        }
        return new JSONArray(types.values());
    }

    /**
     * The account's own leave requests in the user inbox.
     */
    public JSONArray getLeaveRequests(String accountId) {
        return readData("SELECT data FROM leaves WHERE type = ? AND account_id = ? ORDER BY row_id", "UserLeaveInbox", accountId);
    }

    /**
     * The sync is skipped while the last synced inbox (see saveInbox) is less than a day old.
     */
    public boolean shouldSkipLeaveSync() {
        String last = getSetting("leave_sync_time");
        // Long.parseLong throws on a non-numeric value. A stored time in the future also counts as
        // recent, because the difference is negative.
        return last != null && System.currentTimeMillis() - Long.parseLong(last) < 24L * 60 * 60 * 1000;
    }

    // ---- attendance

    public int nextActionSequence(String accountId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MAX(sequence) FROM attendance_actions WHERE account_id = ?", new String[]{accountId});
        try {
            // MAX over no rows is NULL, which Android's cursor reads as 0, so an account's first
            // sequence is 1. With sequences 1 to 4 stored, it returns 5.
            return cursor.moveToFirst() ? cursor.getInt(0) + 1 : 1;
        } finally {
            closeCursor(cursor);
        }
    }

    private ContentValues actionValues(JSONObject action, String accountId, boolean synced, boolean tracking) {
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("temp_id", action.optString("temp_id"));
        // The action's own action_sequence wins. Java evaluates nextActionSequence as the default
        // argument on every call, so it costs a query even when unused.
        values.put("sequence", action.optInt("action_sequence", nextActionSequence(accountId)));
        values.put("action", action.optString("action"));
        values.put("action_time", action.optString("action_time"));
        values.put("synced", synced ? 1 : 0);
        values.put("tracking", tracking ? 1 : 0);
        values.put("data", action.toString());
        return values;
    }

    /**
     * The row id, or -1 when the insert failed.
     */
    public long insertAction(JSONObject action, String accountId, boolean synced) {
        return getWritableDatabase().insert("attendance_actions", null, actionValues(action, accountId, synced, false));
    }

    public long insertTrackingAction(JSONObject action, String tempId, String accountId) {
        ContentValues values = actionValues(action, accountId, false, true);
        // The given temp id replaces the one copied from the JSON, and deleteTrackingAction finds
        // the row by it.
        values.put("temp_id", tempId);
        return getWritableDatabase().insert("attendance_actions", null, values);
    }

    public void deleteTrackingAction(String tempId, String accountId) {
        // tracking = 1 stops this from removing a user action that shares the temp id.
        getWritableDatabase().delete("attendance_actions", "tracking = 1 AND temp_id = ? AND account_id = ?",
                new String[]{tempId, accountId});
    }

    public boolean hasActions(String accountId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM attendance_actions WHERE tracking = 0 AND account_id = ?", new String[]{accountId});
        try {
            // Counts user actions only, not tracking rows.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            closeCursor(cursor);
        }
    }

    public JSONArray getActions(String accountId) {
        // Ordered by sequence, with row_id breaking ties.
        return readData("SELECT data FROM attendance_actions WHERE tracking = 0 AND account_id = ? ORDER BY sequence, row_id", accountId);
    }

    public JSONArray getPendingActions(String accountId) {
        return readData("SELECT data FROM attendance_actions WHERE tracking = 0 AND synced = 0 AND account_id = ? ORDER BY sequence, row_id", accountId);
    }

    /**
     * The latest action of the account, or an empty object when there is none.
     */
    public JSONObject getPendingAction(String accountId) {
        // Synced and unsynced rows both qualify. The highest sequence wins and row_id breaks ties.
        JSONObject action = readOne("SELECT data FROM attendance_actions WHERE tracking = 0 AND account_id = ? ORDER BY sequence DESC, row_id DESC LIMIT 1", accountId);
        return action != null ? action : new JSONObject();
    }

    /**
     * The check-in stored for the account at that action time, or null.
     */
    public JSONObject getCheckin(String accountId, String actionTime) {
        // Tracking rows are not excluded here; among matches, the newest row id wins.
        return readOne("SELECT data FROM attendance_actions WHERE account_id = ? AND action = ? AND action_time = ? ORDER BY row_id DESC LIMIT 1",
                accountId, "checkin", actionTime);
    }

    /**
     * The server's copy replaces the account's synced actions and the local copies of the actions it
     * holds, all marked synced. An action stored after the request was sent stays pending.
     */
    public void saveSyncResult(JSONArray actions, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Removing the synced rows first drops any action the server no longer returns.
            db.delete("attendance_actions", "tracking = 0 AND synced = 1 AND account_id = ?", new String[]{accountId});
            if (actions != null) {
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.optJSONObject(i);
                    if (action == null) continue;
                    // Removes the local copy of this action, matched on action and action time,
                    // whether synced or pending, so the insert below does not duplicate it.
                    // Pending actions with no server match survive.
                    db.delete("attendance_actions", "tracking = 0 AND account_id = ? AND action = ? AND action_time = ?",
                            new String[]{accountId, action.optString("action"), action.optString("action_time")});
                    // The sequence comes from the server's action_sequence when present. Otherwise
                    // the next local number is used, which counts rows inserted earlier in this
                    // loop.
                    db.insert("attendance_actions", null, actionValues(action, accountId, true, false));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Tracking rows and points older than a week are removed.
     */
    public void cleanupTrackingData() {
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);
        // Text in yyyy-MM-dd order compares correctly as a string, so date < ? selects earlier
        // days; tracking point dates must use this pattern.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(weekAgo.getTime());
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tracking_points", "date < ?", new String[]{date});
        // Tracking actions are removed once synced, whatever their age.
        db.delete("attendance_actions", "tracking = 1 AND synced = 1", null);
    }

    public void saveBreakups(JSONArray breakups, String accountId, boolean replace) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // When replace is false, rows are appended, so repeated calls accumulate.
            if (replace) db.delete("breakups", "account_id = ?", new String[]{accountId});
            if (breakups != null) {
                for (int i = 0; i < breakups.length(); i++) {
                    JSONObject breakup = breakups.optJSONObject(i);
                    if (breakup == null) continue;
                    ContentValues values = new ContentValues();
                    values.put("account_id", accountId);
                    values.put("data", breakup.toString());
                    db.insert("breakups", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public JSONArray getLastSessionBreakup(String accountId) {
        // Returns every breakup stored for the account, in insertion order.
        return readData("SELECT data FROM breakups WHERE account_id = ? ORDER BY row_id", accountId);
    }

    public JSONArray getOfficeLocations(String accountId) {
        // Reads office_locations from the attendance module settings and returns an empty array
        // when the settings or the key are missing.
        JSONObject settings = getAppSettings("attendance", context, accountId);
        JSONArray offices = settings != null ? settings.optJSONArray("office_locations") : null;
        return offices != null ? offices : new JSONArray();
    }

    public JSONArray getTrackingPoints(String date, String accountId) {
        // time is text, so the ordering is by string comparison.
        return readData("SELECT data FROM tracking_points WHERE date = ? AND account_id = ? ORDER BY time, row_id", date, accountId);
    }

    public JSONArray getTrackingPointsByMode(int mode, String date) {
        // Mode is bound as text; the INTEGER affinity of the mode column converts it for
        // comparison.
        return readData("SELECT data FROM tracking_points WHERE mode = ? AND date = ? ORDER BY time, row_id", String.valueOf(mode), date);
    }

    public void deleteTrackingPoints(String accountId) {
        getWritableDatabase().delete("tracking_points", "account_id = ?", new String[]{accountId});
    }

    // ---- module settings and app definitions

    /**
     * The settings of a module for an account: the stored copy, else the "settings" entry kept in
     * the account's user details, which is then stored. Null when neither has it.
     */
    public JSONObject getModuleSettings(String module, Context context, String accountId) {
        // The stored copy is used first.
        JSONObject stored = readOne("SELECT data FROM module_settings WHERE module = ? AND account_id = ?", module, accountId);
        if (stored != null) return stored;
        // Falls back to the settings object kept in preferences under "userDetails_" plus the
        // account id.
        JSONObject details = PrefsHelper.getJson(context, "userDetails_" + accountId);
        JSONObject settings = details.optJSONObject("settings");
        JSONObject moduleSettings = settings != null ? settings.optJSONObject(module) : null;
        if (moduleSettings != null) {
            ContentValues values = new ContentValues();
            values.put("module", module);
            values.put("account_id", accountId);
            values.put("data", moduleSettings.toString());
            // Once stored, later changes to the user details are not read for this module while
            // the row exists.
            getWritableDatabase().insertWithOnConflict("module_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return moduleSettings;
    }

    public JSONObject getConfig(String module, Context context, String accountId) {
        return getModuleSettings(module, context, accountId);
    }

    public JSONObject fetchConfig(String module, Context context, String accountId) {
        return getModuleSettings(module, context, accountId);
    }

    public JSONObject getAppSettings(String module, Context context, String accountId) {
        return getModuleSettings(module, context, accountId);
    }

    public JSONObject getAppConfig(String module, Context context, String accountId) {
        return getModuleSettings(module, context, accountId);
    }

    /**
     * Stores the app definitions of an account, replacing the ones kept before.
     */
    public void saveApps(JSONArray apps, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete then insert in one transaction, so apps missing from the list disappear and a
            // failure keeps the old set.
            db.delete("apps", "account_id = ?", new String[]{accountId});
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app == null) continue;
                ContentValues values = new ContentValues();
                values.put("app_id", app.optString("_id"));
                values.put("account_id", accountId);
                values.put("app_key", app.optString("key"));
                values.put("type", app.optString("type"));
                values.put("data", app.toString());
                // REPLACE on (app_id, account_id) keeps the last of duplicate ids in the list.
                db.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public JSONArray getApps(String accountId) {
        return readData("SELECT data FROM apps WHERE account_id = ?", accountId);
    }

    public JSONObject getAppInfo(String appId, String accountId) {
        return readOne("SELECT data FROM apps WHERE app_id = ? AND account_id = ?", appId, accountId);
    }

    public JSONObject getAppDetails(String appId, String appKey) {
        // There is no account filter, so a matching row of any account can be returned.
        if (appKey == null) return readOne("SELECT data FROM apps WHERE app_id = ? LIMIT 1", str(appId));
        // Either the id or the key may match. Without ORDER BY, SQLite decides which row LIMIT 1
        // takes.
        return readOne("SELECT data FROM apps WHERE app_id = ? OR app_key = ? LIMIT 1", str(appId), str(appKey));
    }

    // ---- profiles and feed cache

    public JSONObject getProfile(String id) {
        return readOne("SELECT data FROM profiles WHERE id = ?", id);
    }

    public void saveProfile(JSONObject profile) {
        ContentValues values = new ContentValues();
        // Keyed by _id; a profile without one is stored under "", and each such save overwrites
        // the last.
        values.put("id", profile.optString("_id"));
        values.put("data", profile.toString());
        getWritableDatabase().insertWithOnConflict("profiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeProfile(String id) {
        getWritableDatabase().delete("profiles", "id = ?", new String[]{id});
    }

    /**
     * Drops the user's profile and every feed page cached for that user.
     */
    public void clearUserCache(String userId) {
        removeProfile(userId);
        // Feed rows of every type whose query equals the user id are removed.
        getWritableDatabase().delete("feed_cache", "query = ?", new String[]{userId});
    }

    public void cacheFeedPage(JSONArray items, String type, String query) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Appends only; clearFeedCache removes earlier rows.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("query", query);
                // Items without account_id are stored with "", and the feed queries return those
                // for every account.
                values.put("account_id", item.optString("account_id"));
                values.put("data", item.toString());
                db.insert("feed_cache", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearFeedCache(String type, String query, String accountId) {
        // Uses the same account condition as getCachedFeed, so what is cleared is exactly what
        // would be read.
        getWritableDatabase().delete("feed_cache", "type = ? AND query = ? AND (account_id = ? OR account_id = '')",
                new String[]{type, query, accountId});
    }

    public JSONArray getCachedFeed(String type, String query, String accountId) {
        return readData("SELECT data FROM feed_cache WHERE type = ? AND query = ? AND (account_id = ? OR account_id = '') ORDER BY row_id",
                type, query, accountId);
    }

    // ---- messaging

    public ArrayList<JSONObject> getConversations() {
        JSONArray rows = readData("SELECT data FROM conversations ORDER BY row_id");
        ArrayList<JSONObject> conversations = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            conversations.add(rows.optJSONObject(i));
        }
        return conversations;
    }

    public void putConversations(List<?> conversations) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The whole table is replaced on each call, inside one transaction.
            db.delete("conversations", null, null);
            for (Object conversation : conversations) {
                ContentValues values = new ContentValues();
                // Each element is stored through toString. getConversations reads back only
                // elements whose text is a JSON object and drops the rest.
                values.put("data", conversation.toString());
                db.insert("conversations", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- dashboards kept before the Room database

    public JSONArray getDashboards() {
        JSONArray result = new JSONArray();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT accountId, _id, name, version, data FROM dashboards", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject dashboard = new JSONObject();
                put(dashboard, "accountId", cursor.getString(0));
                put(dashboard, "_id", cursor.getString(1));
                put(dashboard, "name", cursor.getString(2));
                put(dashboard, "version", cursor.getString(3));
                // data is returned as raw text, not parsed.
                put(dashboard, "data", cursor.getString(4));
                result.put(dashboard);
            }
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public void onDashboardsMigrated() {
        // Empties the table, so getDashboards returns an empty array afterwards.
        getWritableDatabase().delete("dashboards", null, null);
    }

    // ---- offline reports

    private static String reportId(JSONObject report) {
        return report.optString("_id");
    }

    private ContentValues reportValues(String appId, String accountId, JSONObject report, String status) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("account_id", accountId);
        values.put("report_id", reportId(report));
        values.put("temporary_report_id", report.optString("temporary_report_id"));
        values.put("status", status);
        values.put("state", report.optString("state"));
        // search_text is the whole report JSON lower-cased, so a LIKE search matches keys as well
        // as values.
        values.put("search_text", report.toString().toLowerCase(Locale.US));
        values.put("data", report.toString());
        // Refreshed on every write; it orders the newest-first reads and feeds last_synced in
        // getSyncData.
        values.put("updated_at", System.currentTimeMillis());
        return values;
    }

    /**
     * Updates the row matching the report's _id or temporary_report_id, or inserts it.
     */
    private void upsertReport(String appId, String accountId, JSONObject report, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = reportValues(appId, accountId, report, status);
        String id = reportId(report);
        String tempId = report.optString("temporary_report_id");
        int updated = 0;
        // The server _id is tried first, then the temporary id, each within the account; with
        // neither id the report is always inserted. Example: a draft first saved with temp id t1
        // and later saved with _id r1 and t1 finds no r1 row, updates the t1 row, and is found by
        // r1 from then on.
        if (!id.isEmpty()) {
            updated = db.update("reports", values, "report_id = ? AND account_id = ?", new String[]{id, accountId});
        }
        // A temp id match is not limited to one app, only to the account.
        if (updated == 0 && !tempId.isEmpty()) {
            updated = db.update("reports", values, "temporary_report_id = ? AND account_id = ?", new String[]{tempId, accountId});
        }
        if (updated == 0) {
            db.insert("reports", null, values);
        }
    }

    /**
     * Stores the server's page of reports, as online or offline copies, and returns them.
     */
    public JSONArray saveReports(JSONArray reports, String appId, String accountId, boolean online) {
        JSONArray converted = new JSONArray();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; reports != null && i < reports.length(); i++) {
                JSONObject report = reports.optJSONObject(i);
                if (report == null) continue;
                // The upsert uses the same writable database, so it joins this transaction.
                upsertReport(appId, accountId, report, online ? "online" : "offline");
                // The same objects are returned unchanged.
                converted.put(report);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return converted;
    }

    public void saveReport(String appId, String accountId, JSONObject report, String status) {
        upsertReport(appId, accountId, report, status);
    }

    public void saveReport(JSONObject report, String accountId) {
        upsertReport(report.optString("appId"), accountId, report, "offline");
    }

    public void insertReport(String appId, JSONObject report, String status, String accountId) {
        // A plain insert with no id matching, so a second call adds a second row.
        getWritableDatabase().insert("reports", null, reportValues(appId, accountId, report, status));
    }

    public void updateReport(String appId, String accountId, JSONObject report, String status) {
        upsertReport(appId, accountId, report, status);
    }

    public void updateRecord(String appId, String accountId, JSONObject report, String status) {
        upsertReport(appId, accountId, report, status);
    }

    public void saveReportDraft(JSONObject report, String status, String appId, String accountId, String tempId, String id) {
        // The given ids are written into the JSON first, so the upsert matches on them and the
        // stored data carries them.
        if (tempId != null && !tempId.isEmpty()) put(report, "temporary_report_id", tempId);
        if (id != null && !id.isEmpty()) put(report, "_id", id);
        upsertReport(appId, accountId, report, status);
    }

    public void saveOfflineReport(JSONObject report, String status) {
        // appId and accountId come from the report's own fields; a missing one is stored as "".
        upsertReport(report.optString("appId"), report.optString("accountId"), report, status);
    }

    /**
     * A report the server holds (it has an _id) takes the place of its row in the landing list
     * rather than adding one; so does one the server has closed or deleted, which no longer has
     * pages to show. Only a new record's first save adds a row.
     */
    public boolean shouldDeletePages(JSONObject report) {
        // Example: {"_id":"r1"} gives true, while a new draft with only a temporary id and no gone
        // marker gives false.
        return !reportId(report).isEmpty() || isGone(report);
    }

    private static boolean isGone(JSONObject report) {
        // A report counts as gone when deleted is true, state is removed or status is closed.
        return report.optBoolean("deleted") || "removed".equals(report.optString("state"))
                || "closed".equals(report.optString("status"));
    }

    /**
     * Keeps the server's report; a report whose pages are gone is removed instead.
     */
    public void storeReport(JSONObject report, String appId, String accountId, boolean deletePages) {
        // Gone reports are removed only when deletePages is set; otherwise the server's copy is
        // stored as online.
        if (deletePages && isGone(report)) {
            deleteLocalReport(appId, accountId, reportId(report), report.optString("temporary_report_id"));
        } else {
            upsertReport(appId, accountId, report, "online");
        }
    }

    public void updateReportStatus(JSONObject report, int syncState) {
        ContentValues values = new ContentValues();
        values.put("sync_state", syncState);
        values.put("data", report.toString());
        // Matches report_id across every app and account and leaves updated_at unchanged.
        getWritableDatabase().update("reports", values, "report_id = ?", new String[]{reportId(report)});
    }

    public void updateReportState(String appId, String accountId, JSONObject report, String state) {
        put(report, "state", state);
        // The new state goes into the JSON before the upsert, so the state column and data agree;
        // the row becomes offline.
        upsertReport(appId, accountId, report, "offline");
    }

    public void deleteReportRecord(String appId, String reportId) {
        getWritableDatabase().delete("reports", "app_id = ? AND report_id = ?", new String[]{appId, reportId});
    }

    public void deleteTemporaryReport(String tempId) {
        // Matches across every app and account.
        getWritableDatabase().delete("reports", "temporary_report_id = ?", new String[]{tempId});
    }

    public void deleteLocalReport(String appId, String reportId) {
        deleteReportRecord(appId, reportId);
    }

    public void deleteLocalReport(String appId, String accountId, String reportId, String tempId) {
        SQLiteDatabase db = getWritableDatabase();
        // Both ids are tried, so a report stored under either one is removed.
        if (reportId != null && !reportId.isEmpty()) {
            db.delete("reports", "app_id = ? AND account_id = ? AND report_id = ?", new String[]{appId, accountId, reportId});
        }
        if (tempId != null && !tempId.isEmpty()) {
            db.delete("reports", "app_id = ? AND account_id = ? AND temporary_report_id = ?", new String[]{appId, accountId, tempId});
        }
    }

    public void deleteReports(String appId, String accountId, JSONArray reportIds) {
        for (int i = 0; reportIds != null && i < reportIds.length(); i++) {
            // Only server ids are used; the null temp id skips the second delete.
            deleteLocalReport(appId, accountId, reportIds.optString(i), null);
        }
    }

    /**
     * The report by _id, else by temporary_report_id; null when neither is stored.
     */
    public JSONObject getReport(boolean offline, String appId, String accountId, String id, String tempId) {
        JSONObject report = null;
        if (id != null && !id.isEmpty()) {
            report = readOne("SELECT data FROM reports WHERE app_id = ? AND account_id = ? AND report_id = ? ORDER BY updated_at DESC LIMIT 1", appId, accountId, id);
        }
        if (report == null && tempId != null && !tempId.isEmpty()) {
            report = readOne("SELECT data FROM reports WHERE app_id = ? AND account_id = ? AND temporary_report_id = ? ORDER BY updated_at DESC LIMIT 1", appId, accountId, tempId);
        }
        // isEditable is added only to the parsed copy that is returned; the stored row is
        // unchanged.
        if (report != null && offline) put(report, "isEditable", true);
        return report;
    }

    public JSONObject loadReport(boolean offline, String appId, String accountId, String id, String tempId) {
        return getReport(offline, appId, accountId, id, tempId);
    }

    /**
     * The latest report stored for the app.
     */
    public JSONObject getReportJson(String appId, String userId) {
        // userId is not used in the query, so the newest report of the app across all accounts is
        // returned.
        return readOne("SELECT data FROM reports WHERE app_id = ? ORDER BY updated_at DESC LIMIT 1", appId);
    }

    /**
     * The stored workflow nodes of the report on the path to nodeId, root first; null when the
     * report holds no node under that id.
     */
    public JSONArray getNodes(JSONObject report, String nodeId) {
        // The stored row found by _id is preferred over the passed-in report. A report without
        // _id, or with no stored row, uses its own nodes.
        JSONObject stored = report;
        if (!reportId(report).isEmpty()) {
            JSONObject row = readOne("SELECT data FROM reports WHERE report_id = ? ORDER BY updated_at DESC LIMIT 1", reportId(report));
            if (row != null) stored = row;
        }
        JSONObject nodes = stored.optJSONObject("nodes");
        if (nodes == null || nodeId == null || nodes.optJSONObject(nodeId) == null) return null;
        ArrayList<JSONObject> path = new ArrayList<>();
        JSONObject node = nodes.optJSONObject(nodeId);
        // Walks parent links toward the root, putting each node at the front, so the root ends
        // first; the contains check stops a parent cycle. Example: nodes a, b with parent a, and c
        // with parent b, with nodeId c, give [a, b, c].
        while (node != null && !path.contains(node)) {
            path.add(0, node);
            String parent = node.optString("parent");
            // A parent id that is missing from nodes ends the walk there.
            node = parent.isEmpty() ? null : nodes.optJSONObject(parent);
        }
        return new JSONArray(path);
    }

    public JSONObject getSyncData(String appId, String accountId) {
        JSONObject syncData = new JSONObject();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*), MAX(updated_at) FROM reports WHERE app_id = ? AND account_id = ?", new String[]{appId, accountId});
        try {
            // COUNT yields one row even with no reports; MAX is then NULL and read as 0.
            if (cursor.moveToFirst()) {
                put(syncData, "count", cursor.getInt(0));
                put(syncData, "last_synced", cursor.getLong(1));
            }
        } finally {
            closeCursor(cursor);
        }
        put(syncData, "appId", appId);
        put(syncData, "accountId", accountId);
        return syncData;
    }

    public JSONArray getExpenseRecords(String accountId) {
        // Reports of every app for the account, newest first.
        return readData("SELECT data FROM reports WHERE account_id = ? ORDER BY updated_at DESC", accountId);
    }

    public int getReportCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reports", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Loads the names in assets/names1.txt as customer reports, one per line.
     */
    public void bulkInsert() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The reader closes with the try block, and the transaction ends in finally; it is
        // committed only when the whole file was read.
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(context.getAssets().open("names1.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped.
                if (line.trim().isEmpty()) continue;
                JSONObject customer = new JSONObject();
                put(customer, "name", line.trim());
                // Stored under app id customers with an empty account id, as offline reports.
                db.insert("reports", null, reportValues("customers", "", customer, "offline"));
            }
            db.setTransactionSuccessful();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public int searchCustomers(String query, Context context) {
        // Counts every report whose JSON text contains the query, not only customer rows. The
        // query is lower-cased and must be non-null, and the context argument is not used.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reports WHERE search_text LIKE ?",
                new String[]{"%" + query.toLowerCase(Locale.US) + "%"});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            closeCursor(cursor);
        }
    }

    // ---- dropdown options and their sync

    public void saveDropdownOptions(String options, String appId, String fieldId) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("field_id", fieldId);
        values.put("options", options);
        // Replaces any options saved before under this field id.
        getWritableDatabase().insertWithOnConflict("dropdown_options", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getSourceOptions(String sourceId) {
        // Looked up by field id alone; null when nothing was saved.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT options FROM dropdown_options WHERE field_id = ?", new String[]{sourceId});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    public void saveFieldDropdowns(List<?> fields, String accountId) {
        SQLiteDatabase db = getWritableDatabase();
        for (Object field : fields) {
            // Elements are used as JSONObject or parsed from their text; elements that do not
            // parse are skipped.
            JSONObject json = field instanceof JSONObject ? (JSONObject) field : parse(String.valueOf(field));
            if (json == null) continue;
            ContentValues values = new ContentValues();
            values.put("data", json.toString());
            // Updating first keeps the existing sync_status and pagination. Only a missing row is
            // inserted, with both of them NULL.
            int updated = db.update("field_dropdowns", values, "account_id = ? AND field_id = ?", new String[]{accountId, json.optString("_id")});
            if (updated == 0) {
                values.put("account_id", accountId);
                values.put("field_id", json.optString("_id"));
                db.insert("field_dropdowns", null, values);
            }
        }
    }

    public void markFieldDropdownsPending(List<?> fields, String accountId) {
        for (Object field : fields) {
            JSONObject json = field instanceof JSONObject ? (JSONObject) field : parse(String.valueOf(field));
            // Only existing rows change; a field never saved through saveFieldDropdowns matches
            // nothing.
            if (json != null) updateSyncStatus(accountId, json.optString("_id"), "pending");
        }
    }

    public void updateSyncStatus(String accountId, String fieldId, String status) {
        ContentValues values = new ContentValues();
        values.put("sync_status", status);
        getWritableDatabase().update("field_dropdowns", values, "account_id = ? AND field_id = ?", new String[]{accountId, fieldId});
    }

    private JSONObject pendingItem(Cursor cursor) {
        JSONObject item = new JSONObject();
        put(item, "accountId", cursor.getString(0));
        put(item, "_id", cursor.getString(1));
        // Columns are read by position, so each query feeding this must select account_id,
        // field_id, data and pagination in that order. Text that does not parse leaves the key
        // absent, because org.json's put with null removes the key.
        put(item, "dd", parse(cursor.getString(2)));
        put(item, "pagination", parse(cursor.getString(3)));
        return item;
    }

    /**
     * Pending dropdown syncs keyed by accountId + "_" + field id.
     */
    public HashMap<String, JSONObject> getPendingReports() {
        HashMap<String, JSONObject> pending = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT account_id, field_id, data, pagination FROM field_dropdowns WHERE sync_status = ?", new String[]{"pending"});
        try {
            while (cursor.moveToNext()) {
                // Example key: account a1 and field f9 give a1_f9; the field id is also kept under
                // _id.
                pending.put(cursor.getString(0) + "_" + cursor.getString(1), pendingItem(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return pending;
    }

    public JSONObject getPendingReport(String fieldId, String accountId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT account_id, field_id, data, pagination FROM field_dropdowns WHERE field_id = ? AND account_id = ?",
                new String[]{fieldId, accountId});
        try {
            // Returned whatever its sync_status.
            return cursor.moveToFirst() ? pendingItem(cursor) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    // ---- landing monitors

    public String getMonitors(String appId, String accountId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM monitors WHERE app_id = ? AND account_id = ?", new String[]{appId, accountId});
        try {
            // Raw JSON text, or null when nothing is stored.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    public boolean hasMonitors(String appId, String accountId) {
        // A stored NULL in data also counts as no monitors.
        return getMonitors(appId, accountId) != null;
    }

    public void insertMonitors(String appId, String accountId, String data) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("account_id", accountId);
        values.put("data", data);
        // A plain insert: on an existing (app_id, account_id) pair it hits the primary key and
        // returns -1 without replacing, and updateMonitors changes such a row instead.
        getWritableDatabase().insert("monitors", null, values);
    }

    public void updateMonitors(String appId, String accountId, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        // Changes nothing when no row exists for the pair.
        getWritableDatabase().update("monitors", values, "app_id = ? AND account_id = ?", new String[]{appId, accountId});
    }
}
