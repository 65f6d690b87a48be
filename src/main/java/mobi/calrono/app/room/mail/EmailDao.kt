package mobi.calrono.app.room.mail

import androidx.lifecycle.LiveData
import androidx.paging.DataSource

import mobi.calrono.app.email.models.CustomerEmail
import mobi.calrono.app.email.models.EmailModel
import mobi.calrono.app.email.models.EmailThread
import mobi.calrono.app.email.models.MydayEmail
import mobi.calrono.app.email.models.ThreadMessage

/**
 * Mail threads (mail_inbox) and their messages (thread_message), implemented by MailDaoImpl.
 */
interface EmailDao {

    fun insertEmails(emails: List<EmailModel>)

    fun insertThreadMessages(messages: List<ThreadMessage>)

    // Runs inside one transaction in MailDaoImpl.
    fun insertEmailsAndMessages(emails: List<EmailModel>, threadMessages: List<ThreadMessage>) {
        insertEmails(emails)
        insertThreadMessages(threadMessages)
    }

    fun markMessageRead(message_id: String?)

    fun deleteAllEmails()

    fun deleteAllThreadMessages()

    fun deleteByAccountAndReport(accountId: String?, reportId: String?)

    // The threads of an account and report are replaced as a whole, in one transaction.
    fun replaceThreadEmails(accountId: String?, reportId: String?, emails: List<EmailModel>, threadMessages: List<ThreadMessage>) {
        deleteByAccountAndReport(accountId, reportId)
        insertEmailsAndMessages(emails, threadMessages)
    }

    fun getInboxPage(accountId: String?, reportId: String?): DataSource.Factory<Int, CustomerEmail>

    fun getInboxPageByApps(account_id: String?, app_ids: List<String>): DataSource.Factory<Int, CustomerEmail>

    fun getThread(threadId: String?): EmailThread?

    fun getUnreadMydayEmails(accountId: String?): LiveData<List<MydayEmail>>
}
