/*
 * Shows one email thread as a list of messages and lets the user reply to or forward any of them.
 * loadThreadFromIntent picks the source: a notification starts a server fetch that is cached and
 * then reread from the database, a JSON extra is parsed directly, or the thread is read from the
 * database by id. showThread expands one message, marks unread ones read on the server, reverses
 * the list and hands it to ThreadMessageAdapter. The adapter's swipe, delete and select callbacks
 * expand a message, open a reply composer, or open a forward composer, and a sent mail reloads the
 * thread.
 */
package mobi.calrono.app.email;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.email.models.EmailThread;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.myday.IndexActionListener;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailListActivity extends BaseActivity {

    RecyclerView recyclerView;
    ThreadMessageAdapter adapter;
    Toolbar toolbar;
    ProgressBar progressBar;
    LinearLayoutManager layoutManager;

    /**
     * expandAndMarkRead sets this to the 1-based position of the requested message in the original order.
     * It equals the list size when no message matches.
     */
    int messageIndex = 0;
    /**
     * Starts empty, may be replaced from the intent or from a server response; a non-empty list
     * makes expandAndMarkRead send it to markMessagesRead.
     */
    List<String> unreadMessageIds=new ArrayList<>();
    /**
     * Read by loadThreadFromDb when its task runs, so it must be set before that call.
     */
    String threadId;
    /**
     * Selects the message to expand; null means the last one in the original order.
     */
    String messageId;
    /**
     * Set before showThread so the reply and forward callbacks can read its emailModel for subject
     * and thread emails.
     */
    EmailThread thread;
    ThemeConfig appBarConfig;
    // download ids of running attachment downloads, keyed by file name
    public static HashMap<String, Long> downloadIds = new HashMap<>();
    // Opens the composer of a reply or forward for a result, so a sent mail reloads the thread.
    Consumer<Intent> navigationListener = intent -> startActivityForResult(intent, 200);

    /**
     * Callbacks from ThreadMessageAdapter, where viewType 1 marks an expanded message and 0 a
     * collapsed one.
     */
    IndexActionListener messageActionListener = new IndexActionListener() {

        @Override
        public void onSwipe(int position) {
            // expand the tapped message and collapse all others
            if (adapter != null && adapter.messages != null && adapter.messages.size() > 0) {
                // Tapping an expanded message collapses it, so after each call at most one message
                // is expanded; with rows 0, 1, 2 and row 1 expanded, onSwipe(1) leaves all three
                // at 0 and onSwipe(2) leaves only row 2 at 1.
                for (int i = 0; i < adapter.messages.size(); i++) {
                    ThreadMessage model = adapter.messages.get(i);
                    if (i == position) {
                        if (model.getViewType() == 1)
                            model.setViewType(0);
                        else {
                            model.setViewType(1);
                        }
                    } else {
                        model.setViewType(0);
                    }
                }
                // The whole list is redrawn because any row may have changed type.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDelete(int position) {
            // The delete callback opens a reply composer for the message at this position.
            ThreadMessage selectedMessage = adapter.messages.get(position);
            // The HTML body is quoted when present; the plain text body only when it is null.
            String text_or_html_body = selectedMessage.getHtml_body() == null ? selectedMessage.getText_body() : selectedMessage.getHtml_body();
            StringBuilder previousMeta = new StringBuilder();
            // The prefix check is exact: "Hello" becomes "Re: Hello", "Re: Hello" stays as is, and
            // "RE: Hello" becomes "Re: RE: Hello".
            String previousSubject = thread.emailModel.getSubject().startsWith("Re: ") ? thread.emailModel.getSubject() : "Re: " + thread.emailModel.getSubject();
            try {
                // The time is formatted with this pattern, passed through DateUtils.convertDate,
                // and parsed back with the same pattern, so convertDate must keep that pattern.
                // Any failure leaves previousMeta empty, and the reply still opens.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedMessage.getDate());
                Date d = simpleDateFormat.parse(DateUtils.convertDate(simpleDateFormat.format(cal.getTime())));

                // Builds a line such as "On <weekday>, <month> <day>, <year> at <hh:mm AM/PM>".
                previousMeta.append("On ")
                        .append(new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US).format(d))
                        .append(" at ")
                        .append(new SimpleDateFormat("hh:mm a", Locale.US).format(d));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // May be null when no authenticated account owns any of the thread's emails.
            JSONObject account = findAuthenticatedAccount(thread.emailModel.getThread_emails());
            // Depends on the account found just above, since the sender check compares against
            // that account's first authenticated id.
            JSONArray recipients = buildReplyRecipients(account, selectedMessage);

            // navigationListener opens the composer with request code 200, which onActivityResult
            // uses to reload the thread after sending.
            FeedNavigator.startReply(EmailListActivity.this, selectedMessage.getMessage_reply_id(), thread.emailModel, previousSubject, previousMeta.toString(), text_or_html_body, selectedMessage.getFrom_mail(), recipients, account, navigationListener);
        }

        @Override
        public void onSelect(int position) {
            ThreadMessage selectedMessage = adapter.messages.get(position);
            // Same exact-prefix rule as the reply subject, with "Fw: ".
            String forwardSubject = thread.emailModel.getSubject().startsWith("Fw: ") ? thread.emailModel.getSubject() : "Fw: " + thread.emailModel.getSubject();
            String previousMeta = "";
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedMessage.getDate());
                Date d = simpleDateFormat.parse(DateUtils.convertDate(simpleDateFormat.format(cal.getTime())));
                // The forward header is a single line; any failure leaves it empty and the forward
                // still opens.
                previousMeta = new SimpleDateFormat("EEE, dd MMM, yyyy hh:mm a", Locale.US).format(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray authenticatedEmailAccounts = JsonUtils.getAuthenticatedEmailAccounts(getApplicationContext(), getAccountId());
            // Forwarding uses the first authenticated account in the list, not one matched to the
            // thread, or null when there are none.
            JSONObject firstAccount = authenticatedEmailAccounts != null && authenticatedEmailAccounts.length() > 0 ? authenticatedEmailAccounts.optJSONObject(0) : null;

            // Two recipients A and B become the single string "A, B".
            String recipient = TextUtils.join(", ", selectedMessage.getTo());
            String sender = selectedMessage.getFrom_mail();
            String text_or_html_body = selectedMessage.getHtml_body() == null ? selectedMessage.getText_body() : selectedMessage.getHtml_body();
            FeedNavigator.startForward(EmailListActivity.this, forwardSubject, text_or_html_body, previousMeta, sender, recipient, thread.emailModel, selectedMessage.getAttachments(), firstAccount, navigationListener);
        }
    };

    /**
     * Expands one message and starts marking unread ones read; it runs before showThread reverses
     * the list, so messageIndex counts in the original order: for messages m1, m2, m3 and
     * messageId m2 it ends at 2, and with no match it ends at 3.
     */
    private void expandAndMarkRead(EmailThread emailThread) {
        messageIndex = 0;
        List<ThreadMessage> messages = emailThread.thread_messages;

        // expand the requested message, or the latest one if none was requested
        if (messages != null && messages.size() > 0) {
            // When messageId is set but matches nothing, no message is expanded.
            if (messageId != null) {

                Iterator<ThreadMessage> iterator = messages.iterator();


                while (iterator.hasNext()) {
                    ThreadMessage message = iterator.next();
                    messageIndex++;
                    if (message.getMessage_id().equals(messageId)) {
                        message.setViewType(1);

                        break;
                    }
                }
            } else {
                // The last message in the original order is the first row after showThread
                // reverses the list.
                messages.get(messages.size() - 1).setViewType(1);

            }
        }
        // Runs on every showThread, including the reload after a sent reply, whenever unread ids
        // are present.
        if (unreadMessageIds != null && unreadMessageIds.size() > 0) {
            markMessagesRead(emailThread.emailModel.getThread_emails(), emailThread.emailModel.getThread_id());
        }
    }

    /**
     * Returns the first account, in stored order, whose user_authenticated_mail_ids holds any of
     * the thread's emails; entries without that key or with an empty array are skipped, and the
     * result is null when nothing matches or either list is empty.
     */
    private JSONObject findAuthenticatedAccount(List<String> threadEmails) {
        JSONObject account = null;
        JSONArray authenticatedEmailAccounts = JsonUtils.getAuthenticatedEmailAccounts(this.getApplicationContext(), getAccountId());

        if (threadEmails != null && threadEmails.size() > 0 && authenticatedEmailAccounts != null && authenticatedEmailAccounts.length() > 0) {
            for (int i = 0; i < authenticatedEmailAccounts.length(); i++) {
                JSONObject candidateAccount = authenticatedEmailAccounts.optJSONObject(i);
                if (candidateAccount == null || !candidateAccount.has("user_authenticated_mail_ids"))
                    continue;


                JSONArray authenticatedEmailIds = candidateAccount.optJSONArray("user_authenticated_mail_ids");
                if (authenticatedEmailIds == null || authenticatedEmailIds.length() <= 0)
                    continue;

                for (int j = 0; j < authenticatedEmailIds.length(); j++) {
                    if (threadEmails.contains(authenticatedEmailIds.optString(j))) {
                        account = candidateAccount;
                        break;
                    }
                }

                // The inner loop's break leaves only that loop, so this check stops the outer loop
                // at the first matching account.
                if (account != null)
                    break;
            }
        }
        return account;
    }

    /**
     * Without the unread extra the list keeps its empty start value; expandAndMarkRead also checks
     * it for null.
     */
    private void readIntentExtras() {

        threadId = getIntent().getStringExtra("_id");
        messageId = getIntent().getStringExtra("message-id");
        if (getIntent().hasExtra("unread_message_ids"))
            unreadMessageIds = getIntent().getStringArrayListExtra("unread_message_ids");
    }

    /**
     * If the account's first authenticated id is the message sender, the reply goes to the
     * message's original To list; otherwise it goes to the sender alone. With no authenticated ids
     * the array stays empty.
     */
    private JSONArray buildReplyRecipients(JSONObject account, ThreadMessage selectedMessage) {
        JSONArray recipients = new JSONArray();

        JSONArray authenticatedEmailIds = JsonUtils.getAuthenticatedEmailIds(account);
        if (authenticatedEmailIds != null && authenticatedEmailIds.length() > 0) {
            if (authenticatedEmailIds.optString(0).equals(selectedMessage.getFrom_mail())) {
                recipients = new JSONArray(selectedMessage.getTo());
            } else {
                recipients.put(selectedMessage.getFrom_mail());
            }
        }

        return recipients;
    }

    private void bindViews() {
        toolbar = findViewById(R.id.tool_bar);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progress_bar);

        // The adapter starts with no messages; showThread fills it later through setMessages.
        adapter = new ThreadMessageAdapter(this, messageActionListener);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * A null thread still hands null to the adapter and hides the progress bar.
     */
    private void showThread(EmailThread emailThread) {
        List<ThreadMessage> messages = null;

        if (emailThread != null) {
            if (toolbarController != null) {
                toolbarController.setTitle(emailThread.emailModel.getSubject());
            }


            messages = emailThread.thread_messages;

            // Must run before the reverse so the message lookup and index use the original order.
            expandAndMarkRead(emailThread);
        }
        if (messages != null) {
            // The reverse is in place, so the thread's own message list, also held in the thread
            // field, ends up newest first.
            Collections.reverse(messages);
        }

        adapter.setMessages(messages);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Offline, only a toast is shown and the screen stays open; network errors, failures and
     * server errors each show a message where available and close the screen.
     */
    private void fetchThreadFromServer(String threadId) {

        if (NetworkUtils.isConnected(getApplicationContext())) {
            ApiClient.getInstance(this).create(ApiService.class).getEmailThread(threadId)
                    .enqueue(new ApiCallback<ResponseBody>() {
                        @Override
                        public void onNetworkError(IOException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            finish();
                        }

                        @Override
                        public void onError(String t) {
                            Toast.makeText(getApplicationContext(), t, Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onSuccess(ResponseBody response) {

                            JSONObject responseBody = new JSONObject();
                            try {
                                responseBody = JsonUtils.parseJson(response.string());
                            } catch (Exception e) {
                                // an unreadable response closes the screen like other failures
                                Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }

                            // If success is false, nothing further happens and the screen
                            // stays open.
                            if (responseBody.optBoolean("success") == true) {

                                JSONObject fRResponse = responseBody;

                                // The result is saved to the local cache first, so
                                // loadThreadFromDb can then read the thread by its id; a save
                                // error is ignored and nothing reloads.
                                new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {

                                    @Override
                                    public Boolean doInBackground(Void... voids) {
                                        EmailCacheSaver db = new EmailCacheSaver(getApplicationContext());
                                        db.save(fRResponse.optJSONObject("result"));
                                        return true;
                                    }

                                    @Override
                                    public void onError(Throwable t) {

                                    }

                                    @Override
                                    public void onResult(Boolean x) {
                                        // A response without a result object caches nothing usable
                                        // and nothing is shown.
                                        if (fRResponse.optJSONObject("result") != null) {
                                            // loadThreadFromDb reads the threadId field, so the
                                            // field is replaced with the server's id. The server's
                                            // unread ids replace the intent's, so expandAndMarkRead
                                            // reports these instead.
                                            EmailListActivity.this.threadId = fRResponse.optJSONObject("result").optString("_id");
                                            unreadMessageIds = JsonUtils.toStringList(fRResponse.optJSONObject("result").optJSONArray("unread_message_ids"));

                                            loadThreadFromDb();
                                        }
                                    }
                                });

                            }
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads the thread for the current threadId off the main thread; a missing thread leaves the
     * screen as it is.
     */
    private void loadThreadFromDb() {
        AsyncTask<Void, Void, EmailThread> loadThread = new AsyncTask<Void, Void, EmailThread>() {
            @Override
            protected EmailThread doInBackground(Void... voids) {
                CalronoDBTools db = CalronoDBTools.getInstance(getApplicationContext());
                return db.emailDao().getThread(threadId);

            }

            @Override
            protected void onPostExecute(EmailThread emailThread) {
                super.onPostExecute(emailThread);
                if (emailThread != null) {
                    thread = emailThread;
                    showThread(emailThread);
                }

            }
        };
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks rather than waiting on the
        // default serial executor.
        loadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadThreadFromIntent() {

        // Notification launches replace the message-id extra with the message id from the
        // notification data before fetching.
        if (getIntent().getBooleanExtra("notification", false)) {
            progressBar.setVisibility(View.VISIBLE);

            JSONObject messageData = JsonUtils.parseJson(getIntent().getStringExtra("notification_data"));
            messageId = messageData.optString("message_id");
            fetchThreadFromServer(messageData.optString("thread_id"));

        } else {
            if (getIntent().getStringExtra("emailThread") != null
                    && !getIntent().getStringExtra("emailThread").equals("")) {
                // The same JSON is parsed twice, once as the model and once as the thread, and the
                // model is attached so the thread's emailModel holds the top-level fields.
                EmailModel em = new Gson().fromJson(getIntent().getStringExtra("emailThread"), EmailModel.class);
                EmailThread t = new Gson().fromJson(getIntent().getStringExtra("emailThread"), EmailThread.class);
                t.emailModel = em;
                thread = t;
                showThread(t);
            } else {
                loadThreadFromDb();
            }

        }
    }

    /**
     * Sends the thread id, the unread ids and the linked mail as one form part named bulkData;
     * when JsonUtils.getLinkedMail returns null no request is made.
     */
    private void markMessagesRead(List<String> threadEmails, String threadId) {
        JSONObject data = new JSONObject();
        JSONArray messageIds = new JSONArray(unreadMessageIds);
        JsonUtils.put(data, "thread_id", threadId);
        JsonUtils.put(data, "message_ids", messageIds);
        String linkedAccounts = JsonUtils.getLinkedMail(getApplicationContext(), getAccountId(), threadEmails);
        if (linkedAccounts == null)
            return;
        JsonUtils.put(data, "mail", linkedAccounts);

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", data.toString())
                .build();

        ApiClient.getInstance(EmailListActivity.this)
                .create(ApiService.class)
                .updateReadStatus(body)
                .enqueue(new ApiCallback<ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {

                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }

                    @Override
                    public void onError(String t) {
                        Toast.makeText(getApplicationContext(), t, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(ResponseBody response) {

                        // A body that cannot be read leaves this empty object, which has no
                        // success flag and so falls to the error toast.
                        JSONObject responseBody = new JSONObject();
                        try {
                            responseBody = JsonUtils.parseJson(response.string());
                        } catch (Exception e) {
                            // fall back to an empty response
                        }

                        if (responseBody.optBoolean("success") == true) {

                            JSONObject fRResponse = responseBody;

                            new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {

                                @Override
                                public Boolean doInBackground(Void... voids) {
                                    // A successful update's result is saved to the local cache;
                                    // the screen itself is not reloaded.
                                    EmailCacheSaver db = new EmailCacheSaver(getApplicationContext());
                                    db.save(fRResponse.optJSONObject("result"));
                                    return true;
                                }

                                @Override
                                public void onError(Throwable t) {

                                }

                                @Override
                                public void onResult(Boolean x) {

                                }
                            });

                        } else {
                            Toast.makeText(getApplicationContext(), responseBody.optString("error"), Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Needs the toolbar from bindViews, and must run before showThread for the subject to reach
     * toolbarController.
     */
    public void setupToolbar() {

        appBarConfig = ThemeConfig.create(getApplicationContext(), 1);

        toolbarController = new ToolbarController(toolbar, appBarConfig);
        applyThemeColor(appBarConfig.statusBarColor);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the request code navigationListener uses, and RESULT_OK means the reply or
        // forward was sent.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // Clearing messageId makes expandAndMarkRead expand the last message in the original order
            // after the reload.
            messageId = null;
            loadThreadFromDb();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views and adapter first, then the toolbar, then the extras, because
        // loading the thread uses the adapter, the progress bar, threadId and messageId.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_list);
        bindViews();
        setupToolbar();
        readIntentExtras();
        loadThreadFromIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getToolbarController().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The title is set again here because the thread may already be loaded when the menu is
        // built.
        if (thread != null && thread.emailModel != null)
            getToolbarController().setTitle(thread.emailModel.getSubject());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
