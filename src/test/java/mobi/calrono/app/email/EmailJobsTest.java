/*
 * Runs the email flow end to end on Robolectric. The mail provider's return link opens the
 * composer and a first mail is sent. Then a customer's Email tab opens a thread whose message
 * shows its attachment, and a reply carrying a picked document is stored on that thread. Documents
 * answers the file picker's queries, so the picked file's size can be set through its uri. tap
 * asserts that a view is shown, sized and on screen before clicking it, and settle runs pending
 * animations by drawing.
 */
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
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.ContactJobsTest;
import mobi.calrono.appsv2.CustomerContactListFragment;

/** Email: connect the mailbox, then from a customer's Email tab read a thread with an attachment and answer it with one. */
@RunWith(RobolectricTestRunner.class)
public class EmailJobsTest {

    /** The device's documents, as the file picker hands them over: a PDF whose size in bytes is the last part of its uri. */
    public static class Documents extends ContentProvider {
        /**
         * Returning true lets the provider load when it is registered in signIn.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Builds one row with the columns in the order asked: name quote.pdf, size taken from
            // the uri's last segment (document/7 gives 7 bytes) and PDF type. Any other column
            // stays null. A last segment that is not a number makes parseLong throw
            // NumberFormatException.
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
            // Same type that query reports.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The tests only query this provider; writes store nothing and report no rows.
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

    /**
     * Application context used for sign-in preferences, intents and package lookups.
     */
    private Context context;

    /** Runs the screen's animations (a pager's scroll) to their end, as the device's drawing does. */
    public static void settle(Activity screen) {
        // The bitmap takes the decor's size; a decor with zero width or height makes createBitmap
        // throw, so the screen must already be laid out.
        View decor = screen.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms move the main clock one second in all, drawing after each step so
        // animations that advance on draw keep moving.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /** Taps the view as a user can: shown, with size and on Robolectric's phone screen (320x470dp). */
    static void tap(View view) {
        // Idles 100 ms first so pending layout and posts finish; each assert message names the
        // condition that failed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue("not shown", view.isShown());
        assertTrue("no size", view.getWidth() > 0 && view.getHeight() > 0);
        // getGlobalVisibleRect returns false when no part of the view lies on the screen.
        assertTrue("off screen", view.getGlobalVisibleRect(new Rect()));
        view.performClick();
    }

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1").put("name", "Test User");
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(account));
        // Registers Documents under authority test.documents, the authority of the uris fed back
        // as picked files.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
    }

