/*
 * Turns a login reply into a list of accounts and saves them to preferences on a background
 * thread, then shows the first account on the login screen on the main thread. The reply's
 * "result" may be an array of accounts, an object holding an "accounts" array, or a single account
 * object.
 */
package mobi.calrono.app.httphelpers;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLoginActivity;
import mobi.calrono.app.login.WelcomeUserFragment;

/**
 * Stores a successful login reply: the accounts under "accountDetails", each account's details
 * under "userDetails_" plus its accountId, and the first account as the current one. Then the
 * login screen shows the welcome page for that account.
 */
public class LoginResponseHandler extends AsyncTask<String, Void, JSONObject> {

    private final CalronoLoginActivity loginActivity;
    private final Context context;
    private final JSONObject result;

    public LoginResponseHandler(CalronoLoginActivity loginActivity, JSONObject result) {
        this.loginActivity = loginActivity;
        // Preferences are written through the application context, and the activity itself is used
        // only in onPostExecute.
        this.context = loginActivity.getApplicationContext();
        this.result = result;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        Object reply = result.opt("result");
        JSONArray accounts;
        if (reply instanceof JSONArray) {
            accounts = (JSONArray) reply;
        } else if (reply instanceof JSONObject && ((JSONObject) reply).optJSONArray("accounts") != null) {
            accounts = ((JSONObject) reply).optJSONArray("accounts");
        } else {
            // For {"result": {"accountId": "a1"}} the list holds that one object; when "result" is
            // missing or not an object, the whole reply becomes the single account.
            accounts = new JSONArray().put(reply instanceof JSONObject ? reply : result);
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null) {
                // An account without an accountId is saved under "userDetails_" alone, and
                // accounts sharing an id leave only the last one stored.
                PrefsHelper.putJson(context, "userDetails_" + account.optString("accountId"), account);
            }
        }
        PrefsHelper.putArrayPref(context, "accountDetails", accounts);
        // This is null when the list is empty or its first entry isn't an object; then no current
        // account is set and onPostExecute does nothing.
        JSONObject current = accounts.optJSONObject(0);
        if (current != null) {
            JsonUtils.setCurrentAccount(context, current.optString("accountId"));
        }
        return current;
    }

    @Override
    protected void onPostExecute(JSONObject account) {
        // This skips the fragment change when the login screen is already closing.
        if (account == null || loginActivity.isFinishing()) return;
        loginActivity.accountDetails = account;
        loginActivity.replaceFragment(new WelcomeUserFragment());
    }
}
