/*
 * Runs 100 ms after a single-choice row tap, on the view's thread. It stops with a toast when
 * there is no network or the poll has no id yet, and silently when the poll is disabled. Otherwise
 * it reads the position from the row's JSON tag and lets PollViewHolder.applySingleVote update the
 * shared Feeds object. It then refreshes the fragment's adapter, saves both local stores and
 * passes a vote URL to ApiRequestTask.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.newfeeds.GlobalSearchAllFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.PollFeedFragment;

import org.json.JSONException;
import org.json.JSONObject;

// Records a single-choice vote locally and queues the vote request.
class VoteRunnable implements Runnable {

    private final VoteClickListener listener;
    private final View view;

    VoteRunnable(VoteClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            JSONObject poll = null;
            // Network is checked before any state changes, so an offline tap leaves the poll
            // untouched.
            if (!NetworkUtils.isNetworkAvailable(view.getContext())) {
                Toast.makeText(view.getContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                return;
            }
            if (listener.feeds.getDisabled()) {
                return;
            }
            // A null or empty id means the poll is not yet synced with the server, so no vote is
            // recorded.
            if (listener.feeds.getId() == null || listener.feeds.getId().equals("")) {
                Toast.makeText(view.getContext(), "Poll syncing...", Toast.LENGTH_LONG).show();
                return;
            } else {
                // The tag was set by PollViewHolder, and its position indexes feeds.getOptions().
                poll = new JSONObject(view.getTag().toString());
                int votePosition = Integer.parseInt(poll.optString("position"));
                listener.holder.applySingleVote(listener.feeds, votePosition);

                // Since applySingleVote set the voted flag, this refresh makes bindActions redraw
                // the card as results.
                try {
                    if (listener.holder.fragment instanceof FeedListFragment) {
                        ((FeedListFragment) listener.holder.fragment).adapter.notifyDataSetChanged();
                    } else if (listener.holder.fragment instanceof FeedsFragment) {
                        ((FeedsFragment) listener.holder.fragment).adapter.notifyDataSetChanged();
                    } else if (listener.holder.fragment instanceof PollFeedFragment) {
                        ((PollFeedFragment) listener.holder.fragment).adapter.notifyDataSetChanged();
                    }else if (listener.holder.fragment instanceof GlobalSearchAllFragment) {
                        ((GlobalSearchAllFragment) listener.holder.fragment).adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The local stores are written before the request is queued, so the vote shows
                // even before the server replies.
                CalronoDBTools.getInstance(listener.activity.getApplicationContext()).feedsDao().updateFeed(listener.feeds);
                CalronoDBTools.getInstance(listener.activity.getApplicationContext()).otherPostsDao().updatePollVotes(listener.feeds.getId(), listener.feeds.getTotal_votes(), listener.feeds.getVoted() ? 1 : 0, listener.feeds.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(listener.feeds.getOptions()));
                JSONObject ship = new JSONObject();
                // The URL is the base URL, then feeds/, account id, user id, feed id, option
                // position and vote/; the third option ends in /2/vote/.
                ship.put("url", ApiConfig.baseUrl + "feeds/" + DialogUtils.getAccountId(listener.activity.getApplicationContext()) + "/" + DialogUtils.getUserId(listener.activity.getApplicationContext()) + "/" + listener.feeds.getId() + "/" + poll.optString("position") + "/vote/");
                new ApiRequestTask(listener.activity.getApplicationContext(), 1).execute(new JSONObject[]{ship});
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
    }
}