    @Test
    public void connectTheMailboxThenReadACustomersThreadWithAnAttachmentAndReply() throws Exception {
        // storeContacts returns the backend that already holds the contacts app's data.
        Backend backend = ContactJobsTest.storeContacts();
        // The message carries one attachment, order.pdf. The thread below ties it to report c2 in
        // the contacts app and to both addresses.
        JSONObject message = new JSONObject().put("message_id", "m1").put("date", "15-12-2026 10:00:00").put("from", "ben@client.org")
                .put("to", new JSONArray().put("me@firm.org")).put("html_body", "<p>Please find the order.</p>")
                .put("attachments", new JSONArray().put(new JSONObject().put("filename", "order.pdf").put("file_url", "files/order.pdf")));
        // Built with org.json, then reparsed as Gson, the form backend.insert takes.
        backend.insert("email_threads", JsonParser.parseString(new JSONObject().put("_id", "t1").put("thread_id", "t1").put("Subject", "Order")
                .put("report_id", "c2").put("app_id", ContactJobsTest.CONTACTS).put("account_id", "acc1").put("has_attachment", true)
                .put("thread_emails", new JSONArray().put("ben@client.org").put("me@firm.org"))
                .put("thread_messages", new JSONArray().put(message)).toString()).getAsJsonObject());

        // The mail provider's return after its sign-in (the host's part), routed by the manifest.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("calrono://email-auth?email=me@firm.org"));
        ResolveInfo route = context.getPackageManager().resolveActivity(back, 0);
        assertEquals(NewMailActivity.class.getName(), route.activityInfo.name);
        NewMailActivity composer = Robolectric.buildActivity(NewMailActivity.class, back.setClassName(context, route.activityInfo.name)).setup().visible().get();
        // The To field is the second child of the first child of rl_to.
        EditText to = (EditText) ((ViewGroup) ((ViewGroup) composer.findViewById(R.id.rl_to)).getChildAt(0)).getChildAt(1);
        tap(to);
        to.setText("ann@client.org");
        ((EditText) composer.findViewById(R.id.et_subject)).setText("Hello");
        ((jp.wasabeef.richeditor.RichEditor) composer.findViewById(R.id.et_message)).setHtml("<p>Welcome.</p>");
        shadowOf(composer).clickMenuItem(R.id.action_send);
        waitFor(composer::isFinishing);
        JsonObject mail = backend.get("email_threads", "Subject", "Hello").getAsJsonArray("thread_messages").get(0).getAsJsonObject();
        assertEquals("ann@client.org", mail.getAsJsonArray("to").get(0).getAsString());

        // Opens the contacts app from home and waits until both contacts are listed.
        AppFieldDisplyActivity app = ContactJobsTest.openFromHome("Contacts");
        waitFor(() -> ContactJobsTest.names(ContactJobsTest.listIn(app.getSupportFragmentManager())).size() == 2);
        CustomerContactListFragment contacts = ContactJobsTest.listIn(app.getSupportFragmentManager());
        // onItemClick is called directly for row 0, with its view.
        contacts.onItemClick(((RecyclerView) contacts.getView().findViewById(R.id.list)).getChildAt(0), 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // Waits until the customer's email list shows the single stored thread.
        waitFor(() -> ContactJobsTest.customerEmails(app) != null
                && ContactJobsTest.customerEmails(app).getView() != null
                && ((RecyclerView) ContactJobsTest.customerEmails(app).getView().findViewById(R.id.recyclerView)).getChildCount() == 1);
        RecyclerView threads = ContactJobsTest.customerEmails(app).getView().findViewById(R.id.recyclerView);
        // Switches to the second tab and settles the pager's scroll, so the thread row is on
        // screen when tapped.
        tap(((com.google.android.material.tabs.TabLayout) app.findViewById(R.id.tab)).getTabAt(1).view);
        settle(app);
        tap(threads.getChildAt(0));

        // Tapping the row started EmailListActivity; it is built from that started intent.
        EmailListActivity thread = Robolectric.buildActivity(EmailListActivity.class, shadowOf(app).getNextStartedActivity()).setup().visible().get();
        RecyclerView messages = thread.findViewById(R.id.recyclerView);
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        View item = messages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Please find the order.", ((TextView) item.findViewById(R.id.message)).getText().toString().trim());
        // The message's one attachment appears as one row.
        assertEquals(1, ((RecyclerView) item.findViewById(R.id.rv_attachments)).getAdapter().getItemCount());

        tap(item.findViewById(R.id.reply));
        NewMailActivity reply = Robolectric.buildActivity(NewMailActivity.class, shadowOf(thread).getNextStartedActivity()).setup().visible().get();
        assertEquals("me@firm.org", ((TextView) reply.findViewById(R.id.tv_from)).getText().toString());
        // Media and storage read permissions are granted before the attachment item is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(reply).clickMenuItem(R.id.action_attachment);
        // Picking document/7 hands the composer quote.pdf, 7 bytes long.
        shadowOf(reply).receiveResult(shadowOf(reply).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/document/7")));
        ((jp.wasabeef.richeditor.RichEditor) reply.findViewById(R.id.et_message)).setHtml("<p>Thanks, order received.</p>");
        shadowOf(reply).clickMenuItem(R.id.action_send);
        waitFor(reply::isFinishing);

        JsonArray sent = backend.get("email_threads", "_id", "t1").getAsJsonArray("thread_messages");
        assertEquals(2, sent.size());
        JsonObject answer = sent.get(1).getAsJsonObject();
        assertEquals("me@firm.org", answer.get("from").getAsString());
        assertEquals("ben@client.org", answer.getAsJsonArray("to").get(0).getAsString());
        assertEquals("<p>Thanks, order received.</p>", answer.get("html_body").getAsString());
        assertEquals("quote.pdf", answer.getAsJsonArray("attachments").get(0).getAsJsonObject().get("filename").getAsString());
    }
}
