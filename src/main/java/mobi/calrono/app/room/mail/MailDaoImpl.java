/*
 * Stores mail threads and their messages in two SQLite tables, mail_inbox and thread_message,
 * through Room. It reads them back as a single thread with its messages, as paged inbox lists and
 * as a live list of unread messages. Every write goes through an insertion adapter, a shared
 * statement or an interface default body, and each runs inside a transaction that is marked
 * successful only after the work returns. List columns are stored as strings through
 * StringListConverter and attachments as JSON through AttachmentsConverter, and reads reverse
 * both. Inbox queries join each message to its parent row by thread_parent_id = _id and filter by
 * account, so a message without a matching parent row never appears.
 */
package mobi.calrono.app.room.mail;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityInsertionAdapter;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import mobi.calrono.app.email.models.AttachmentsConverter;
import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.email.models.EmailThread;
import mobi.calrono.app.email.models.MydayEmail;
import mobi.calrono.app.email.models.Sender;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.feedsV2.StringListConverter;

/**
 * Implements EmailDao over one RoomDatabase. The instance keeps no row data of its own, only
 * statement builders and two converters, so repeated calls on one instance do not affect each
 * other.
 */
public final class MailDaoImpl implements EmailDao {
  /**
   * Database handle used for every transaction, query and change notification below.
   */
  private final RoomDatabase database;

  /**
   * Builds and binds the INSERT OR REPLACE for mail_inbox rows. Its compiled statement is reused
   * across insert calls.
   */
  private final EntityInsertionAdapter<EmailModel> emailInsertionAdapter;

  /**
   * Turns a List<String> into one stored string and back. It is shared by both binders and by
   * every read that returns list columns, so all list columns use one string format.
   */
  private final StringListConverter stringListConverter = new StringListConverter();

  /**
   * Turns message attachments into the JSON text stored in the attachments column, and turns that
   * text back into attachments in fillThreadMessages.
   */
  private final AttachmentsConverter attachmentsConverter = new AttachmentsConverter();

  /**
   * Builds and binds the INSERT OR REPLACE for thread_message rows. It flattens the embedded
   * Sender into four sender_ columns of the same row.
   */
  private final EntityInsertionAdapter<ThreadMessage> threadMessageInsertionAdapter;

  /**
   * Each shared statement is acquired for one call and released afterwards, so the compiled
   * statement can serve the next call. The two delete-all statements take no arguments.
   */
  private final SharedSQLiteStatement markMessageReadStatement;

  private final SharedSQLiteStatement deleteAllThreadMessagesStatement;

  private final SharedSQLiteStatement deleteAllEmailsStatement;

  private final SharedSQLiteStatement deleteByAccountAndReportStatement;

