/*
 * Runs a mail compose screen. The text editor, recipient fields, attachment list and From selector
 * are bound and filled from the launching intent, and the finished form is turned into one JSON
 * payload for EmailSender. The same payload-building step runs once at the end of onCreate to
 * store a baseline draft. Later runs compare against that baseline to decide whether closing needs
 * a discard prompt, and the send action reuses it. Sign-in results come back as VIEW intents that
 * replace the email provider account, and a send that succeeds caches the result off the main
 * thread before the screen closes with RESULT_OK.
 */
package mobi.calrono.app.email;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.email.models.Attachments;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.PhoneListSheet;
import mobi.calrono.appsv2.PhoneSelectListener;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;

public class NewMailActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance: handleAuthRedirect copies it into the To field
     * after a successful sign-in and then sets it to null so it is applied only once.
     */
    public static JSONArray pendingRecipients;
    /**
     * Request code passed to startActivityForResult by launchFilePicker; onActivityResult ignores
     * results carrying any other code.
     */
    final int pickFileRequestCode = 1;
    /**
     * The limit applies to the running total of all picked files, not to each file: 25 * 1024 *
     * 1024 = 26,214,400 bytes.
     */
    final long maxAttachmentBytes = 25 * 1024 * 1024; // 25MB

    ThemeConfig appBarConfig;
    Toolbar toolbar;
    ImageView fromArrow;
    TextView fromText, attachmentCount;
    EditText subjectField;
    RichEditor messageEditor;
    RelativeLayout fromLayout;
    View subjectRow;
    private RecyclerView attachmentsList;
    String appId,appCode, recordId, messageId, threadId;
    ImageView boldButton, italicButton, underlineButton, strikeButton,
            unorderedListButton, orderedListButton, indentButton, outdentButton;
    LinearLayoutManager layoutManager;
    ComposeAttachmentAdapter attachmentAdapter;
    EmailSender sender;
    RecipientField toRecipients, ccRecipients;
    JSONObject emailProvider;
    /**
     * Running byte total of the files added through addAttachment, checked against
     * maxAttachmentBytes before each new file. Forwarded attachments added in prefillForward are
     * not counted here.
     */
    long attachmentBytes;
    ProgressDialog progressDialog;
    /**
     * Baseline payload captured at the end of onCreate; hasUnsavedChanges compares a freshly built
     * payload against it, so any prefilled subject, body or recipients do not count as edits.
     */
    JSONObject originalDraft=new JSONObject();

    @Override
    public String getScreenTitle()
    {
        // No title comes from here; onCreateOptionsMenu sets the toolbar title itself.
        return null;
    }

    // 🔹 Setup toolbar
    public void setupActionBar() {
        // toolbarController must be built before applyTheme and setSupportActionBar, and before
        // onCreateOptionsMenu calls getToolbarController().
        appBarConfig = ThemeConfig.create(getApplicationContext(), 1);
        toolbarController = new ToolbarController(toolbar, appBarConfig);
        applyTheme(appBarConfig.statusBarColor);
        setSupportActionBar(toolbar);
    }

    // 🔹 Handle file picker result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Results from other requests, cancelled picks and empty intents all fall through with no
        // change.
        if (requestCode == pickFileRequestCode && resultCode == RESULT_OK && resultData != null) {
            // A single pick arrives as getData(); when EXTRA_ALLOW_MULTIPLE was used and several
            // files were chosen, the URIs arrive in ClipData instead, and each one passes through
            // addAttachment separately.
            if (resultData.getData() != null) {
                addAttachment(resultData.getData());
            } else {
                ClipData clipData = resultData.getClipData();
                for (int i = 0; clipData != null && i < clipData.getItemCount(); i++) {
                    addAttachment(clipData.getItemAt(i).getUri());
                }
            }
        }
    }

    // 🔹 Add attachment if within size limit
    private void addAttachment(Uri uri) {
        // DocumentFile gives the size and display name for a content URI without opening the file.
        DocumentFile file = DocumentFile.fromSingleUri(this, uri);

        // A file that would push the total past the limit is rejected with a toast and not
        // counted. For example, with 20 MB already attached, a 6 MB file gives 26 MB, which is
        // more than 25 MB, so it is refused; a 4 MB file would be accepted and the total becomes
        // 24 MB.
        if (attachmentBytes + file.length() > maxAttachmentBytes) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.email_file_size_limit_exceeded),
                    Toast.LENGTH_LONG).show();
        } else {
            attachmentBytes += file.length();
            String name = file.getName();
            // Falls back to the URI's last path segment, then to an empty name, so the substring
            // below never runs on null.
            if (name == null) name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
            // Takes the text after the last dot: "report.final.pdf" gives "pdf". A name with no
            // dot gives lastIndexOf of -1, so index 0 is used and the whole name becomes the
            // extension, for example "README".
            String ext = name.substring(name.lastIndexOf(".") + 1);
            // Returns null for extensions MimeTypeMap does not know, so the attachment can carry a
            // null MIME type.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            // The final false marks a locally picked file, as opposed to forwarded ones, which
            // prefillForward flags with set_forwarded(true).
            Attachments attachment = new Attachments(uri.toString(), mime, name, ext, file.length(), false);
            attachmentAdapter.add(attachment);
        }
    }

    // 🔹 Load configured email accounts
    private JSONArray getEmailAccounts() {
        return JsonUtils.getAccounts(emailProvider);
    }

    // 🔹 Read incoming intent extras
    private void readIntentExtras() {
        if (getIntent().getStringExtra("subject") != null)
            subjectField.setText(getIntent().getStringExtra("subject"));

        // In forward mode the body is skipped here because prefillForward later builds it,
        // wrapping the same "message" extra in a forwarded-message header.
        if (!getIntent().getBooleanExtra("forward", false) &&
                getIntent().getStringExtra("message") != null)
            messageEditor.setHtml(getIntent().getStringExtra("message"));

        appCode = getIntent().getStringExtra("app_code");
        recordId = getIntent().getStringExtra("_id");

        messageId = getIntent().getStringExtra("message-id");
        threadId = getIntent().getStringExtra("thread_id");
        appId=getIntent().getStringExtra("appId");

        // emailProvider can be replaced later by handleAuthRedirect. getEmailAccounts and the
        // expired-credential branch of sendCallback both read whichever value is current.
        emailProvider = JsonUtils.parseObject(getIntent().getStringExtra("email_provider"));
    }

    // 🔹 Handle OAuth2 callback
    private void handleAuthRedirect(Uri oauth2CallBackResponse) {
        if (oauth2CallBackResponse != null) {
            // An "error" query parameter means sign-in failed; its text is shown as is and the
            // screen closes.
            if (oauth2CallBackResponse.getQueryParameter("error") != null) {
                Toast.makeText(getApplicationContext(),
                        oauth2CallBackResponse.getQueryParameter("error"),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.authenticated_successfully, Toast.LENGTH_LONG).show();
                String email = oauth2CallBackResponse.getQueryParameter("email");
                // Builds a new provider account from the returned email and the current account
                // id; setupFromAccount then lists its addresses in the From row.
                emailProvider = JsonUtils.createAccount(getApplicationContext(), getAccountId(), email, "google");
                // Restores recipients that were stored statically before sign-in; clearing the
                // field afterwards keeps a later redirect from applying them again.
                if (pendingRecipients != null) {
                    toRecipients.setAddresses(JsonUtils.normalizeAddresses(pendingRecipients));
                    pendingRecipients = null;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back button through the same unsaved-changes check as the toolbar
        // close icon.
        onCloseRequested();
    }

    // 🔹 Warn user if unsaved changes exist
    private void onCloseRequested() {
        // Building the payload for this comparison also commits any valid address still typed in
        // the To or CC input, because buildEmailPayload does that as a side effect.
        if (hasUnsavedChanges()) {
            DialogUtils.showConfirmDialog(
                    this,
                    getResources().getString(R.string.discard_changes),
                    R.drawable.icon_discard_header,
                    getResources().getColor(R.color.logout_header),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    },
                    getResources().getString(R.string.cancel),
                    getResources().getString(R.string.discard)
            );
        } else {
            finish();
        }
    }

    // 🔹 Prefill forward message and attachments
    private void prefillForward() {
        // The header lists From, Date, Subject and To taken from intent extras; the original
        // message HTML follows the closing paragraph tag. Extras that are missing are appended as
        // the text "null" by StringBuilder.
        StringBuilder forwardText = new StringBuilder();
        forwardText.append("<br>");
        forwardText.append("<br>");
        forwardText.append("<p>");
        forwardText.append("---------- "+"Forwarded message"+" ---------");
        forwardText.append("<br>");
        forwardText.append("From: ").append(getIntent().getStringExtra("fromAddress"));
        forwardText.append("</br>");
        forwardText.append("Date: ").append(getIntent().getStringExtra("date"));
        forwardText.append("<br>");
        forwardText.append("Subject: ").append(getIntent().getStringExtra("subject"));
        forwardText.append("</br>");
        forwardText.append("To: ").append(getIntent().getStringExtra("toAddress"));
        forwardText.append("</p>");
        forwardText.append(getIntent().getStringExtra("message"));

        messageEditor.setHtml(forwardText.toString());

        // Forwarded attachments are flagged so they can be told apart from newly picked files, and
        // they are added without checking maxAttachmentBytes.
        ArrayList<Attachments> forwardedAttachments =
                getIntent().getParcelableArrayListExtra("attachments");

        if (forwardedAttachments != null && forwardedAttachments.size() > 0) {
            for (Attachments attachment : forwardedAttachments) {
                attachment.set_forwarded(true);
            }
            attachmentAdapter.addAll(forwardedAttachments);
        }
    }

    // 🔹 Prefill reply message
    private void prefillReply() {
        // The subject is locked in reply mode, so the subject passed in the "subject" extra is
        // kept unchanged.
        subjectField.setEnabled(false);
        toRecipients.reset();
        String replyTo = getIntent().getStringExtra("from_mail");

        StringBuilder rep = new StringBuilder();
        rep.append("<br>");
        rep.append("<br>");
        rep.append("<div>");
        // Builds a quoted-reply block: the date, the sender shown as a mailto link inside &lt; and
        // &gt;, then the earlier message from the "replay_message" extra inside a left-bordered
        // blockquote.
        rep.append(getIntent().getStringExtra("date"))
                .append(" &lt;<a href=\"mailto:").append(replyTo).append("\">")
                .append(replyTo)
                .append("</a>&gt; wrote:")
                .append("<br>")
                .append("</div>")
                .append("<blockquote style=\"margin:0px 0px 0px 0.8ex;border-left-width:1px;border-left-style:solid;border-left-color:rgb(204,204,204);padding-left:1ex\">")
                .append(getIntent().getStringExtra("replay_message"))
                .append("<br>")
                .append("</blockquote></div\n");

        messageEditor.setHtml(rep.toString());
    }

    // 🔹 Decide prefilled message type
    private void prefillMessage() {
        // Reply is checked first, so an intent that has a "message-id" extra and forward set to
        // true is handled as a reply.
        if (isReply()) {
            prefillReply();
        } else if (isForward()) {
            prefillForward();
        } else {
            toRecipients.reset();
            // Only a new blank message gets the placeholder text and an 80-unit editor height;
            // reply and forward bodies already contain text.
            messageEditor.setPlaceholder(getString(R.string.compose_email));
            messageEditor.setEditorHeight(80);
        }
    }

    // 🔹 Update format controls based on selection
    private void updateFormatState(String content, List<RichEditor.Type> types) {
        // Called by the editor with the formatting active at the cursor. Each tag is first set to
        // the opposite of the wanted state, and the following toggle flips it back while
        // repainting the background. For example, if BOLD is in types, the tag becomes null, and
        // toggleBold then draws the selected background and sets "selected".
        if (types != null) {
            // A null types list leaves all button states as they were.
            if (types.contains(RichEditor.Type.BOLD)) {
                boldButton.setTag(null);
            } else {
                boldButton.setTag("selected");
            }
            toggleBold();

            if (types.contains(RichEditor.Type.ITALIC)) {
                italicButton.setTag(null);
            } else {
                italicButton.setTag("selected");
            }
            toggleItalic();

            if (types.contains(RichEditor.Type.UNDERLINE)) {
                underlineButton.setTag(null);
            } else {
                underlineButton.setTag("selected");
            }
            toggleUnderline();

            if (types.contains(RichEditor.Type.STRIKETHROUGH)) {
                strikeButton.setTag(null);
            } else {
                strikeButton.setTag("selected");
            }
            toggleStrikethrough();

            if (types.contains(RichEditor.Type.ORDEREDLIST)) {
                orderedListButton.setTag(null);
            } else {
                orderedListButton.setTag("selected");
            }
            toggleOrderedList();

            if (types.contains(RichEditor.Type.UNORDEREDLIST)) {
                unorderedListButton.setTag(null);
            } else {
                unorderedListButton.setTag("selected");
            }
            toggleUnorderedList();
        }
    }

    // 🔹 Check if form has unsaved changes
    private boolean hasUnsavedChanges() {
        // The payload is rebuilt from the current fields and compared with the baseline taken in
        // onCreate.
        JSONObject updatedEmailPayload = buildEmailPayload();
        JsonParser parser = new JsonParser();

        // Both objects are parsed into Gson trees and compared as trees rather than as serialized
        // text.
        JsonElement originalJson = parser.parse(originalDraft.toString());
        JsonElement updatedJson = parser.parse(updatedEmailPayload.toString());

        // Any difference in from, recipients, subject, body or attachments counts as unsaved.
        return !originalJson.equals(updatedJson);
    }

    // 🔹 Hide send progress dialog
    private void hideProgress() {
        // The null check covers closing paths where showProgress was never called.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // 🔹 View binding
    private void bindViews() {
        toolbar = findViewById(R.id.tool_bar);
        fromArrow = findViewById(R.id.iv_arrow_from);
        fromText = findViewById(R.id.tv_from);
        subjectField = findViewById(R.id.et_subject);
        messageEditor = findViewById(R.id.et_message);
        fromLayout = findViewById(R.id.rl_from);
        subjectRow = findViewById(R.id.rl_subject);

        boldButton = findViewById(R.id.bold);
        italicButton = findViewById(R.id.italic);
        underlineButton = findViewById(R.id.underline);
        strikeButton = findViewById(R.id.strike);
        unorderedListButton = findViewById(R.id.uList);
        orderedListButton = findViewById(R.id.ol);
        indentButton = findViewById(R.id.indent);
        outdentButton = findViewById(R.id.outdent);

        attachmentsList = findViewById(R.id.rv_attachments);
        attachmentCount = findViewById(R.id.tv_attachment_count);
        // Attachments are shown as a vertical list inside the compose form.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        attachmentsList.setLayoutManager(layoutManager);

        // The adapter's attachments list is the data source both for the UI and for the
        // "attachments" entry in buildEmailPayload.
        attachmentAdapter = new ComposeAttachmentAdapter(this);
        attachmentsList.setAdapter(attachmentAdapter);

        messageEditor.setPadding(0, 16, 0, 0);
    }

    // 🔹 Check if it's forward mode
    private boolean isForward() {
        return getIntent().getBooleanExtra("forward", false);
    }

    // 🔹 Validate email form inputs
    private boolean validateForm() {
        // At least one recipient is needed: either a committed To address or non-blank text still
        // being typed in the To input.
        if ((toRecipients.getAddresses() == null || toRecipients.getAddresses().length() <= 0)
                && (toRecipients.getInput() == null || toRecipients.getInput().trim().equals(""))) {
            Toast.makeText(getApplicationContext(), R.string.atleast_one_recipient, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Text left in the To input must be a full email address. A valid one is committed as a
        // recipient before sending; an invalid one blocks the send and is shown in the toast.
        if (toRecipients.getInput() != null && !toRecipients.getInput().equals("")) {
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(toRecipients.getInput()).matches()) {
                Toast.makeText(
                        getApplicationContext(),
                        String.format(getString(R.string.address_invalid), toRecipients.getInput()),
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            } else {
                // Because validateForm commits the address here, the payload built right after it
                // in onOptionsItemSelected already includes it.
                toRecipients.addRecipient(toRecipients.getInput());
                toRecipients.commit();
            }
        }

        if (ccRecipients.getInput() != null && !ccRecipients.getInput().equals("")) {
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(ccRecipients.getInput()).matches()) {
                Toast.makeText(
                        getApplicationContext(),
                        String.format(getString(R.string.address_invalid), ccRecipients.getInput()),
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            } else {
                ccRecipients.addRecipient(ccRecipients.getInput());
                ccRecipients.commit();
            }
        }

        // A blank subject blocks sending here, even though buildEmailPayload would substitute "(no
        // subject)"; that substitute only affects the draft comparison.
        if (subjectField.getText() == null || subjectField.getText().toString().trim().equals("")) {
            Toast.makeText(getApplicationContext(), R.string.subject_required, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (messageEditor.getHtml() == null) {
            Toast.makeText(getApplicationContext(), R.string.mail_body_required, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The HTML is converted to plain text and every whitespace character is removed; a body
        // such as "<p><br></p>" becomes an empty string and is rejected.
        if (Html.fromHtml(messageEditor.getHtml()).toString().replaceAll("\n", "").replaceAll("\\s", "").equals("")) {
            Toast.makeText(getApplicationContext(), R.string.mail_body_required, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private boolean isReply() {
        // Reply mode depends only on the "message-id" extra that readIntentExtras stored.
        return (messageId != null);
    }

    private void onNavigationClick(View view) {
        onCloseRequested();
    }

    private void onEditorLoaded(boolean initialLoad) {
        // Focus and the soft keyboard are applied only on the editor's first load, not on later
        // reloads.
        if (initialLoad) {
            messageEditor.focusEditor();

            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInputFromWindow(
                    messageEditor.getWindowToken(),
                    InputMethodManager.SHOW_IMPLICIT,
                    0
            );
        }
    }

    // 🔹 Open file picker (Samsung vs Others)
    private void launchFilePicker() {
        // On devices whose manufacturer string matches this value, a vendor-specific pick action
        // with a CONTENT_TYPE extra is used; it does not request multiple selection.
        if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
            Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
            myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(myFilesIntent, pickFileRequestCode);
        } else {
            Intent intent = new Intent();
            // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE can return several files, which
            // onActivityResult reads from ClipData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(
                        Intent.ACTION_OPEN_DOCUMENT,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            } else {
                intent = new Intent(
                        Intent.ACTION_GET_CONTENT,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );
            }
            // The wildcard type replaces the images-only restriction implied by the MediaStore
            // URI, so any file type can be picked.
            intent.setType("*/*");
            // Asks the picker to offer only content already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, pickFileRequestCode);
        }
    }

    // 🔹 Setup recipient fields and sender
    private void setupRecipients() {
        // The To field's third argument follows forward mode, while CC always passes true.
        toRecipients = new RecipientField(
                getApplicationContext(),
                findViewById(R.id.rl_to),
                isForward()
        );
        ccRecipients = new RecipientField(
                getApplicationContext(),
                findViewById(R.id.rl_cc),
                true
        );

        // Comma-style address strings from the intent are split and normalized into the JSON array
        // form that setAddresses takes.
        if (getIntent().getStringExtra("toEmail") != null) {
            JSONArray to = JsonUtils.splitAddresses(getIntent().getStringExtra("toEmail"));
            toRecipients.setAddresses(JsonUtils.normalizeAddresses(to));
        }
        if (getIntent().getStringExtra("cc") != null) {
            JSONArray cc = JsonUtils.splitAddresses(getIntent().getStringExtra("cc"));
            ccRecipients.setAddresses(JsonUtils.normalizeAddresses(cc));
        }

        // A launch that is itself a sign-in redirect is handled here, after the To field exists so
        // pending recipients can be restored into it.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) &&
                getIntent().getData() != null) {
            handleAuthRedirect(getIntent().getData());
        }

        // The sender is created once per screen; sendCallback receives its response.
        sender = new EmailSender(getApplicationContext(), getAccountId());
    }

    // 🔹 Build JSON payload for email
    private JSONObject buildEmailPayload() {
        // Only a typed address that matches the email pattern is committed; invalid text is left
        // in the input and is not part of the payload.
        if (toRecipients.getInput() != null && !toRecipients.getInput().equals("")) {
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(toRecipients.getInput()).matches()) {
                toRecipients.addRecipient(toRecipients.getInput());
                toRecipients.commit();
            }
        }
        if (ccRecipients.getInput() != null && !ccRecipients.getInput().equals("")) {
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(ccRecipients.getInput()).matches()) {
                ccRecipients.addRecipient(ccRecipients.getInput());
                ccRecipients.commit();
            }
        }

        JSONObject record = new JSONObject();
        JsonUtils.putSafe(record, "from", fromText.getText().toString());
        JsonUtils.putSafe(record, "to", toRecipients.getAddresses());
        JsonUtils.putSafe(record, "cc", ccRecipients.getAddresses());
        // A blank subject is saved as "(no subject)" so the stored draft never has an empty
        // subject.
        JsonUtils.putSafe(record, "subject",
                subjectField.getText().toString().trim().equals("") ?
                        "(no subject)" : subjectField.getText().toString().trim());
        JsonUtils.putSafe(record, "html_body", messageEditor.getHtml());
        // recordId is sent under both "_id" and "report_id".
        JsonUtils.putSafe(record, "_id", recordId);
        JsonUtils.putSafe(record, "report_id", recordId);
        JsonUtils.putSafe(record, "message-id", messageId);
        JsonUtils.putSafe(record, "thread_id", threadId);
        JsonUtils.putSafe(record, "app_code", appCode);
        JsonUtils.putSafe(record, "app_id", appId);

        // Attachments are serialized with Gson as a list of Attachments, turned into a string,
        // passed through JsonUtils.splitAddresses, and the result is stored; when there are none,
        // the key is left out.
        if (attachmentAdapter.attachments != null && attachmentAdapter.attachments.size() > 0) {
            JsonUtils.putSafe(record, "attachments", JsonUtils.splitAddresses(
                    new Gson().toJsonTree(
                            attachmentAdapter.attachments,
                            new TypeToken<ArrayList<Attachments>>() {}.getType()
                    ).toString()
            ));
        }

        return record;
    }

    // 🔹 Reset format buttons
    private void resetFormatButtons() {
        // Every button starts unselected. The tag is the state flag: null means off and "selected"
        // means on, and the toggle methods below read it.
        boldButton.setTag(null);
        boldButton.setBackgroundResource(R.drawable.compse_tools_bg_left);

        italicButton.setTag(null);
        italicButton.setBackgroundColor(getResources().getColor(R.color.compose_tool_bg));

        underlineButton.setTag(null);
        underlineButton.setBackgroundColor(getResources().getColor(R.color.compose_tool_bg));

        strikeButton.setTag(null);
        strikeButton.setBackgroundResource(R.drawable.compse_tools_bg_right);

        orderedListButton.setTag(null);
        orderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_right);

        unorderedListButton.setTag(null);
        unorderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_left);

        indentButton.setTag(null);
        outdentButton.setTag(null);
    }

    /**
     * Flips the bold state and paints the matching left-edge background.
     */
    private void toggleBold() {
        if (boldButton.getTag() == null) {
            boldButton.setBackgroundResource(R.drawable.compse_tools_bg_selected_left);
            boldButton.setTag("selected");
        } else {
            boldButton.setBackgroundResource(R.drawable.compse_tools_bg_left);
            boldButton.setTag(null);
        }
    }

    private void toggleItalic() {
        if (italicButton.getTag() == null) {
            italicButton.setBackgroundColor(
                    getResources().getColor(R.color.compose_tool_selected_bg));
            italicButton.setTag("selected");
        } else {
            italicButton.setBackgroundColor(
                    getResources().getColor(R.color.compose_tool_bg));
            italicButton.setTag(null);
        }
    }

    /**
     * Turning on the numbered list also clears the bullet list's state and background, so only one
     * list type looks active at a time.
     */
    private void toggleOrderedList() {
        if (orderedListButton.getTag() == null) {
            unorderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_right);
            unorderedListButton.setTag(null);

            orderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_selected_left);
            orderedListButton.setTag("selected");
        } else {
            orderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_left);
            orderedListButton.setTag(null);
        }
    }

    /**
     * Flips the strikethrough state and paints the matching right-edge background.
     */
    private void toggleStrikethrough() {
        if (strikeButton.getTag() == null) {
            strikeButton.setBackgroundResource(R.drawable.compse_tools_bg_selected_right);
            strikeButton.setTag("selected");
        } else {
            strikeButton.setBackgroundResource(R.drawable.compse_tools_bg_right);
            strikeButton.setTag(null);
        }
    }

    /**
     * Underline, like italic, uses a plain color rather than a shaped drawable.
     */
    private void toggleUnderline() {
        if (underlineButton.getTag() == null) {
            underlineButton.setBackgroundColor(
                    getResources().getColor(R.color.compose_tool_selected_bg));
            underlineButton.setTag("selected");
        } else {
            underlineButton.setBackgroundColor(
                    getResources().getColor(R.color.compose_tool_bg));
            underlineButton.setTag(null);
        }
    }

    /**
     * The mirror of toggleOrderedList: turning on bullets clears the numbered-list state.
     */
    private void toggleUnorderedList() {
        if (unorderedListButton.getTag() == null) {
            orderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_left);
            orderedListButton.setTag(null);

            unorderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_selected_right);
            unorderedListButton.setTag("selected");
        } else {
            unorderedListButton.setBackgroundResource(R.drawable.compse_tools_bg_right);
            unorderedListButton.setTag(null);
        }
    }

    // 🔹 Setup UI listeners
    private void setupListeners() {
        // Resetting first means the tags the toggle methods read start from a known null state.
        resetFormatButtons();

        subjectRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subjectField.requestFocus();
            }
        });

        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setBold();
                toggleBold();
            }
        });

        italicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setItalic();
                toggleItalic();
            }
        });

        underlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setUnderline();
                toggleUnderline();
            }
        });

        strikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setStrikeThrough();
                toggleStrikethrough();
            }
        });

        // The list buttons only send the command; their highlight is updated later by the
        // decoration listener through updateFormatState.
        unorderedListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setBullets();
            }
        });

        orderedListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setNumbers();
            }
        });

        indentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setIndent();
            }
        });

        outdentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageEditor.setOutdent();
            }
        });

        // Used to focus the editor and open the keyboard once the editor has finished its first
        // load.
        messageEditor.setOnInitialLoadListener(this::onEditorLoaded);

        // Each time the cursor or selection formatting changes, the toolbar buttons are re-synced
        // from the editor's reported types.
        messageEditor.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {
            @Override
            public void onStateChangeListener(String text, List<RichEditor.Type> types) {
                updateFormatState(text, types);
            }
        });
    }

    // 🔹 Configure from account
    private void setupFromAccount() {
        // With no accounts, or a null list, the From row keeps its layout default and gets no
        // picker.
        final JSONArray accounts = getEmailAccounts();
        if (accounts != null && accounts.length() > 0) {
            // With a single account the arrow is hidden and no click listener is set, so the
            // sender cannot be changed.
            if (accounts.length() == 1) {
                fromText.setText(accounts.optString(0));
                fromArrow.setVisibility(View.GONE);
            } else {
                // With several accounts the first one is the default, and tapping the row opens a
                // sheet listing all of them.
                fromText.setText(accounts.optString(0));
                fromArrow.setVisibility(View.VISIBLE);

                fromLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PhoneListSheet phoneSheet = new PhoneListSheet();
                        Bundle args = new Bundle();
                        // The whole account array is passed to the sheet as a JSON string under
                        // the "phone" key; the chosen entry replaces the From text.
                        args.putString("phone", accounts.toString());
                        phoneSheet.setArguments(args);
                        phoneSheet.setListener(new PhoneSelectListener() {
                            @Override
                            public void onPhoneSelected(String selectedPhone) {
                                fromText.setText(selectedPhone);
                            }
                        });
                        phoneSheet.show(getSupportFragmentManager(), "");
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are bound before use, extras set emailProvider before
        // setupRecipients and setupFromAccount read it, and recipients exist before prefillMessage
        // resets them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_new);
        bindViews();
        setupActionBar();
        readIntentExtras();
        setupRecipients();
        setupFromAccount();
        prefillMessage();
        setupListeners();
        // The baseline is captured last, after prefill, so an untouched reply or forward closes
        // without the discard prompt.
        originalDraft = buildEmailPayload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_mail, menu);
        // The title, close icon and navigation click are set here rather than in getScreenTitle,
        // which returns null.
        getToolbarController().setTitle(getString(R.string.compose));
        getToolbarController().setIcon(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_close));
        getToolbarController().setNavigationClickListener(view -> onNavigationClick(view));
        getToolbarController().inflateMenu(menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A sign-in redirect delivered to an open screen updates the account, then rebuilds the
        // From row so it lists the new account's addresses.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleAuthRedirect(intent.getData());
            setupFromAccount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_attachment) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {READ_EXTERNAL_STORAGE};
                // From API 33 the media read permissions replace READ_EXTERNAL_STORAGE, so two
                // permissions are checked instead of one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{READ_MEDIA_IMAGES, READ_MEDIA_VIDEO};
                }
                // The second check is skipped when only one permission is needed, so the picker
                // opens only when every listed permission is granted.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                        && (permissions.length <= 1 || ContextCompat.checkSelfPermission(getApplicationContext(), permissions[1]) == PackageManager.PERMISSION_GRANTED)) {
                    launchFilePicker();
                } else {
                    // Request code 180 is matched in onRequestPermissionsResult, which opens the
                    // picker once everything is granted.
                    ActivityCompat.requestPermissions(NewMailActivity.this, permissions, 180);
                }
            } else {
                launchFilePicker();
            }
        } else if (item.getItemId() == R.id.action_send) {
            // Validation runs first and commits any valid typed addresses, so the payload built
            // next contains them.
            if (validateForm()) {
                if (NetworkUtils.isOnline(getApplicationContext())) {
                    showProgress();
                    JSONObject emailPayload = buildEmailPayload();
                    // sendCallback handles the response; the progress dialog stays open until it
                    // finishes or fails.
                    sender.send(emailPayload, sendCallback);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
            }
        }
        // The superclass still receives every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, does nothing.
        if (requestCode == 180 && grantResults.length > 0) {
            boolean granted = true;
            for (int result : grantResults) {
                // A single denied permission keeps the picker closed.
                if (result != PackageManager.PERMISSION_GRANTED) granted = false;
            }
            if (granted) launchFilePicker();
        }
    }

    private void showProgress() {
        // A new dialog replaces the reference on each send, and hideProgress dismisses only the
        // newest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sending_email));
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    // 🔹 Handle response after sending email
    ResponseCallback sendCallback = new ResponseCallback() {
        @Override
        public void onResponse(String result, int result_code) {
            // Any status other than 200, or a null body, just hides the progress dialog with no
            // message.
            if (result_code == 200 && result != null) {
                final JSONObject response = JsonUtils.parseObject(result);
                // A successful send keeps the dialog open while onSendSuccess caches the result;
                // it is hidden there before the screen closes.
                if (response.optBoolean("success")) {
                    Toast.makeText(getApplicationContext(), R.string.message_sent, Toast.LENGTH_LONG).show();
                    onSendSuccess(response);
                } else {
                    hideProgress();
                    // An expired credential opens a new session using the provider's
                    // "create_session_url" value, after showing the server's error text.
                    if (response.optBoolean("expired_credential")) {
                        Toast.makeText(getApplicationContext(), response.optString("error"), Toast.LENGTH_LONG).show();
                        FeedNavigator.openSession(getApplicationContext(), getUserId(), getAccountId(), emailProvider.optString("create_session_url"));
                    } else {
                        // optString returns an empty string when "error" is absent, so the generic
                        // message is shown in that case.
                        if (response.optString("error").equals("")) {
                            Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), response.optString("error"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                hideProgress();
            }
        }
    };

    // 🔹 Save sent email and close activity
    private void onSendSuccess(final JSONObject response) {
        // The cache write runs on the thread pool, and the screen closes in onPostExecute back on
        // the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Only the "result" object from the send response is written to the email cache.
                new EmailCacheSaver(getApplicationContext()).save(response.optJSONObject("result"));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                hideProgress();
                // RESULT_OK tells the caller that the message was sent; the empty intent carries
                // no data.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
