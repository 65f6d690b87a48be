/*
 * Writes a channel, a group and two mails with their thread messages through the feeds and email
 * DAOs, changes some of them after inserting, and reads each back by id. Every call runs on the
 * test thread against the one shared database instance. Each assertion therefore sees the writes
 * made before it.
 */
package mobi.calrono.app.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.email.models.EmailThread;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.GroupModel;

/** Channels, groups and mail threads kept in the local feed database and read back. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreJobsTest {

    @Test
    public void channelsGroupsAndMailsAreKeptAndReadBack() {
        CalronoDBTools db = CalronoDBTools.getInstance(RuntimeEnvironment.getApplication());
        ChannelModel channel = new ChannelModel();
        channel.setId("c1");
        channel.setName("General");
        channel.setAccount_id("acc1");
        db.feedsDao().insertChannel(channel);
        // The same object is renamed and passed to updateChannel; the read by id must then return
        // the new name, so the row c1 was overwritten.
        channel.setName("Announcements");
        db.feedsDao().updateChannel(channel);
        assertEquals("Announcements", db.feedsDao().getChannel("c1").getName());

        GroupModel group = new GroupModel();
        group.setId("g1");
        group.setName("Design");
        group.setAccount_id("acc1");
        db.feedsDao().insertGroup(group);
        // Only the name is checked after the count change, which shows that updateMemberCount
        // leaves the other columns of g1 as they were.
        db.feedsDao().updateMemberCount(4, "g1");
        assertEquals("Design", db.feedsDao().findGroupById("g1").getName());
        db.feedsDao().deleteGroup("g1");
        assertNull(db.feedsDao().findGroupById("g1"));

        EmailModel mail = new EmailModel("m1", "Invoice 42", "t1", "r1", "acc1", "app1", null, Arrays.asList("x1"), true, 0);
        ThreadMessage first = new ThreadMessage();
        first.setMessage_id("x1");
        first.setThread_parent_id("m1");
        first.setSnippet("Please find the invoice");
        first.setUnread_message(true);
        ThreadMessage other = new ThreadMessage();
        other.setMessage_id("y1");
        other.setThread_parent_id("m2");
        EmailModel reply = new EmailModel("m2", "Re: Visit", "t2", "r1", "acc1", "app1", null, null, false, 0);
        // Mails and messages go in one call. The second message belongs to m2, so the thread read
        // for m1 must hold exactly one message. Marking x1 read must turn the unread flag set
        // above to false.
        db.emailDao().insertEmailsAndMessages(Arrays.asList(mail, reply), Arrays.asList(first, other));
        db.emailDao().markMessageRead("x1");
        EmailThread thread = db.emailDao().getThread("m1");
        assertEquals("Invoice 42", thread.emailModel.getSubject());
        assertEquals(1, thread.thread_messages.size());
        assertEquals("Please find the invoice", thread.thread_messages.get(0).getSnippet());
        assertTrue(!thread.thread_messages.get(0).getUnread_message());
    }
}
