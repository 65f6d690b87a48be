package mobi.calrono.app.email;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.email.models.EmailThread;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.room.mail.EmailDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes mail threads from server JSON into the mail_inbox and thread_message tables. Each
 * thread object carries the mail_inbox columns and its "thread_messages" array.
 */
public class EmailCacheSaver {

    private final Context context;

    private final Gson gson = new Gson();

    public EmailCacheSaver(Context context) {
        this.context = context.getApplicationContext();
    }

    private EmailDao dao() {
        return CalronoDBTools.getInstance(context).emailDao();
    }

    /**
     * Reads each thread into the two lists; every message is tied to its thread's _id.
     */
    private void collect(JSONArray threads, List<EmailModel> emails, List<ThreadMessage> messages) {
        for (int i = 0; threads != null && i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread == null) continue;
            EmailModel email = gson.fromJson(thread.toString(), EmailModel.class);
            EmailThread parsed = gson.fromJson(thread.toString(), EmailThread.class);
            emails.add(email);
            if (parsed.thread_messages != null) {
                for (ThreadMessage message : parsed.thread_messages) {
                    message.setThread_parent_id(email.get_id());
                    messages.add(message);
                }
            }
        }
    }

    public void save(JSONArray threads) {
        List<EmailModel> emails = new ArrayList<>();
        List<ThreadMessage> messages = new ArrayList<>();
        collect(threads, emails, messages);
        if (!emails.isEmpty()) {
            dao().insertEmailsAndMessages(emails, messages);
        }
    }

    public void save(JSONObject thread) {
        if (thread == null) return;
        JSONArray threads = new JSONArray();
        threads.put(thread);
        save(threads);
    }

    public void cacheResults(JSONArray threads) {
        save(threads);
    }

    /**
     * The first page of an inbox replaces the threads cached for that account and report.
     */
    public void cacheResponse(String accountId, String reportId, JSONObject response) {
        List<EmailModel> emails = new ArrayList<>();
        List<ThreadMessage> messages = new ArrayList<>();
        collect(response.optJSONArray("result"), emails, messages);
        dao().replaceThreadEmails(accountId, reportId, emails, messages);
    }
}
