/*
 * Shows an account's conversations in a RecyclerView, loading them from the server or, when
 * offline, from the local AppDatabase, and keeps the list current from broadcasts. onCreate parses
 * the "account" argument and registers the back-from-conversation receiver for the fragment's
 * whole life; the new-message and connectivity receivers are registered only between onResume and
 * onPause. onCreateView builds the view once and posts refreshInbox. A successful server response
 * replaces the adapter items and saves them to the database on a background thread. Both receivers
 * ignore other accounts and pass their conversation to updateConversation, which moves it to the
 * top of the list.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.util.ActivityTransitions;
import mobi.calrono.app.util.NetworkReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageInboxFragment extends Fragment{

    private InboxAdapter adapter;
    private NewMessageReceiver newMessageReceiver;
    private IntentFilter newMessageFilter;
    private IntentFilter backClickFilter;
    private ConversationBackReceiver backClickReceiver;
    /**
     * Parsed from the "account" argument; its "accountId" filters broadcasts and its "userId" goes
     * into the inbox request. It stays null if the argument can't be parsed.
     */
    private JSONObject accountJson;
    private Context context;
    /**
     * Kept across view recreation, so onCreateView inflates only once and then reuses the same
     * view, list and adapter.
     */
    private View rootView;
    private AppDatabase repository;
    RecyclerView inboxList;
    LinearLayout emptyListMessage;
    SwipeRefreshLayout swipeRefresh;
    FloatingActionButton newMessageFab;
    private IntentFilter connectivityFilter;
    private NetworkReceiver errorBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            accountJson = new JSONObject(getArguments().getString("account"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        context = getContext();

        // Broadcasts the two heartbeat intents once each time the fragment is created.
        sendHeartbeats();

        repository = AppDatabase.getInstance(this.context.getApplicationContext());

        newMessageReceiver = new NewMessageReceiver();
        newMessageFilter = new IntentFilter();
        newMessageFilter.addAction("new_message_notification_action");
        // Registered in onResume and unregistered in onPause, so new-message updates only
        // follow the visible lifecycle.

        backClickReceiver = new ConversationBackReceiver();
        backClickFilter = new IntentFilter();
        backClickFilter.addAction("conversation_back_click_action");
        // Registered here and unregistered in onDestroy, so a latest message sent from a closed
        // conversation still updates the list while this fragment is paused. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps from reaching it.
        context.registerReceiver(backClickReceiver, backClickFilter, Context.RECEIVER_NOT_EXPORTED);

        // Registered with connectivityFilter in onResume; it is given the root layout id of the
        // host activity.
        errorBanner = new NetworkReceiver(getActivity(), R.id.root_layout, null);
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views, adapter and listeners below are only set up on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_inbox, container, false);
            newMessageFab = rootView.findViewById(R.id.fab_btn);
            inboxList = rootView.findViewById(R.id.inbox_list);
            swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
            emptyListMessage = rootView.findViewById(R.id.empty_list_msg);

            newMessageFab.hide();

            inboxList.setLayoutManager(new LinearLayoutManager(context));
            adapter = new InboxAdapter(context, accountJson);
            inboxList.setAdapter(adapter);

            swipeRefresh.setColorSchemeResources(R.color.swipe_refresh);

            // Posted so the refresh spinner is set only after the view is attached and laid out.
            swipeRefresh.post(() -> {
                refreshInbox();
            });

            // Passing false notifies the adapter without touching the empty-list message, which
            // keeps its layout state until the first load finishes.
            refreshEmptyState(false);

            setupFabListener();

            if(getActivity() instanceof CalronoLandingFragmentActivity) {
                inboxList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // canScrollVertically(-1) is true once the list has scrolled away from the
                        // top, so the toolbar shadow appears only then.
                        if (recyclerView.canScrollVertically(-1)) {
                            ((CalronoLandingFragmentActivity) getActivity()).toolbarShadow.setVisibility(View.VISIBLE);
                        } else {
                            ((CalronoLandingFragmentActivity) getActivity()).toolbarShadow.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that isn't registered throws, so failures are only printed.
            context.unregisterReceiver(backClickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            context.unregisterReceiver(errorBanner);
            context.unregisterReceiver(newMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume to match the unregistering in onPause, so the network banner
        // and new-message updates act only while the fragment is in front.
        context.registerReceiver(errorBanner, connectivityFilter);
        context.registerReceiver(newMessageReceiver, newMessageFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void openSelectUser(View view) {
        Intent intent = new Intent(context, SelectUserToMessage.class);
        startActivity(intent);
        ActivityTransitions.applyTransition(context);
    }

    private void sendHeartbeats() {
        Intent heartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        Intent mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");

        context.sendBroadcast(heartbeatIntent);
        context.sendBroadcast(mcsHeartbeatIntent);
    }

    /**
     * Offline, the spinner is stopped at once and the list comes from the database; online, the
     * spinner stays until the response handler stops it. The pull-to-refresh listener set
     * afterwards always asks the server.
     */
    private void refreshInbox() {
        swipeRefresh.setRefreshing(true);

        if (!JsonUtils.isNetworkAvailable(context)) {
            swipeRefresh.setRefreshing(false);
            loadOffline();
        } else {
            requestInbox();
        }

        swipeRefresh.setOnRefreshListener(() -> {
            requestInbox();
        });
    }

    private void requestInbox() {
        InboxResponseHandler inboxResponseHandler = new InboxResponseHandler();

        String url = MessagingConstants.inboxEndpoint;
        JSONObject params = new JSONObject();
        JsonUtils.putJson(params, ApiConfig.userIdKey, accountJson.optString("userId"));

        // The tag passed here must equal the case label in InboxResponseHandler, or the response
        // is ignored and the spinner keeps running.
        ApiRequestTask loadMessages = new ApiRequestTask(context, url, params, "messages inbox request", inboxResponseHandler, true, accountJson.optString("accountId"));
        loadMessages.execute();
    }

    private void loadOffline() {
        // The database read runs off the main thread, and the results are posted back to the UI
        // thread.
        Thread thread = new Thread(() -> {
            loadConversationsInBackground();
        });
        thread.start();
    }

    private void loadConversationsInBackground() {
        ArrayList inboxList = repository.getConversations();
        getActivity().runOnUiThread(() -> addConversations(inboxList));
    }

    private void addConversations(ArrayList messagesArray) {
        // An empty database result leaves the adapter and the empty-list message unchanged.
        if (messagesArray.size() > 0) {
            adapter.setItems(messagesArray);
            refreshEmptyState(false);
        }
    }

    private void setupFabListener() {
        newMessageFab.setOnClickListener(view -> openSelectUser(view));
    }

    private void saveConversations() {
        repository.putConversations(adapter.getItems());
    }

    /**
     * The adapter is always notified; the empty-list message is only shown or hidden when
     * showWhenNoItem is true.
     */
    private void refreshEmptyState(boolean showWhenNoItem) {
        // the empty-list message is only toggled when asked to
        if(showWhenNoItem) {
            if(adapter.getItemCount() == 0) {
                emptyListMessage.setVisibility(View.VISIBLE);
            } else {
                emptyListMessage.setVisibility(View.GONE);
            }
        }

        adapter.notifyDataSetChanged();
        adapter.refreshState();
    }

    /**
     * Finds the conversation with the same "_id". If its latest message id is unchanged, the
     * conversation is marked read and stays in place. Otherwise the old entry is removed and the
     * given object is inserted at the top. With no match, the conversation is treated as new and
     * inserted at the top.
     */
    private void updateConversation(JSONObject latestMessage, boolean isNewMessage) {
        String conversationId = latestMessage.optString("_id", null);
        for(int index = 0; index < adapter.getItemCount(); index++) {
            JSONObject conversation = adapter.getItem(index);
            if (conversation.optString("_id").equals(conversationId)) {
                JSONObject existingMessage = conversation.optJSONObject("message");
                JSONObject newMessage = latestMessage.optJSONObject("message");
                if(existingMessage.optString("_id").equals(newMessage.optString("_id"))) {
                    JsonUtils.putJson(conversation, "unread", 0);
                    refreshEmptyState(true);
                    return;
                } else {
                    // a different latest message: for a new message, add the existing unread count
                    // to the new one before the conversation is moved to the top
                    if(isNewMessage) {
                        // Existing unread 2 plus a broadcast carrying 3 message ids gives 5.
                        Integer conversationUnreadCount = conversation.optInt("unread", 0);
                        Integer latestMessageUnreadCount = latestMessage.optInt("unread");
                        JsonUtils.putJson(latestMessage, "unread", (conversationUnreadCount + latestMessageUnreadCount));
                    } else {
                        // update from the conversation screen: clear the unread count
                        JsonUtils.putJson(latestMessage, "unread", 0);
                    }
                    adapter.removeItem(index);
                    break;
                }
            }
        }

        // Reached after a removal or when no conversation matched.
        adapter.addItem(0, latestMessage);
        refreshEmptyState(true);
    }

    /**
     * Saves the adapter's current items on a new thread so the database write stays off the UI
     * thread.
     */
    private void persistAsync() {
        Thread thread = new Thread(() -> {
            saveConversations();
        });
        thread.start();
    }

    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds a conversation shaped like the server's entries: "user" from "by", "unread"
            // as the count of "message_ids", and the message "_id" as the last id. For example,
            // ids ["a","b"] give unread 2 and message id "b".
            JSONObject newMessageObj = JsonUtils.parseJson(intent.getStringExtra("new_message_json"));

            if (newMessageObj.optString("accountId").equals(accountJson.optString("accountId"))) {
                JSONObject user = newMessageObj.optJSONObject("by");
                JSONObject convoJson = new JSONObject();
                JsonUtils.putJson(convoJson, "user", user);
                JsonUtils.putJson(convoJson, "at", newMessageObj.optString("at"));
                JsonUtils.putJson(convoJson, "_id", newMessageObj.optString("conversation_id"));
                JSONArray messages = newMessageObj.optJSONArray("message_ids");
                JsonUtils.putJson(convoJson, "unread", messages.length());

                JSONObject msgObject = new JSONObject();
                JsonUtils.putJson(msgObject, "at", newMessageObj.optString("at"));
                JsonUtils.putJson(msgObject, "text", newMessageObj.optString("text"));
                JsonUtils.putJson(msgObject, "from", user.optString("_id"));
                JsonUtils.putJson(msgObject, "to", accountJson.optString("userId"));
                JsonUtils.putJson(msgObject, "conversation_id", newMessageObj.optString("conversation_id"));
                JsonUtils.putJson(msgObject, "_id", messages.optString(messages.length() - 1));

                JsonUtils.putJson(convoJson, "message", msgObject);

                updateConversation(convoJson, true);
            }
        }
    }

    private class InboxResponseHandler implements ResponseCallback {
        @Override
        public void onResult(JSONObject response, String requestTag) {
            // A null response, or one without "result", only stops the spinner and keeps the
            // current list.
            JSONObject result = null;
            if (response != null) {
                result = response.optJSONObject("result");
            }

            switch (requestTag) {
                case "messages inbox request":
                    swipeRefresh.setRefreshing(false);

                    if (result != null) {
                        JSONArray conversations = result.optJSONArray("conversations");

                        if (conversations != null) {
                            adapter.setItems(JsonUtils.toList(conversations));
                            refreshEmptyState(true);
                            // Saving each successful load lets loadOffline show it later without a
                            // network.
                            persistAsync();
                        }
                    }

                    break;
                default:

            }
        }
    }

    private class ConversationBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                JSONObject latestMessageJson = JsonUtils.parseJson(intent.getStringExtra("latest_message_json"));
                // Broadcasts for other accounts are dropped; passing false to updateConversation
                // sets the unread count to 0, since the user has just viewed the conversation.
                if (!latestMessageJson.optString("accountId").equals(accountJson.optString("accountId"))) {
                    return;
                }

                updateConversation(latestMessageJson, false);
            }
        }
    }
}
