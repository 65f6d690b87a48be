/*
 * Checks two rules of NewMailActivity. A mail without a recipient shows a toast, stays open and
 * sends no request. A mail's attachments may not exceed 25 MB, counting only that mail's own
 * files. attach picks a document whose size is set by its uri through EmailJobsTest.Documents and
 * returns the mail's attachment count, so a refused file leaves the count unchanged.
 */
package mobi.calrono.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.EmailRoutes;

/** Composing rules: a mail needs a recipient, and its attachments are limited to 25 MB. */
@RunWith(RobolectricTestRunner.class)
public class EmailRulesTest {

    /**
     * 1024 x 1024 = 1,048,576 bytes; the int product fits and widens to long.
     */
    private static final long MB = 1024 * 1024;
    private Context context;
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = Backend.start(EmailRoutes::register);
        context = RuntimeEnvironment.getApplication();
        JSONObject account = new JSONObject().put("_id", "u1").put("userId", "u1").put("accountId", "acc1");
        PrefsHelper.putString(context, "currentAccountId", "acc1");
        PrefsHelper.putJson(context, "userDetails_acc1", account);
        PrefsHelper.putArrayPref(context, "accountDetails", new JSONArray().put(account));
        // Documents serves the picked uris, and the permissions are granted so the attachment item
        // can be used.
        Robolectric.setupContentProvider(EmailJobsTest.Documents.class, "test.documents");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private NewMailActivity compose(Intent intent) {
        // setClass is applied to the caller's intent, so callers pass only extras.
        return Robolectric.buildActivity(NewMailActivity.class, intent.setClass(context, NewMailActivity.class)).setup().visible().get();
    }

    private static int attach(NewMailActivity mail, long bytes) {
        shadowOf(mail).clickMenuItem(R.id.action_attachment);
        shadowOf(mail).receiveResult(shadowOf(mail).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/document/" + bytes)));
        // The number of attachments the mail lists after the pick.
        return ((RecyclerView) mail.findViewById(R.id.rv_attachments)).getAdapter().getItemCount();
    }

    @Test
    public void aMailWithoutRecipientIsNotSent() throws Exception {
        // No toEmail extra, so the mail has no recipient.
        NewMailActivity mail = compose(new Intent().putExtra("subject", "Quote").putExtra("message", "<p>Hello</p>"));
        shadowOf(mail).clickMenuItem(R.id.action_send);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(mail.getString(R.string.atleast_one_recipient), ShadowToast.getTextOfLatestToast());
        assertFalse(mail.isFinishing());
        // An empty log means no request reached the backend.
        assertEquals(0, backend.log.size());
    }

    @Test
    public void attachmentsAreLimitedTo25Megabytes() throws Exception {
        NewMailActivity first = compose(new Intent().putExtra("toEmail", "bob@client.org"));
        // 20 MB is accepted. 20 + 10 = 30 MB exceeds 25 and is refused with the size toast, so the
        // count stays 1. 20 + 4 = 24 MB is accepted, giving 2.
        assertEquals(1, attach(first, 20 * MB));
        assertEquals(1, attach(first, 10 * MB));
        assertEquals(first.getString(R.string.email_file_size_limit_exceeded), ShadowToast.getTextOfLatestToast());
        assertEquals(2, attach(first, 4 * MB));
    }

    @Test
    public void aSecondMailIsNotRefusedAnAttachmentBecauseOfTheFirstMailsAttachments() throws Exception {
        NewMailActivity first = compose(new Intent().putExtra("toEmail", "bob@client.org"));
        assertEquals(1, attach(first, 20 * MB));
        // The second mail accepts 10 MB while the first holds 20, so sizes are counted per mail.
        NewMailActivity second = compose(new Intent().putExtra("toEmail", "cara@client.org"));
        assertEquals(1, attach(second, 10 * MB));
    }
}
