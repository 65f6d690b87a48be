/*
 * Syncs leave data for each account in a JSON array, off the main thread. For each account,
 * doInBackground calls fetchLeaveProfiles, which builds a request from profiles cached in
 * preferences and hands it to postAppliedLeaves. On a successful reply, the callback passes the
 * response to saveLeaveInbox, which stores the inbox and the applied leaves in the app database.
 * The accountId travels with each step so that stored rows are keyed to an account.
 */
package mobi.calrono.app.landing;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveSyncTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... objects) {


        // Arguments are positional: index 0 must be a Context and index 1 a JSONArray of account
        // objects, or these casts throw ClassCastException.
        Context context = (Context) objects[0];
        AppDatabase db = AppDatabase.getInstance(context);
        JSONArray accounts = (JSONArray) objects[1];

        for (int i = 0; i < accounts.length(); i++) {
            JSONObject acc = accounts.optJSONObject(i);
            String accountId = acc.optString("accountId");
            String userId = acc.optString("userId");

            // The skip flag is read once per account rather than once per run, so a change during
            // the loop affects the accounts still to come.
            if (!db.shouldSkipLeaveSync()) {
                fetchLeaveProfiles(accountId, userId, context);
            }


        }
        return null;
    }

    private void saveLeaveInbox(JSONObject postJson, Context context) {
        JSONArray inboxQueries =
                JsonUtils.parseArray(
                        (postJson.optString("result")));
        // An empty or unparsable result stops here, so neither the inbox nor the applied leaves
        // are written for that response, even when a leaves array is present.
        if (inboxQueries == null || inboxQueries.length() == 0) return;

        AppDatabase db = AppDatabase.getInstance(context);
        // Both writes use the accountId found in the response body, not the one the request was
        // built with.
        db.saveInbox(inboxQueries, "UserLeaveInbox", postJson.optString("accountId"));
        JSONArray appliedLeaves = postJson.optJSONArray("leaves");
        db.saveAppliedLeaves(appliedLeaves, postJson.optString("accountId"));
    }

    private void fetchLeaveProfiles(String accountId, String memberId, Context context) {
        JSONArray localProfiles =
                PrefsHelper.getJsonArray(context
                        , "leaveProfiles_" + accountId);
        // No request is made unless leave profiles are cached for this account; only the first
        // profile's id and version are sent.
        if (localProfiles != null && localProfiles.length() > 0) {
            String profileId = localProfiles.optJSONObject(0).optString("_id");
            // The first profile's version must be a numeric string, since Float.parseFloat throws
            // NumberFormatException on anything else and nothing here catches it.
            float version =
                    Float.parseFloat(
                            PrefsHelper
                                    .getJsonArray(context, "leaveProfiles_" + accountId)
                                    .optJSONObject(0)
                                    .optString("version"));

            JSONObject params = new JSONObject();
            JSONObject data = new JSONObject();
            // The leave, holiday and workday profile sets cached for this account are each passed
            // through compactProfiles before being added to the request body.
            JsonUtils.put(
                    data,
                    "leaveProfiles",
                    JsonUtils.compactProfiles(
                            PrefsHelper
                                    .getJsonArray(
                                            context,
                                            "leaveProfiles_" + accountId)));

            JsonUtils.put(
                    data,
                    "holidayProfiles",
                    JsonUtils.compactProfiles(
                            PrefsHelper
                                    .getJsonArray(
                                            context,
                                            "holidayProfiles_" + accountId)));

            JsonUtils.put(
                    data,
                    "workdayProfiles",
                    JsonUtils.compactProfiles(
                            PrefsHelper
                                    .getJsonArray(context, "workdayProfiles_" + accountId)));
            JsonUtils.put(data, "profile_id", profileId);
            JsonUtils.put(data, "version", version);

            JsonUtils.put(
                    data, ApiConfig.USER_ID_KEY, memberId);
            JsonUtils.put(data, "accountId", accountId);

            JsonUtils.put(
                    params, "url", ApiConfig.BASE_URL + "leave/get-applied-leaves/");
            JsonUtils.put(params, "data", data);

            postAppliedLeaves(accountId, params, context);
        }
    }

    private void postAppliedLeaves(
            String accountId, JSONObject params, Context context) {
        new JsonRequestTask(
                context,
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject responseData, int status) {
                        // Only an HTTP 200 whose body has a true success flag is saved; any other
                        // status or body is dropped without retry.
                        if (status == 200 && responseData != null) {
                            if (responseData.optBoolean("success")) {
                                saveLeaveInbox(responseData, context);
                            }
                        }
                    }
                },
                2,
                accountId)
                .execute(params);
    }
}
