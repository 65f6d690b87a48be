package mobi.calrono.app.systemapps.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.myday.utils.MessageSender;

import org.json.JSONObject;

/**
 * Conversation with one user ("user", a JSON object with "_id" and "name"), for the account in
 * "accountDetailsDto". A message is typed, or drawn on the free-draw pad; send is enabled while
 * there is something to send.
 */
public class DetailedConversation extends BaseActivity {

    JSONObject accountDetails;
    String userString;
    Toolbar toolbar;
    EditText messageInput;
    ImageView sendButton;
    ImageView drawButton;
    public ImageView colorIndicator;
    LinearLayout freeDrawLayout;
    FreeDrawFragment freeDrawFragment;
    public boolean hasDrawing;
    boolean drawMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_conversation);
        accountDetails = JsonUtils.parseObject(getIntent().getStringExtra("accountDetailsDto"));
        userString = getIntent().getStringExtra("user");
        JSONObject user = JsonUtils.parseObject(userString);

        toolbar = findViewById(R.id.tool_bar);
        messageInput = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.sendButton);
        drawButton = findViewById(R.id.drawButton);
        colorIndicator = findViewById(R.id.colorIndicator);
        freeDrawLayout = findViewById(R.id.freeDrawLayout);

        setSupportActionBar(toolbar);
        toolbar.setTitle(user != null ? user.optString("name") : "");
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(v -> finish());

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
                if (!drawMode) {
                    if (s.toString().trim().length() > 0) enableSend();
                    else disableSend();
                }
            }
        });
        drawButton.setOnClickListener(v -> toggleDrawMode());
        sendButton.setOnClickListener(v -> send());
    }

    /**
     * The pad drives the send state and the colour indicator through its title bar.
     */
    private void toggleDrawMode() {
        drawMode = !drawMode;
        if (drawMode) {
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
        sendButton.setAlpha(0.4f);
    }

    /**
     * A drawing is saved as a picture and sent as a "drawing" message holding its file; text is
     * sent as a "text" message.
     */
    private void send() {
        String type;
        String content;
        if (drawMode) {
            if (!hasDrawing) return;
            Uri drawing = freeDrawFragment.saveToFile();
            type = "drawing";
            content = drawing.toString();
        } else {
            content = messageInput.getText().toString().trim();
            if (content.equals("")) return;
            type = "text";
        }
        disableSend();
        MessageSender.sendMessage(type, content, accountDetails, userString, new ResponseCallback() {
            @Override
            public void onResult(JSONObject response, String requestTag) {
                if (response != null && response.optBoolean("success")) {
                    if (drawMode) {
                        freeDrawFragment.resetCanvas();
                        hasDrawing = false;
                        disableSend();
                    } else {
                        messageInput.setText("");
                    }
                } else {
                    enableSend();
                    Toast.makeText(getApplicationContext(), R.string.message_not_sent, Toast.LENGTH_LONG).show();
                }
            }
        }, this);
    }
}
