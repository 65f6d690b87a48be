package mobi.calrono.app.email;

import static mobi.calrono.app.TestCalronoApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.EmailRoutes;

/** Email: connect the mailbox, write and send a mail with an attachment, then read its thread. */
@RunWith(RobolectricTestRunner.class)
public class EmailJobsTest {

    /** The device's documents, as the file picker hands them over: a PDF whose size in bytes is the last part of its uri. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) row[i] = "quote.pdf";
                else if (projection[i].equals(DocumentsContract.Document.COLUMN_SIZE)) row[i] = Long.parseLong(uri.getLastPathSegment());
                else if (projection[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) row[i] = "application/pdf";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = Backend.start(EmailRoutes::register);
        context = RuntimeEnvironment.getApplication();
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Test User");
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(account));
        Robolectric.setupContentProvider(Documents.class, "test.documents");
    }

    @Test
    public void connectTheMailboxSendAMailWithAnAttachmentAndReadItsThread() throws Exception {
        Intent compose = new Intent(context, NewMailActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("calrono://email-auth?email=me@firm.org"))
                .putExtra("toEmail", "bob@client.org").putExtra("subject", "Quote").putExtra("message", "<p>Please find the quote.</p>");
        NewMailActivity mail = Robolectric.buildActivity(NewMailActivity.class, compose).setup().visible().get();
        assertEquals("me@firm.org", ((TextView) mail.findViewById(R.id.tv_from)).getText().toString());

        Uri document = Uri.parse("content://test.documents/document/7");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(mail).clickMenuItem(R.id.action_attachment);
        Intent picker = shadowOf(mail).getNextStartedActivity();
        shadowOf(mail).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        shadowOf(mail).clickMenuItem(R.id.action_send);
        waitFor(mail::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(mail).getResultCode());
        assertEquals(1, backend.collection("emailThreads").size());
        JsonObject thread = backend.collection("emailThreads").get(0);
        JsonObject sent = thread.getAsJsonArray("thread_messages").get(0).getAsJsonObject();
        assertEquals("me@firm.org", sent.get("from").getAsString());
        assertEquals("bob@client.org", sent.getAsJsonArray("to").get(0).getAsString());
        assertEquals("quote.pdf", sent.getAsJsonArray("attachments").get(0).getAsJsonObject().get("filename").getAsString());

        Intent open = new Intent(context, EmailListActivity.class).putExtra("notification", true)
                .putExtra("notification_data", new JSONObject().put("thread_id", thread.get("_id").getAsString())
                        .put("message_id", sent.get("message_id").getAsString()).toString());
        EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class, open).setup().visible().get();
        RecyclerView messages = list.findViewById(R.id.recyclerView);
        waitFor(() -> messages.getAdapter().getItemCount() > 0);
        assertTrue(messages.getAdapter().getItemCount() > 0);
        messages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        messages.layout(0, 0, 480, messages.getMeasuredHeight());
        View item = messages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Please find the quote.", ((TextView) item.findViewById(R.id.message)).getText().toString().trim());
        RecyclerView files = item.findViewById(R.id.rv_attachments);
        assertEquals(1, files.getAdapter().getItemCount());
    }
}
