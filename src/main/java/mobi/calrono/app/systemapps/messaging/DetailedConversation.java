/*
 * Runs one conversation screen. onCreate parses the account and the user from the intent, wires
 * the input, draw and send buttons, and loads the messages. Each successful send reloads the whole
 * list through loadMessages and showMessages. Text mode and draw mode share one send button. In
 * text mode its state follows the trimmed input text; in draw mode it follows hasDrawing. The
 * button is disabled while a send is in flight.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.NewPostTask;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.myday.utils.MessageSender;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Conversation with one user ("user", a JSON object with "_id" and "name"), for the account in
 * "accountDetailsDto". The conversation's messages come from the server, oldest first. A message
 * is typed, or drawn on the free-draw pad; send is enabled while there is something to send.
 * Leaving it tells the inbox the conversation's latest message.
 */
public class DetailedConversation extends BaseActivity {

    JSONObject accountDetails;
    String userString;
    JSONObject user;
    ListView messagesList;
    ArrayAdapter<String> messagesAdapter;
    Toolbar toolbar;
    EditText messageInput;
    ImageView sendButton;
    ImageView drawButton;
    public ImageView colorIndicator;
    LinearLayout freeDrawLayout;
    FreeDrawFragment freeDrawFragment;
    /**
     * Read when entering draw mode and when sending. It is cleared after a drawing is sent.
     */
    public boolean hasDrawing;
    boolean drawMode;
    /**
     * The last message of the latest load. It stays null until a load returns at least one
     * message.
     */
    JSONObject latestMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_conversation);
        accountDetails = JsonUtils.parseObject(getIntent().getStringExtra("accountDetailsDto"));
        userString = getIntent().getStringExtra("user");
        user = JsonUtils.parseObject(userString);

        toolbar = findViewById(R.id.tool_bar);
        messageInput = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.sendButton);
        drawButton = findViewById(R.id.drawButton);
        colorIndicator = findViewById(R.id.colorIndicator);
        freeDrawLayout = findViewById(R.id.freeDrawLayout);
        messagesList = findViewById(R.id.messagesList);
        messagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        messagesList.setAdapter(messagesAdapter);

        setSupportActionBar(toolbar);
        setTitle(user != null ? user.optString("name") : "");
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The input starts empty, so send starts disabled.
        disableSend();
        messageInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // In draw mode the typed text does not decide the send state, so edits are ignored
                // there.
                if (!drawMode) {
                    if (s.toString().trim().length() > 0) enableSend();
                    else disableSend();
                }
            }
        });
        drawButton.setOnClickListener(v -> toggleDrawMode());
        sendButton.setOnClickListener(v -> send());
        loadMessages();
    }

    /**
     * Asks the server for the conversation's messages and shows each as "sender: text".
     */
    private void loadMessages() {
        JSONObject params = new JSONObject();
        // The user's own id goes under ApiConfig.userIdKey and the other user's "_id" under
        // "user_id". With no user, an empty id is sent.
        JsonUtils.putJson(params, ApiConfig.userIdKey, accountDetails.optString("userId"));
        JsonUtils.putJson(params, "user_id", user != null ? user.optString("_id") : "");
        new ApiRequestTask(this, MessagingConstants.conversationEndpoint, params, "conversation request",
                (response, requestTag) -> showMessages(response), true, accountDetails.optString("accountId")).execute();
    }

    private void showMessages(JSONObject response) {
        JSONObject result = response != null ? response.optJSONObject("result") : null;
        JSONArray messages = result != null ? result.optJSONArray("messages") : null;
        // A failed request, or a reply without messages, leaves the current list as it is.
        if (messages == null) return;
        messagesAdapter.clear();
        // For an empty array this reads index -1 and gets null, so finish sends no broadcast.
        latestMessage = messages.optJSONObject(messages.length() - 1);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            // Messages whose "from" is the account's own user id are labelled with the "you"
            // string; all others get the other user's name.
            String sender = message.optString("from").equals(accountDetails.optString("userId"))
                    ? getString(R.string.you) : user.optString("name");
            // A drawing has no text to show, so it appears as the draw label.
            String text = message.optString("type").equals("drawing") ? getString(R.string.draw) : message.optString("text");
            messagesAdapter.add(sender + ": " + text);
        }
    }

    /**
     * The inbox's ConversationBackReceiver takes the latest message as the conversation's row, read.
     */
    @Override
    public void finish() {
        // Leaving before any load has returned a message sends nothing.
        if (latestMessage != null) {
            JSONObject conversation = new JSONObject();
            JsonUtils.putJson(conversation, "_id", latestMessage.optString("conversation_id"));
            JsonUtils.putJson(conversation, "user", user);
            JsonUtils.putJson(conversation, "at", latestMessage.optString("at"));
            JsonUtils.putJson(conversation, "message", latestMessage);
            JsonUtils.putJson(conversation, "accountId", accountDetails.optString("accountId"));
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(new Intent("conversation_back_click_action").setPackage(getPackageName())
                    .putExtra("latest_message_json", conversation.toString()));
        }
        super.finish();
    }

    /**
     * The pad drives the send state and the colour indicator through its title bar.
     */
    private void toggleDrawMode() {
        drawMode = !drawMode;
        if (drawMode) {
            // The pad is created and attached only once, then just shown or hidden, so a drawing
            // survives switching back to text.
            if (freeDrawFragment == null) {
                freeDrawFragment = new FreeDrawFragment();
                Bundle args = new Bundle();
                args.putBoolean("freedrawTitleBar", true);
                args.putBoolean("colorsBar", true);
                args.putBoolean("brushSizeBar", true);
                freeDrawFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.freeDrawContainer, freeDrawFragment).commit();
            }
            freeDrawLayout.setVisibility(View.VISIBLE);
            messageInput.setVisibility(View.GONE);
            colorIndicator.setVisibility(View.VISIBLE);
            // The send state is recomputed for the mode being entered: hasDrawing in draw mode,
            // and the trimmed input text otherwise.
            if (hasDrawing) enableSend();
            else disableSend();
        } else {
            freeDrawLayout.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            colorIndicator.setVisibility(View.GONE);
            if (messageInput.getText().toString().trim().length() > 0) enableSend();
            else disableSend();
        }
    }

    public void enableSend() {
        sendButton.setEnabled(true);
        sendButton.setAlpha(1f);
    }

    public void disableSend() {
        sendButton.setEnabled(false);
        // A disabled send button is also dimmed to 40% opacity.
        sendButton.setAlpha(0.4f);
    }

    /**
     * A drawing is saved as a picture, uploaded the way a post's images are, and sent as a
     * "drawing" message holding the name the server gave the file; text is sent as a "text"
     * message.
     */
    private void send() {
        if (drawMode) {
            if (!hasDrawing) return;
            // Send is disabled before the asynchronous work starts, so the same content cannot be
            // sent again while it is in flight. A failure turns it back on.
            disableSend();
            uploadDrawing(freeDrawFragment.saveToFile());
            return;
        }
        String content = messageInput.getText().toString().trim();
        // Text made only of whitespace is not sent.
        if (content.equals("")) return;
        disableSend();
        sendMessage("text", content);
    }

    private void uploadDrawing(Uri drawing) {
        JSONObject data = new JSONObject();
        // The request carries the upload endpoint and the file Uri. NewPostTask runs on a thread
        // of its own.
        JsonUtils.putJson(data, "images", new JSONArray().put(drawing.toString()));
        JSONObject upload = new JSONObject();
        JsonUtils.putJson(upload, "url", MessagingConstants.uploadEndpoint);
        JsonUtils.putJson(upload, "data", data);
        new Thread(new NewPostTask(this, (response, statusCode) -> {
            // Only a 200 status whose reply holds a non-empty result name counts as uploaded.
            // Anything else turns send back on and shows the not-sent toast.
            JSONObject answer = statusCode == 200 ? JsonUtils.parseObject(response) : null;
            JSONObject result = answer != null ? answer.optJSONObject("result") : null;
            if (result != null && !result.optString("name").equals("")) {
                sendMessage("drawing", result.optString("name"));
            } else {
                enableSend();
                Toast.makeText(getApplicationContext(), R.string.message_not_sent, Toast.LENGTH_LONG).show();
            }
        }, 2, accountDetails.optString("accountId"), upload, "drawing")).start();
    }

    private void sendMessage(String type, String content) {
        MessageSender.sendMessage(type, content, accountDetails, userString, new ResponseCallback() {
            @Override
            public void onResult(JSONObject response, String requestTag) {
                if (response != null && response.optBoolean("success")) {
                    if (drawMode) {
                        // After a drawing is sent, the canvas is cleared and hasDrawing is reset,
                        // so send stays off until something new is drawn.
                        freeDrawFragment.resetCanvas();
                        hasDrawing = false;
                        disableSend();
                    } else {
                        // Clearing the input fires the text watcher, which disables send for the
                        // now empty text.
                        messageInput.setText("");
                    }
                    // The whole conversation is fetched again, so the sent message appears among
                    // the server's messages and latestMessage is updated with it.
                    loadMessages();
                } else {
                    // On failure the text or drawing is left in place, so the user can try sending
                    // it again.
                    enableSend();
                    Toast.makeText(getApplicationContext(), R.string.message_not_sent, Toast.LENGTH_LONG).show();
                }
            }
        }, this);
    }
}
