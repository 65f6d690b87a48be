/*
 * Keeps an on-screen feed list in step with the results of the screens it launches, and sends new
 * posts and picked audio to the server. onActivityResult dispatches on the request code to
 * handlers that patch entries of feedAdapter.items in place, by position or by "_id", and then
 * call notifyDataSetChanged so the list redraws. A new post is shown at once under a temporary id,
 * kept in pendingPosts and postThreads, and sent on a background thread. Two broadcast receivers
 * are registered in onResume and unregistered in onPause; one refreshes the notification badge and
 * the other passes finished downloads to LandingHelper.
 */
package mobi.calrono.app.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.landing.LandingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedActivity extends FeedBaseActivity {
    private IntentFilter notificationFilter;
    private NotificationReceiver notificationReceiver;
    /**
     * Hands download-complete broadcasts to landingHelper. The receiver is only registered in
     * onResume, which runs after onCreate has created landingHelper, so the field is already set
     * when a broadcast arrives.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            landingHelper.handleDownloadComplete(intent);
        }
    };
    private GroupStore groupStore;
    private LandingHelper landingHelper;

    @Override
    protected void onCreate(Bundle pageState) {
        super.onCreate(pageState);
        setContentView(R.layout.activity_feed);
        landingHelper = new LandingHelper();
        groupStore = new GroupStore(getApplicationContext());
        // The filter and receiver are built once and reused, so each onResume registers the same
        // instance that the next onPause unregisters.
        notificationFilter = new IntentFilter("com.landing.NOTIFICATION");
        notificationReceiver = new NotificationReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The badge is refreshed for every returning result, cancelled ones included, before any
        // request code is checked.
        refreshNotificationBadge();
        // This means requestCode == 11 && resultCode == RESULT_OK. The upload runs before the
        // adapter check below, so audio is sent even when there is no adapter, and code 11 then
        // falls to the default branch.
        if (!(requestCode != 11 || resultCode != RESULT_OK)) {
            uploadAudio(data);
        }
        // Results for list entries are dropped while the adapter or its item array is missing,
        // because every handler below indexes feedAdapter.items.
        if (feedAdapter != null && feedAdapter.items != null) {
            switch (requestCode) {
                case 1:
                    updateCommentCount(data, resultCode);
                    return;
                case 2:
                    handlePollResult(data, resultCode);
                    return;
                case 3:
                case 4:
                case 5:
                    handlePostCreated(data, resultCode);
                    return;
                case 7:
                    updateItemFromResult(data, resultCode);
                    return;
                case 9:
                    applyModerationUpdate(data, resultCode);
                    return;
                case 16:
                    feedAdapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs for any result except RESULT_CANCELED (0). It copies "comment_count" into the item at
     * "position". A missing position extra defaults to 0, so the first item is updated, and an
     * index with no JSON object is skipped.
     */
    private void updateCommentCount(Intent data, int resultCode) {
        if (resultCode != 0) {
            int index = data.getIntExtra("position", 0);
            if (feedAdapter.items.optJSONObject(index) != null) {
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "comment_count", data.getIntExtra("comment_count", 0));
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With a "pollData" string, the whole item at the position is replaced by the parsed object.
     * Otherwise only the comment and like counters are copied, and the like change also goes to
     * landingHelper. A parse failure is logged and leaves the item as it was, but the list is
     * still redrawn.
     */
    private void handlePollResult(Intent data, int resultCode) {
        if (resultCode != 0) {
            int index = data.getIntExtra("position", 0);
            if (data.getStringExtra("pollData") != null) {
                try {
                    if (feedAdapter.items.optJSONObject(index) != null) {
                        feedAdapter.items.put(index, JsonUtils.parseObject(data.getStringExtra("pollData")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (feedAdapter.items.optJSONObject(index) != null) {
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "comment_count", data.getIntExtra("comment_count", 0));
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "liked", data.getBooleanExtra("liked", false));
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "liked_count", data.getIntExtra("liked_count", 0));
                landingHelper.handleLikeUpdate(data);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only resultCode 2 counts as a created post, so RESULT_OK and every other code leave the list
     * unchanged. Hiding errorView keeps an earlier network error from covering the new item.
     */
    private void handlePostCreated(Intent data, int resultCode) {
        if (resultCode == 2) {
            addNewPost(data);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * When "event_deleted" is set, the item at the position is removed. Otherwise "status" is
     * written only when its extra is non-empty, while the comment, like, invited, maybe and going
     * counts always overwrite and fall back to 0 when absent.
     */
    private void updateItemFromResult(Intent data, int resultCode) {
        if (resultCode != 0) {
            int index = data.getIntExtra("position", 0);
            if (data.getBooleanExtra("event_deleted", false)) {
                List<Integer> removals = new ArrayList<>();
                removals.add(data.getIntExtra("position", 0));
                feedAdapter.items = JsonUtils.removeItems(removals, feedAdapter.items);
                feedAdapter.notifyDataSetChanged();
            } else if (feedAdapter.items.optJSONObject(index) != null) {
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "comment_count", data.getIntExtra("comment_count", 0));
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "liked", data.getBooleanExtra("liked", false));
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "liked_count", data.getIntExtra("liked_count", 0));
                if (!data.getStringExtra("status").equalsIgnoreCase("")) {
                    JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "status", data.getStringExtra("status"));
                }
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "invited_count", data.getIntExtra("invited_count", 0));
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "maybe_count", data.getIntExtra("maybe_count", 0));
                JsonUtils.putValue(feedAdapter.items.optJSONObject(index), "going_count", data.getIntExtra("going_count", 0));
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends {"url": BASE_URL + "feeds/audio/", "data": {"audio": uri}} through ApiRequestTask.
     * With no URI, the inner object goes out empty. The response is only written to the verbose
     * log.
     */
    private void uploadAudio(Intent data) {
        JSONObject update = new JSONObject();
        JSONObject requestData = new JSONObject();
        Uri audioUri = data.getData();
        if (audioUri != null) {
            JsonUtils.putValue(update, "audio", audioUri.toString());
        }
        JsonUtils.putValue(requestData, "url", ApiConfig.BASE_URL + "feeds/audio/");
        JsonUtils.putValue(requestData, "data", update);
        new ApiRequestTask(getApplicationContext(), (result, code) -> {
            Log.v("calrono", result);
        }, 2, getAccountMode()).execute(new JSONObject[]{requestData});
    }

    /**
     * Acts only for resultCode 1 and when "exit" is false. "data" must hold JSON with optional
     * "disabled" and "removed" id arrays, matched against item "_id" ignoring case. Disabled items
     * are flagged in place and removed ones are dropped.
     */
    private void applyModerationUpdate(Intent data, int resultCode) {
        if (resultCode == 1) {
            JSONArray disabledIds = new JSONArray();
            JSONArray removedIds = new JSONArray();
            if (!data.getBooleanExtra("exit", false)) {
                try {
                    disabledIds = new JSONObject(data.getStringExtra("data")).optJSONArray("disabled");
                    removedIds = new JSONObject(data.getStringExtra("data")).optJSONArray("removed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (disabledIds != null) {
                    for (int i = 0; i < disabledIds.length(); i++) {
                        for (int j = 0; j < feedAdapter.items.length(); j++) {
                            if (feedAdapter.items.optJSONObject(j).optString("_id").equalsIgnoreCase(disabledIds.optString(i))) {
                                JsonUtils.putValue(feedAdapter.items.optJSONObject(j), "disabled", Boolean.TRUE);
                            }
                        }
                    }
                }
                if (removedIds != null) {
                    for (int i = 0; i < removedIds.length(); i++) {
                        // Indices are gathered anew for each removed id against the current array,
                        // so they stay valid after earlier removals. Example: ids first at 2 and
                        // 5; after index 2 goes, the second is found at 4.
                        List<Integer> removals = new ArrayList<>();
                        for (int j = 0; j < feedAdapter.items.length(); j++) {
                            if (feedAdapter.items.optJSONObject(j).optString("_id").equalsIgnoreCase(removedIds.optString(i))) {
                                removals.add(j);
                            }
                        }
                        feedAdapter.items = JsonUtils.removeItems(removals, feedAdapter.items);
                    }
                }
                // The adapter's groupMap entry for that id is reloaded from groupStore.
                String groupId = data.getStringExtra("group_id");
                if (groupId != null) {
                    feedAdapter.groupMap.put(groupId, groupStore.getGroup(groupId));
                }
            }
            // The list is redrawn even when "exit" was set and no item changed.
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister pairs with a register in onResume, and the calls must stay balanced
        // because Android throws when a receiver that is not registered is unregistered.
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(notificationReceiver, notificationFilter);
        refreshNotificationBadge();
        registerReceiver(downloadReceiver, new IntentFilter("downloadCompleteAlertFilter"));
    }

    private void showMessage(String text, int type) {
        DialogUtils.showMessageDialog(this, text, type);
    }

    /**
     * Shows a post before the server answers. The "data" object inside the result JSON gets a
     * temp_id from AppDatabase and zero like and comment counts. It is stored in pendingPosts
     * under that id and appended to the list, or becomes the only item of a new adapter.
     * NewPostTask then runs on its own thread, which is kept in postThreads under the same temp
     * id. Malformed JSON is logged and nothing is added.
     */
    private void addNewPost(Intent data) {
        try {
            String tempId = AppDatabase.getInstance(getApplicationContext()).generateTempId();
            JSONObject postData = new JSONObject(data.getStringExtra("data"));
            JsonUtils.putValue(postData.optJSONObject("data"), "temp_id", tempId);
            JsonUtils.putValue(postData.optJSONObject("data"), "liked_count", 0);
            JsonUtils.putValue(postData.optJSONObject("data"), "comment_count", 0);
            pendingPosts.put(tempId, postData.optJSONObject("data"));
            if (feedAdapter == null) {
                JSONArray postList = new JSONArray();
                postList.put(postData.optJSONObject("data"));
                feedAdapter = new FeedListAdapter(this, postList, "landing", false);
            } else {
                feedAdapter.items = JsonUtils.appendItem(feedAdapter.items, postData.optJSONObject("data"));
            }
            feedAdapter.notifyDataSetChanged();
            NewPostTask backgroundPost = new NewPostTask(this, getActionListener(), 2, getAccountMode(), postData, "newPost");
            Thread requestThread = new Thread(backgroundPost);
            requestThread.start();
            postThreads.put(tempId, requestThread);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each NewPostTask result is shown as a dialog, with the callback's code used as the dialog
     * type.
     */
    private ResponseCallback getActionListener() {
        return (result, code) -> showMessage(result, code);
    }

    /**
     * Any broadcast that matches notificationFilter re-reads the notification count and updates
     * the badge.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotificationBadge();
        }
    }
}