  /**
   * This constructor only stores the database and defines the SQL that each adapter and statement
   * will compile. Nothing is run against the database until a DAO method is called.
   */
  public MailDaoImpl(RoomDatabase database) {
    this.database = database;
    this.emailInsertionAdapter = new EntityInsertionAdapter<EmailModel>(database) {
      @Override
      public String createQuery() {
        // On any primary-key or unique conflict, SQLite removes the existing row and inserts this
        // one, so the insert overwrites every column instead of failing. The ten placeholders are
        // filled by position in bind below, so the column order here and the bind indices must
        // change together.
        return "INSERT OR REPLACE INTO `mail_inbox` (`_id`,`Subject`,`thread_id`,`report_id`,`account_id`,`app_id`,`thread_emails`,`unread_message_ids`,`has_attachment`,`receiver_open_mail_count`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, EmailModel value) {
        // Each nullable string is bound as SQL NULL when absent, because the Android bindString
        // rejects a null argument. That is why every text column has this check.
        if (value.get_id() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.get_id());
        }
        if (value.getSubject() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getSubject());
        }
        if (value.getThread_id() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getThread_id());
        }
        if (value.getReport_id() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getReport_id());
        }
        if (value.getAccount_id() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getAccount_id());
        }
        if (value.getApp_id() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getApp_id());
        }
        // The list is first turned into one string. If the converter returns null, the column
        // stores NULL, so what a null or empty list becomes is decided by StringListConverter.
        final String _tmp = stringListConverter.listToString(value.getThread_emails());
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp);
        }
        final String _tmp_1 = stringListConverter.listToString(value.getUnread_message_ids());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_1);
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. Every reader in this
        // class maps any nonzero value back to true.
        final int _tmp_2 = value.getHas_attachment() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        // The open count is passed straight to bindLong without a null check, unlike the text
        // columns.
        statement.bindLong(10, value.getReceiver_open_mail_count());
      }
    };
    this.threadMessageInsertionAdapter = new EntityInsertionAdapter<ThreadMessage>(database) {
      @Override
      public String createQuery() {
        // There are nineteen placeholders in column order. Positions 16 to 19 carry the embedded
        // Sender fields. As with mail_inbox, a conflicting row is replaced in full.
        return "INSERT OR REPLACE INTO `thread_message` (`auto_id`,`date`,`from_mail`,`labelIds`,`message_id`,`thread_parent_id`,`snippet`,`html_body`,`text_body`,`to`,`cc`,`message_reply_id`,`attachments`,`unread_message`,`actionable`,`sender__id`,`sender_name`,`sender_profile_pic_original`,`sender_profile_pic_thumbnail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ThreadMessage value) {
        // auto_id and date are nullable boxed numbers, so each is bound as NULL when absent and as
        // an integer otherwise.
        if (value.getAuto_id() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getAuto_id());
        }
        if (value.getDate() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, value.getDate());
        }
        if (value.getFrom_mail() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getFrom_mail());
        }
        final String _tmp = stringListConverter.listToString(value.getLabelIds());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        if (value.getMessage_id() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMessage_id());
        }
        if (value.getThread_parent_id() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getThread_parent_id());
        }
        if (value.getSnippet() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getSnippet());
        }
        if (value.getHtml_body() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getHtml_body());
        }
        if (value.getText_body() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getText_body());
        }
        // The to and cc lists go through the same converter as labelIds, so all three columns
        // share one stored string format.
        final String _tmp_1 = stringListConverter.listToString(value.getTo());
        if (_tmp_1 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_1);
        }
        final String _tmp_2 = stringListConverter.listToString(value.getCc());
        if (_tmp_2 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_2);
        }
        if (value.getMessage_reply_id() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getMessage_reply_id());
        }
        // Attachments are stored as the JSON text that AttachmentsConverter produces. If that text
        // is null, the column stores NULL.
        final String _tmp_3 = attachmentsConverter.attachmentsToJson(value.getAttachments());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_3);
        }
        // Both flags become 1 or 0. The unread flag is the one that markMessageRead sets to 0 and
        // that getUnreadMydayEmails filters on.
        final int _tmp_4 = value.getUnread_message() ? 1 : 0;
        statement.bindLong(14, _tmp_4);
        final int _tmp_5 = value.getActionable() ? 1 : 0;
        statement.bindLong(15, _tmp_5);
        // The Sender has no table of its own. Its four fields are written into columns 16 to 19 of
        // the message row.
        final Sender _tmpSender = value.getSender();
        if (_tmpSender != null) {
          if (_tmpSender.get_id() == null) {
            statement.bindNull(16);
          } else {
            statement.bindString(16, _tmpSender.get_id());
          }
          if (_tmpSender.getName() == null) {
            statement.bindNull(17);
          } else {
            statement.bindString(17, _tmpSender.getName());
          }
          if (_tmpSender.getProfile_pic_original() == null) {
            statement.bindNull(18);
          } else {
            statement.bindString(18, _tmpSender.getProfile_pic_original());
          }
          if (_tmpSender.getProfile_pic_thumbnail() == null) {
            statement.bindNull(19);
          } else {
            statement.bindString(19, _tmpSender.getProfile_pic_thumbnail());
          }
        } else {
          // With no Sender, all four sender columns are NULL. On read, fillThreadMessages returns
          // a null Sender when all four columns are NULL, so a Sender whose four fields were all
          // null comes back as null, not as an empty object.
          statement.bindNull(16);
          statement.bindNull(17);
          statement.bindNull(18);
          statement.bindNull(19);
        }
      }
    };
    this.markMessageReadStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Sets the unread flag to 0 on every message row with the given message_id; if several
        // rows share that id, all of them change. Binding null makes the = comparison never true,
        // so no row changes.
        final String _query = "update thread_message set unread_message = 0 where message_id = ?";
        return _query;
      }
    };
    this.deleteAllThreadMessagesStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes every thread_message row unconditionally.
        final String _query = "DELETE FROM thread_message";
        return _query;
      }
    };
    this.deleteAllEmailsStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes every mail_inbox row unconditionally. Message rows are cleared by a separate
        // statement.
        final String _query = "DELETE FROM mail_inbox";
        return _query;
      }
    };
    this.deleteByAccountAndReportStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Deletes only the mail_inbox rows that match both the account and the report.
        final String _query = "DELETE FROM mail_inbox where account_id = ? AND report_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertEmails(List<EmailModel> emails) {
    // Room's guard that throws if this blocking method is called from within a suspending
    // transaction on this thread.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      emailInsertionAdapter.insert(emails);
      // Marked successful only after every insert has returned. endTransaction in the finally
      // block then commits in that case and rolls back in every other case.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertEmailsAndMessages(List<EmailModel> emails,
      List<ThreadMessage> threadMessages) {
    database.beginTransaction();
    try {
      EmailDao.DefaultImpls.insertEmailsAndMessages(MailDaoImpl.this, emails, threadMessages);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertThreadMessages(List<ThreadMessage> messages) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      threadMessageInsertionAdapter.insert(messages);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void markMessageRead(String message_id) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = markMessageReadStatement.acquire();
    if (message_id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, message_id);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Released after the transaction has ended, even on failure, so the statement remains
      // available to the next call.
      markMessageReadStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAllEmails() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllEmailsStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllEmailsStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAllThreadMessages() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllThreadMessagesStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllThreadMessagesStatement.release(_stmt);
    }
  }

  @Override
  public void replaceThreadEmails(String accountId, String reportId, List<EmailModel> emails,
      List<ThreadMessage> threadMessages) {
    database.beginTransaction();
    try {
      EmailDao.DefaultImpls.replaceThreadEmails(MailDaoImpl.this, accountId, reportId, emails, threadMessages);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteByAccountAndReport(String accountId, String reportId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByAccountAndReportStatement.acquire();
    // Account and report are bound to the first and second placeholders, in that order. A null
    // value is bound as NULL, and since = never matches NULL, such a call deletes nothing.
    if (accountId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, accountId);
    }
    if (reportId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, reportId);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByAccountAndReportStatement.release(_stmt);
    }
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, CustomerEmail> getInboxPage(String accountId,
      String reportId) {
    // Each message is joined to its thread row, and the account and report filters sit in the
    // inner join's ON clause, where they filter just as a WHERE would. Grouping by
    // thread_parent_id gives one row per thread, with count(...) as the number of its messages,
    // ordered newest first by date. The column order here fixes the cursor indices read in
    // convertRows.
    final String _sql = "select _id,Subject,thread_id,account_id,snippet,sender_profile_pic_thumbnail,from_mail,message_id,date,count(thread_parent_id)as count, receiver_open_mail_count, has_attachment, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = ? AND report_id= ? group by thread_parent_id having max(date) order by date desc";
    // The query is bound once here and shared by every data source the factory creates, so the
    // account and report stay fixed for the life of the factory.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (accountId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, accountId);
    }
    if (reportId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, reportId);
    }
    return new androidx.paging.DataSource.Factory<Integer, CustomerEmail>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<CustomerEmail> create() {
        // The two table names are the ones watched for changes. A write to either table
        // invalidates the data source, so the paging layer can create a new one. The false
        // argument means pages are not read inside a transaction.
        return new androidx.room.paging.LimitOffsetDataSource<CustomerEmail>(database, _statement, false, "thread_message","mail_inbox") {
          @Override
          protected List<CustomerEmail> convertRows(Cursor cursor) {
            // Column positions follow the SELECT list: 0 _id, 1 Subject, 2 thread_id, 3
            // account_id, 4 snippet, 5 thumbnail, 6 from_mail, 7 message_id, 8 date, 9 count, 10
            // open count, 11 has_attachment, 12 unread_message_ids.
            int _modelLimit = cursor.getCount();
            List<CustomerEmail> _result = new ArrayList<CustomerEmail>(_modelLimit);
            while(cursor.moveToNext()) {
              final CustomerEmail _item;
              String _tmp;
              if (cursor.isNull(0)) {
                _tmp = null;
              } else {
                _tmp = cursor.getString(0);
              }
              String _tmp_1;
              if (cursor.isNull(1)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getString(1);
              }
              String _tmp_2;
              if (cursor.isNull(2)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = cursor.getString(2);
              }
              String _tmp_3;
              if (cursor.isNull(3)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = cursor.getString(3);
              }
              String _tmp_4;
              if (cursor.isNull(4)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = cursor.getString(4);
              }
              String _tmp_5;
              if (cursor.isNull(5)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = cursor.getString(5);
              }
              String _tmp_6;
              if (cursor.isNull(6)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = cursor.getString(6);
              }
              String _tmp_7;
              if (cursor.isNull(7)) {
                _tmp_7 = null;
              } else {
                _tmp_7 = cursor.getString(7);
              }
              Long _tmp_8;
              if (cursor.isNull(8)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = cursor.getLong(8);
              }
              Integer _tmp_9;
              if (cursor.isNull(9)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = cursor.getInt(9);
              }
              Integer _tmp_10;
              if (cursor.isNull(10)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = cursor.getInt(10);
              }
              final boolean _tmp_11;
              // Any nonzero stored value maps to true, matching the 1 or 0 that the insert binder
              // writes.
              _tmp_11 = cursor.getInt(11) != 0;
              List<String> _tmp_12;
              final String _tmp_13;
              if (cursor.isNull(12)) {
                _tmp_13 = null;
              } else {
                _tmp_13 = cursor.getString(12);
              }
              // The stored unread-id string goes back through the same converter used on insert.
              // That includes the null case when the column is NULL.
              _tmp_12 = stringListConverter.stringToList(_tmp_13);
              // Arguments follow the constructor's order, not the column order. For example,
              // account_id from column 3 is passed eleventh and date from column 8 is passed
              // fifth. The seventh and twelfth arguments are always passed as null.
              _item = new CustomerEmail(_tmp, _tmp_1, _tmp_2, _tmp_4, _tmp_8, _tmp_5, null, _tmp_6, _tmp_7, _tmp_9, _tmp_3, null, _tmp_10, _tmp_11, _tmp_12);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public EmailThread getThread(String threadId) {
    final String _sql = "SELECT * FROM mail_inbox WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null threadId is bound as NULL, which no _id equals, so the method then returns null.
    if (threadId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, threadId);
    }
    database.assertNotSuspendingTransaction();
    // Columns are resolved by name because the query selects *. getColumnIndexOrThrow throws if
    // any expected column is missing.
    final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, true, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSubject = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
      final int _cursorIndexOfThreadId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
      final int _cursorIndexOfReportId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "report_id");
      final int _cursorIndexOfAccountId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
      final int _cursorIndexOfAppId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
      final int _cursorIndexOfThreadEmails = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "thread_emails");
      final int _cursorIndexOfUnreadMessageIds = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "unread_message_ids");
      final int _cursorIndexOfHasAttachment = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "has_attachment");
      final int _cursorIndexOfReceiverOpenMailCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver_open_mail_count");
      // Maps each thread _id to the list its messages will be added to. The map is built in a
      // first pass over the cursor and read in a second pass.
      final androidx.collection.ArrayMap<String, ArrayList<ThreadMessage>> _collectionThreadMessages = new androidx.collection.ArrayMap<String, ArrayList<ThreadMessage>>();
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfId);
        }
        // A row with a null _id gets no entry, so it can never receive messages. Rows that share
        // an _id share one list.
        if (_tmpKey != null) {
          ArrayList<ThreadMessage> _tmpThread_messagesCollection = _collectionThreadMessages.get(_tmpKey);
          if (_tmpThread_messagesCollection == null) {
            _tmpThread_messagesCollection = new ArrayList<ThreadMessage>();
            _collectionThreadMessages.put(_tmpKey, _tmpThread_messagesCollection);
          }
        }
      }
      // Rewinds the cursor so the second pass can read the first row again after the keys are
      // collected.
      _cursor.moveToPosition(-1);
      // Uses a separate query to fill each list with the thread_message rows whose
      // thread_parent_id equals its key.
      fillThreadMessages(_collectionThreadMessages);
      final EmailThread _result;
      // Only the first row builds the result. An empty cursor yields null instead of an empty
      // EmailThread.
      if (_cursor.moveToFirst()) {
        final EmailModel _tmpEmailModel;
        // If every column of the row is NULL, the EmailModel is null while the EmailThread is
        // still returned.
        if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfThreadId) && _cursor.isNull(_cursorIndexOfReportId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfThreadEmails) && _cursor.isNull(_cursorIndexOfUnreadMessageIds) && _cursor.isNull(_cursorIndexOfHasAttachment) && _cursor.isNull(_cursorIndexOfReceiverOpenMailCount)) {
          _tmpEmailModel = null;
        } else {
          final String _tmp_id;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmp_id = null;
          } else {
            _tmp_id = _cursor.getString(_cursorIndexOfId);
          }
          final String _tmpSubject;
          if (_cursor.isNull(_cursorIndexOfSubject)) {
            _tmpSubject = null;
          } else {
            _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
          }
          final String _tmpThread_id;
          if (_cursor.isNull(_cursorIndexOfThreadId)) {
            _tmpThread_id = null;
          } else {
            _tmpThread_id = _cursor.getString(_cursorIndexOfThreadId);
          }
          final String _tmpReport_id;
          if (_cursor.isNull(_cursorIndexOfReportId)) {
            _tmpReport_id = null;
          } else {
            _tmpReport_id = _cursor.getString(_cursorIndexOfReportId);
          }
          final String _tmpAccount_id;
          if (_cursor.isNull(_cursorIndexOfAccountId)) {
            _tmpAccount_id = null;
          } else {
            _tmpAccount_id = _cursor.getString(_cursorIndexOfAccountId);
          }
          final String _tmpApp_id;
          if (_cursor.isNull(_cursorIndexOfAppId)) {
            _tmpApp_id = null;
          } else {
            _tmpApp_id = _cursor.getString(_cursorIndexOfAppId);
          }
          List<String> _tmpThread_emails;
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfThreadEmails)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfThreadEmails);
          }
          _tmpThread_emails = stringListConverter.stringToList(_tmp_1);
          List<String> _tmpUnread_message_ids;
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfUnreadMessageIds)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfUnreadMessageIds);
          }
          _tmpUnread_message_ids = stringListConverter.stringToList(_tmp_2);
          final boolean _tmpHas_attachment;
          // has_attachment maps any nonzero value to true, and the open count is read as a
          // primitive int.
          _tmpHas_attachment = _cursor.getInt(_cursorIndexOfHasAttachment) != 0;
          final int _tmpReceiver_open_mail_count;
          _tmpReceiver_open_mail_count = _cursor.getInt(_cursorIndexOfReceiverOpenMailCount);
          _tmpEmailModel = new EmailModel(_tmp_id, _tmpSubject, _tmpThread_id, _tmpReport_id, _tmpAccount_id, _tmpApp_id, _tmpThread_emails, _tmpUnread_message_ids, _tmpHas_attachment, _tmpReceiver_open_mail_count);
        }
        // Looks up the row's _id again to attach the list filled by fillThreadMessages. A null _id
        // or a missing entry falls back to a new empty list, so thread_messages is never null in a
        // returned thread.
        ArrayList<ThreadMessage> _tmpThread_messagesCollection_1 = null;
        final String _tmpKey_1;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpKey_1 = null;
        } else {
          _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
        }
        if (_tmpKey_1 != null) {
          _tmpThread_messagesCollection_1 = _collectionThreadMessages.get(_tmpKey_1);
        }
        ArrayList<ThreadMessage> _tmpThread_messagesCollection_2;
        if (_tmpThread_messagesCollection_1 == null) {
          _tmpThread_messagesCollection_2 = new ArrayList<ThreadMessage>();
        } else {
          _tmpThread_messagesCollection_2 = _tmpThread_messagesCollection_1;
        }
        _result = new EmailThread();
        _result.emailModel = _tmpEmailModel;
        _result.thread_messages = _tmpThread_messagesCollection_2;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query object to Room's pool, whether the read succeeded
      // or threw. The returned thread does not hold the cursor.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<MydayEmail>> getUnreadMydayEmails(String accountId) {
    // Only rows with unread_message = 1 are selected, matching the 1 written for true and the 0
    // set by markMessageRead. Messages without a mail_inbox parent for this account are dropped by
    // the inner join.
    final String _sql = "select  date,labelIds,_id,Subject,snippet,sender_profile_pic_thumbnail,sender_name,from_mail,message_id, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = ? where unread_message = 1 order by date desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (accountId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, accountId);
    }
    // The Callable runs on Room's query executor, not on the caller's thread. The false argument
    // means it is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"thread_message","mail_inbox"}, false, new Callable<List<MydayEmail>>() {
      @Override
      public List<MydayEmail> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          // Indices come from the SELECT order rather than a lookup by name, so reordering the
          // query's columns requires the same change here.
          final int _cursorIndexOfDate = 0;
          final int _cursorIndexOfLabelIds = 1;
          final int _cursorIndexOfId = 2;
          final int _cursorIndexOfSubject = 3;
          final int _cursorIndexOfSnippet = 4;
          final int _cursorIndexOfSenderProfilePicThumbnail = 5;
          final int _cursorIndexOfSenderName = 6;
          final int _cursorIndexOfFromMail = 7;
          final int _cursorIndexOfMessageId = 8;
          final int _cursorIndexOfUnreadMessageIds = 9;
          // The list is sized from the row count. An account with no unread messages yields an
          // empty list, not null.
          final List<MydayEmail> _result = new ArrayList<MydayEmail>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MydayEmail _item;
            final Long _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            }
            List<String> _tmpLabelIds;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfLabelIds)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfLabelIds);
            }
            _tmpLabelIds = stringListConverter.stringToList(_tmp);
            final String _tmp_id;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_id = null;
            } else {
              _tmp_id = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpSnippet;
            if (_cursor.isNull(_cursorIndexOfSnippet)) {
              _tmpSnippet = null;
            } else {
              _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
            }
            final String _tmpSender_profile_pic_thumbnail;
            if (_cursor.isNull(_cursorIndexOfSenderProfilePicThumbnail)) {
              _tmpSender_profile_pic_thumbnail = null;
            } else {
              _tmpSender_profile_pic_thumbnail = _cursor.getString(_cursorIndexOfSenderProfilePicThumbnail);
            }
            final String _tmpSender_name_;
            if (_cursor.isNull(_cursorIndexOfSenderName)) {
              _tmpSender_name_ = null;
            } else {
              _tmpSender_name_ = _cursor.getString(_cursorIndexOfSenderName);
            }
            final String _tmpFrom_mail;
            if (_cursor.isNull(_cursorIndexOfFromMail)) {
              _tmpFrom_mail = null;
            } else {
              _tmpFrom_mail = _cursor.getString(_cursorIndexOfFromMail);
            }
            final String _tmpMessage_id;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessage_id = null;
            } else {
              _tmpMessage_id = _cursor.getString(_cursorIndexOfMessageId);
            }
            List<String> _tmpUnread_message_ids;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfUnreadMessageIds)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfUnreadMessageIds);
            }
            _tmpUnread_message_ids = stringListConverter.stringToList(_tmp_1);
            // The fifth argument has no selected column and is passed as null. The rest follow the
            // constructor's order; for example, sender_name from column 6 is passed eighth.
            _item = new MydayEmail(_tmp_id, _tmpSubject, _tmpDate, _tmpFrom_mail, null, _tmpSnippet, _tmpSender_profile_pic_thumbnail, _tmpSender_name_, _tmpMessage_id, _tmpLabelIds, _tmpUnread_message_ids);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is kept for the whole life of the LiveData. It is returned to the pool
      // only when this Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public androidx.paging.DataSource.Factory<Integer, CustomerEmail> getInboxPageByApps(
      String account_id, List<String> app_ids) {
    StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("select _id,Subject,thread_id,account_id,snippet,sender_profile_pic_thumbnail,from_mail,message_id,date,count(thread_parent_id)as count, receiver_open_mail_count, has_attachment, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND app_id IN(");
    // app_ids must not be null, because size() is called on it directly. An empty list writes
    // IN(), which SQLite accepts and which matches no row, so every page is empty.
    final int _inputSize = app_ids.size();
    // Appends one ? per app id, separated by commas. For three ids, the clause reads IN(?,?,?).
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") group by thread_parent_id having max(date) order by date desc");
    final String _sql = _stringBuilder.toString();
    // One slot for account_id plus one per app id. With three ids the statement has four
    // arguments: the account at 1 and the ids at 2, 3 and 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (account_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account_id);
    }
    _argIndex = 2;
    // Ids are bound in iteration order. A duplicate id is bound twice but does not change what IN
    // matches.
    for (String _item : app_ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // As in getInboxPage, every data source from this factory shares the statement bound above.
    return new androidx.paging.DataSource.Factory<Integer, CustomerEmail>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<CustomerEmail> create() {
        return new androidx.room.paging.LimitOffsetDataSource<CustomerEmail>(database, _statement, false, "thread_message","mail_inbox") {
          @Override
          protected List<CustomerEmail> convertRows(Cursor cursor) {
            // The SELECT list is the same as in getInboxPage, so this mapping matches that
            // method's convertRows. A column change to either query needs the same change in both
            // places.
            int _modelLimit = cursor.getCount();
            List<CustomerEmail> _result = new ArrayList<CustomerEmail>(_modelLimit);
            while(cursor.moveToNext()) {
              final CustomerEmail _item;
              String _tmp;
              if (cursor.isNull(0)) {
                _tmp = null;
              } else {
                _tmp = cursor.getString(0);
              }
              String _tmp_1;
              if (cursor.isNull(1)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getString(1);
              }
              String _tmp_2;
              if (cursor.isNull(2)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = cursor.getString(2);
              }
              String _tmp_3;
              if (cursor.isNull(3)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = cursor.getString(3);
              }
              String _tmp_4;
              if (cursor.isNull(4)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = cursor.getString(4);
              }
              String _tmp_5;
              if (cursor.isNull(5)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = cursor.getString(5);
              }
              String _tmp_6;
              if (cursor.isNull(6)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = cursor.getString(6);
              }
              String _tmp_7;
              if (cursor.isNull(7)) {
                _tmp_7 = null;
              } else {
                _tmp_7 = cursor.getString(7);
              }
              Long _tmp_8;
              if (cursor.isNull(8)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = cursor.getLong(8);
              }
              Integer _tmp_9;
              if (cursor.isNull(9)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = cursor.getInt(9);
              }
              Integer _tmp_10;
              if (cursor.isNull(10)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = cursor.getInt(10);
              }
              final boolean _tmp_11;
              _tmp_11 = cursor.getInt(11) != 0;
              List<String> _tmp_12;
              final String _tmp_13;
              if (cursor.isNull(12)) {
                _tmp_13 = null;
              } else {
                _tmp_13 = cursor.getString(12);
              }
              _tmp_12 = stringListConverter.stringToList(_tmp_13);
              _item = new CustomerEmail(_tmp, _tmp_1, _tmp_2, _tmp_4, _tmp_8, _tmp_5, null, _tmp_6, _tmp_7, _tmp_9, _tmp_3, null, _tmp_10, _tmp_11, _tmp_12);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Adds thread_message rows to the lists already in _map, keyed by thread_parent_id. It changes
   * the given lists in place and returns nothing. A key with no matching messages keeps its list
   * unchanged.
   */
  private void fillThreadMessages(androidx.collection.ArrayMap<String, ArrayList<ThreadMessage>> _map) {
    Set<String> __mapKeySet = _map.keySet();
    // With no keys there is nothing to query, so the method returns without touching the database.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Split large key sets into chunks of 999 to stay within SQLite's bind parameter limit.
    if (_map.size() > 999) {
      // Each chunk holds the original list objects, not copies, so messages added during a
      // recursive call land in the caller's lists. For example, 2,500 keys are processed in chunks
      // of 999, 999 and 502.
      androidx.collection.ArrayMap<String, ArrayList<ThreadMessage>> _tmpInnerMap = new androidx.collection.ArrayMap<String, ArrayList<ThreadMessage>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk of 999 keys is queried at once, and a new map is started for the next keys.
        if (_tmpIndex == 999) {
          fillThreadMessages(_tmpInnerMap);
          _tmpInnerMap = new androidx.collection.ArrayMap<String, ArrayList<ThreadMessage>>(999);
          _tmpIndex = 0;
        }
      }
      // Queries the last partial chunk. When the key count is an exact multiple of 999, that chunk
      // is empty and is skipped.
      if (_tmpIndex > 0) {
        fillThreadMessages(_tmpInnerMap);
      }
      // Returns here so that the large map itself is never bound as one query.
      return;
    }
    StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    // Selects only messages whose thread_parent_id is one of the keys. The explicit column list
    // fixes the indices 0 to 18 used below.
    _stringBuilder.append("SELECT `auto_id`,`date`,`from_mail`,`labelIds`,`message_id`,`thread_parent_id`,`snippet`,`html_body`,`text_body`,`to`,`cc`,`message_reply_id`,`attachments`,`unread_message`,`actionable`,`sender__id`,`sender_name`,`sender_profile_pic_original`,`sender_profile_pic_thumbnail` FROM `thread_message` WHERE `thread_parent_id` IN (");
    final int _inputSize = __mapKeySet.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per key. Keys are bound in key-set iteration order, one to each placeholder.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = androidx.room.util.DBUtil.query(database, _stmt, false, null);
    try {
      // Looks up the key column by name. If it is absent, the method returns with the lists
      // unfilled instead of throwing.
      final int _itemKeyIndex = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "thread_parent_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfAutoId = 0;
      final int _cursorIndexOfDate = 1;
      final int _cursorIndexOfFromMail = 2;
      final int _cursorIndexOfLabelIds = 3;
      final int _cursorIndexOfMessageId = 4;
      final int _cursorIndexOfThreadParentId = 5;
      final int _cursorIndexOfSnippet = 6;
      final int _cursorIndexOfHtmlBody = 7;
      final int _cursorIndexOfTextBody = 8;
      final int _cursorIndexOfTo = 9;
      final int _cursorIndexOfCc = 10;
      final int _cursorIndexOfMessageReplyId = 11;
      final int _cursorIndexOfAttachments = 12;
      final int _cursorIndexOfUnreadMessage = 13;
      final int _cursorIndexOfActionable = 14;
      final int _cursorIndexOfSenderId = 15;
      final int _cursorIndexOfSenderName = 16;
      final int _cursorIndexOfSenderProfilePicOriginal = 17;
      final int _cursorIndexOfSenderProfilePicThumbnail = 18;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        // Rows whose parent id is NULL, or is not a key in the map, are skipped.
        if (_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_itemKeyIndex);
        }
        if (_tmpKey != null) {
          final ArrayList<ThreadMessage> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final Sender _tmpSender;
            // A Sender is built only when at least one of its four columns holds a value;
            // otherwise it stays null.
            if (_cursor.isNull(_cursorIndexOfSenderId) && _cursor.isNull(_cursorIndexOfSenderName) && _cursor.isNull(_cursorIndexOfSenderProfilePicOriginal) && _cursor.isNull(_cursorIndexOfSenderProfilePicThumbnail)) {
              _tmpSender = null;
            } else {
              final String _tmp_id;
              if (_cursor.isNull(_cursorIndexOfSenderId)) {
                _tmp_id = null;
              } else {
                _tmp_id = _cursor.getString(_cursorIndexOfSenderId);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfSenderName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfSenderName);
              }
              final String _tmpProfile_pic_original;
              if (_cursor.isNull(_cursorIndexOfSenderProfilePicOriginal)) {
                _tmpProfile_pic_original = null;
              } else {
                _tmpProfile_pic_original = _cursor.getString(_cursorIndexOfSenderProfilePicOriginal);
              }
              final String _tmpProfile_pic_thumbnail;
              if (_cursor.isNull(_cursorIndexOfSenderProfilePicThumbnail)) {
                _tmpProfile_pic_thumbnail = null;
              } else {
                _tmpProfile_pic_thumbnail = _cursor.getString(_cursorIndexOfSenderProfilePicThumbnail);
              }
              _tmpSender = new Sender(_tmp_id, _tmpName, _tmpProfile_pic_original, _tmpProfile_pic_thumbnail);
            }
            final ThreadMessage _item_1;
            // The message is filled one setter at a time. Each NULL column becomes null, and list
            // columns go back through the converter.
            _item_1 = new ThreadMessage();
            final Integer _tmpAuto_id;
            if (_cursor.isNull(_cursorIndexOfAutoId)) {
              _tmpAuto_id = null;
            } else {
              _tmpAuto_id = _cursor.getInt(_cursorIndexOfAutoId);
            }
            _item_1.setAuto_id(_tmpAuto_id);
            final Long _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            }
            _item_1.setDate(_tmpDate);
            final String _tmpFrom_mail;
            if (_cursor.isNull(_cursorIndexOfFromMail)) {
              _tmpFrom_mail = null;
            } else {
              _tmpFrom_mail = _cursor.getString(_cursorIndexOfFromMail);
            }
            _item_1.setFrom_mail(_tmpFrom_mail);
            List<String> _tmpLabelIds;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfLabelIds)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfLabelIds);
            }
            _tmpLabelIds = stringListConverter.stringToList(_tmp);
            _item_1.setLabelIds(_tmpLabelIds);
            final String _tmpMessage_id;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessage_id = null;
            } else {
              _tmpMessage_id = _cursor.getString(_cursorIndexOfMessageId);
            }
            _item_1.setMessage_id(_tmpMessage_id);
            final String _tmpThread_parent_id;
            if (_cursor.isNull(_cursorIndexOfThreadParentId)) {
              _tmpThread_parent_id = null;
            } else {
              _tmpThread_parent_id = _cursor.getString(_cursorIndexOfThreadParentId);
            }
            _item_1.setThread_parent_id(_tmpThread_parent_id);
            final String _tmpSnippet;
            if (_cursor.isNull(_cursorIndexOfSnippet)) {
              _tmpSnippet = null;
            } else {
              _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
            }
            _item_1.setSnippet(_tmpSnippet);
            final String _tmpHtml_body;
            if (_cursor.isNull(_cursorIndexOfHtmlBody)) {
              _tmpHtml_body = null;
            } else {
              _tmpHtml_body = _cursor.getString(_cursorIndexOfHtmlBody);
            }
            _item_1.setHtml_body(_tmpHtml_body);
            final String _tmpText_body;
            if (_cursor.isNull(_cursorIndexOfTextBody)) {
              _tmpText_body = null;
            } else {
              _tmpText_body = _cursor.getString(_cursorIndexOfTextBody);
            }
            _item_1.setText_body(_tmpText_body);
            List<String> _tmpTo;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTo)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTo);
            }
            _tmpTo = stringListConverter.stringToList(_tmp_1);
            _item_1.setTo(_tmpTo);
            List<String> _tmpCc;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCc);
            }
            _tmpCc = stringListConverter.stringToList(_tmp_2);
            _item_1.setCc(_tmpCc);
            final String _tmpMessage_reply_id;
            if (_cursor.isNull(_cursorIndexOfMessageReplyId)) {
              _tmpMessage_reply_id = null;
            } else {
              _tmpMessage_reply_id = _cursor.getString(_cursorIndexOfMessageReplyId);
            }
            _item_1.setMessage_reply_id(_tmpMessage_reply_id);
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfAttachments)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfAttachments);
            }
            // The attachment JSON, or null for a NULL column, is passed to the converter, which
            // decides the result for null.
            _item_1.setAttachments(attachmentsConverter.jsonToAttachments(_tmp_3));
            final boolean _tmpUnread_message;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUnreadMessage);
            // The unread flag and the actionable flag below both map any nonzero value to true.
            _tmpUnread_message = _tmp_4 != 0;
            _item_1.setUnread_message(_tmpUnread_message);
            final boolean _tmpActionable;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfActionable);
            _tmpActionable = _tmp_5 != 0;
            _item_1.setActionable(_tmpActionable);
            _item_1.setSender(_tmpSender);
            // Messages with the same parent collect in one list in cursor order. The query has no
            // ORDER BY, so SQLite decides that order.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed in every case, including the early return when the key column is
      // missing.
      _cursor.close();
    }
  }

  /**
   * Reports no converters that must be supplied to the database from outside. The two converters
   * used here are created as fields.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
