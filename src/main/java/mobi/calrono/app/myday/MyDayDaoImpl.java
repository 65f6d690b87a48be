/*
 * Implements MyDayDao on a Room database whose rows pair an account id with the My Day JSON text.
 * Inserts go through a prepared INSERT OR REPLACE statement inside a transaction. Reads select the
 * value column for one account, either once on the calling thread or as LiveData that reruns the
 * query whenever myDayTable changes.
 */
package mobi.calrono.app.myday;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class MyDayDaoImpl implements MyDayDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MyDayEntity> __insertionAdapterOfMyDayEntity;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAccount;

  public MyDayDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyDayEntity = new EntityInsertionAdapter<MyDayEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row with a conflicting key overwrite the stored one instead of
        // failing the insert.
        return "INSERT OR REPLACE INTO `myDayTable` (`accountId`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyDayEntity value) {
        // Null fields are bound as SQL NULL because bindString does not accept null.
        if (value.getAccountId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAccountId());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    // Delete statements for the whole table and for a single account, each prepared once and
    // reused.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM myDayTable";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAccount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM myDayTable WHERE accountId==?";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed, since both columns are plain strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(MyDayEntity myDayEntity) {
    // Throws if called inside a suspending transaction. The row is committed only when
    // setTransactionSuccessful is reached before endTransaction runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMyDayEntity.insert(myDayEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<String>> observeValues(String accountId) {
    final String _sql = "SELECT value FROM myDayTable WHERE accountId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    // The callable reruns each time myDayTable is invalidated, and only while the LiveData is
    // active. The false argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"myDayTable"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A NULL value column becomes a null entry in the list rather than being skipped.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is finalized, because the LiveData may
        // rerun it any number of times before then.
        _statement.release();
      }
    });
  }

  @Override
  public List<String> getValues(String accountId) {
    final String _sql = "SELECT value FROM myDayTable WHERE accountId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    // This path runs the query once on the calling thread. The cursor is closed and the statement
    // released in finally, even when reading fails.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
