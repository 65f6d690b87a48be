/*
 * Wraps the email JSON under "data", together with the send endpoint under "url", into one request
 * object and passes it to ApiRequestTask for the stored account.
 */
package mobi.calrono.app.email;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

/**
 * Sends a composed email for the account. The reply body and status go to the callback.
 */
public class EmailSender {

    private final Context context;
    private final String accountId;

    public EmailSender(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    public void send(JSONObject email, ResponseCallback callback) {
        JSONObject request = new JSONObject();
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "email/send/");
        JsonUtils.put(request, "data", email);
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        new ApiRequestTask(context, callback, 2, accountId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
