package mobi.calrono.app.leaderboard;

import android.content.Context;

import mobi.calrono.app.feeds.ResponseCallback;

/**
 * The name the MIS dashboard screens use for a LeaderboardRequestTask: params are (url, accountId,
 * JSON body).
 */
public class ApiTask extends LeaderboardRequestTask {

    public ApiTask(Context context, int method, ResponseCallback callback) {
        super(context, method, callback);
    }
}
