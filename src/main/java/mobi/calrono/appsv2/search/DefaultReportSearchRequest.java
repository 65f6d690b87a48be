/*
 * Runs the search on a background AsyncTask. search resolves the app id, query reads one page from
 * the reports table off the main thread, and onPostExecute hands the rows to onSuccess, or calls
 * onFailure when the query threw. The running task is kept in task so that cancel can stop its
 * result from being delivered.
 */
package mobi.calrono.appsv2.search;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.Locale;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the records stored on the device. The app is the source's appId (sync data),
 * app_id (a stored report) or _id (an app config); the query is matched against the stored
 * text of each record, newest first, PAGE_SIZE at a time after the record lastId. Rows whose
 * _id is in pendingRows are left out.
 */
public class DefaultReportSearchRequest implements ContactSearcher {
    static final int PAGE_SIZE = 20;

    Context context;
    String accountId;
    AsyncTask<Void, Void, JSONArray> task;

    public DefaultReportSearchRequest(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    /**
     * Takes the first key present in the order appId, app_id, _id.
     */
    private String appIdOf(JSONObject source) {
        if (source == null) return "";
        if (source.has("appId")) return source.optString("appId");
        if (source.has("app_id")) return source.optString("app_id");
        return source.optString("_id");
    }

    JSONArray query(String appId, String query, String lastId, JSONArray pendingRows) {
        JSONArray rows = new JSONArray();
        AppDatabase db = AppDatabase.getInstance(context);
        String sql = "SELECT data FROM reports WHERE app_id = ? AND account_id = ? AND search_text LIKE ?";
        // The query is trimmed, lowercased with Locale.US and wrapped in % so LIKE finds it
        // anywhere in search_text. A null or blank query leaves only the wildcards, which match
        // every row of the app with non-null search_text.
        String text = "%" + (query == null ? "" : query.trim().toLowerCase(Locale.US)) + "%";
        String[] args;
        // Paging reads only rows older than the earliest stored row whose report_id is lastId. An
        // unknown lastId makes the subquery NULL, the comparison fails and the page comes back
        // empty.
        if (lastId != null && !lastId.equals("")) {
            sql += " AND rowid < (SELECT MIN(rowid) FROM reports WHERE report_id = ?)";
            args = new String[]{appId, accountId, text, lastId};
        } else {
            args = new String[]{appId, accountId, text};
        }
        // The limit grows by the pending count so that dropping those rows can still leave a full
        // page. For example, 3 pending rows give LIMIT 23, and the loop keeps at most 20 of them.
        sql += " ORDER BY rowid DESC LIMIT " + (PAGE_SIZE + (pendingRows == null ? 0 : pendingRows.length()));
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
        try {
            while (rows.length() < PAGE_SIZE && cursor.moveToNext()) {
                JSONObject row = JsonUtils.parseObject(cursor.getString(0));
                // Rows that parse to null are skipped as well and do not count toward the page.
                if (row != null && !isPending(row, pendingRows)) {
                    rows.put(row);
                }
            }
        } finally {
            AppDatabase.closeCursor(cursor);
        }
        return rows;
    }

    private boolean isPending(JSONObject row, JSONArray pendingRows) {
        if (pendingRows == null) return false;
        for (int i = 0; i < pendingRows.length(); i++) {
            Object pending = pendingRows.opt(i);
            // A pending entry is either an object, compared by its _id, or a plain value, compared
            // by its string form.
            String id = pending instanceof JSONObject ? ((JSONObject) pending).optString("_id") : String.valueOf(pending);
            if (id.equals(row.optString("_id"))) return true;
        }
        return false;
    }

    @Override
    public void search(final JSONObject source, JSONObject fieldDefinition, final String query, JSONObject location,
                       String pendingKey, final JSONArray pendingRows, final String lastId, final ContactsListener listener) {
        final String appId = appIdOf(source);
        task = new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                try {
                    return query(appId, query, lastId, pendingRows);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray rows) {
                // A cancelled task delivers nothing, so a stale page never reaches the listener.
                if (isCancelled()) return;
                if (rows == null) {
                    listener.onFailure();
                } else {
                    listener.onSuccess(rows);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        if (task != null) {
            // cancel(false) lets a running query finish; the isCancelled check only holds back its
            // delivery.
            task.cancel(false);
            task = null;
        }
    }
}
