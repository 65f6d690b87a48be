/*
 * Implements DashboardDao on a Room database, reading and writing rows of the Dashboards table,
 * where each row is picked out by the pair accountId and dashboardId. The constructor builds one
 * insert adapter, one delete adapter and four reusable statements. Each write method first asserts
 * it is not inside a suspending transaction. It then runs its statement in a transaction that is
 * marked successful only if execution returns. Shared statements are acquired, bound and released
 * in a finally block, so they go back to Room even when execution throws. The two observe methods
 * return LiveData that re-runs its query whenever the invalidation tracker reports a change to
 * Dashboards.
 */
package mobi.calrono.app.misdashboard;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class DashboardDaoImpl implements DashboardDao {
  private final RoomDatabase __db;

  /**
   * Writes all five columns. The OR IGNORE clause makes SQLite skip a row that would break a table
   * constraint instead of raising an error, so no existing row is overwritten through this
   * adapter.
   */
  private final EntityInsertionAdapter<DashboardTable> __insertionAdapterOfDashboardTable;

  /**
   * Matches rows on the key pair only; insertDashboard is the only method shown that uses it.
   */
  private final EntityDeletionOrUpdateAdapter<DashboardTable> __deletionAdapterOfDashboardTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAccount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDashboardData;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDashboardName;

  /**
   * Each adapter and shared statement receives the database here and supplies its SQL through
   * createQuery.
   */
  public DashboardDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDashboardTable = new EntityInsertionAdapter<DashboardTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `Dashboards` (`accountId`,`dashboardId`,`version`,`name`,`data`) VALUES (?,?,?,?,?)";
      }

      // Binds in the column order of the INSERT, placeholders 1 to 5. A null property is bound as
      // SQL NULL, because bindString rejects null.
      @Override
      public void bind(SupportSQLiteStatement statement, DashboardTable value) {
        if (value.getAccountID() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getAccountID());
        }
        if (value.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getId());
        }
        if (value.getVersion() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getVersion());
        }
        if (value.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getName());
        }
        if (value.getData() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getData());
        }
      }
    };
    this.__deletionAdapterOfDashboardTable = new EntityDeletionOrUpdateAdapter<DashboardTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Dashboards` WHERE `accountId` = ? AND `dashboardId` = ?";
      }

      // Only the two key columns are bound; name, version and data play no part in choosing the
      // row to delete.
      @Override
      public void bind(SupportSQLiteStatement statement, DashboardTable value) {
        if (value.getAccountID() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getAccountID());
        }
        if (value.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Dashboards";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAccount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Dashboards WHERE accountId==?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDashboardData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is data, dashboardId, accountId, which differs from the parameter
        // order of updateDashboardData.
        final String _query = "UPDATE Dashboards SET data =? WHERE dashboardId == ? AND accountId ==?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDashboardName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Dashboards SET name =? WHERE dashboardId == ? AND accountId ==?";
        return _query;
      }
    };
  }

  @Override
  public LiveData<List<DashboardNameTuple>> observeDashboardNames(String accountId) {
    final String _sql = "SELECT dashboardId,name FROM Dashboards WHERE accountId == ?";
    // The query has one argument slot. It is bound once here, and the same bound query is reused
    // every time the callable below re-runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"Dashboards"},false,new Callable<List<DashboardNameTuple>>() {
      @Override
      public List<DashboardNameTuple> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions follow the SELECT list: dashboardId is 0 and name is 1.
          final int _cursorIndexOfDashboardId = 0;
          final int _cursorIndexOfDashboardName = 1;
          // Presized to the row count; an account with no rows yields an empty list, not null.
          final List<DashboardNameTuple> _result = new ArrayList<DashboardNameTuple>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DashboardNameTuple _item;
            final String _tmpDashboardId;
            if (_cursor.isNull(_cursorIndexOfDashboardId)) {
              _tmpDashboardId = null;
            } else {
              _tmpDashboardId = _cursor.getString(_cursorIndexOfDashboardId);
            }
            final String _tmpDashboardName;
            if (_cursor.isNull(_cursorIndexOfDashboardName)) {
              _tmpDashboardName = null;
            } else {
              _tmpDashboardName = _cursor.getString(_cursorIndexOfDashboardName);
            }
            _item = new DashboardNameTuple(_tmpDashboardId,_tmpDashboardName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query object only when the callable is garbage collected, so the query
      // stays bound for as long as the LiveData can still re-run it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Removes the row matching the dashboard's accountId and dashboardId.
  @Override
  public void insertDashboard(DashboardTable dashboard) {
    // handle runs the delete for this one entity inside the transaction; when no row matches, the
    // table is left unchanged.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDashboardTable.handle(dashboard);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDashboardData(String accountId, String dashboardId, String data) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDashboardData.acquire();
    int _argIndex = 1;
    if (data == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, data);
    }
    _argIndex = 2;
    if (dashboardId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, dashboardId);
    }
    _argIndex = 3;
    if (accountId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, so it is back in the shared slot before
      // the next caller acquires it.
      __preparedStmtOfUpdateDashboardData.release(_stmt);
    }
  }

  @Override
  public void deleteDashboardsExcept(String[] keepDashboardIds, String accountId) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on every call because the number of IN placeholders follows the array
    // length. With two ids the text ends in "dashboardId NOT IN (?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Dashboards WHERE accountId==");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND dashboardId NOT IN (");
    final int _inputSize = keepDashboardIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled directly instead of taken from a shared statement, since each call may produce
    // different SQL.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (accountId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountId);
    }
    // The ids take slots 2 onward, one slot each. For two ids, accountId is bound at 1 and the ids
    // at 2 and 3.
    _argIndex = 2;
    for (String _item : keepDashboardIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDashboards(DashboardTable... dashboards) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are inserted in one transaction, so if any insert throws, none are committed.
      // Rows skipped by OR IGNORE do not throw.
      __insertionAdapterOfDashboardTable.insert(dashboards);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Removes every row for every account.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByAccount(String accountId) {
    // A null accountId binds NULL, which matches no row, so nothing is deleted.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAccount.acquire();
    int _argIndex = 1;
    if (accountId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAccount.release(_stmt);
    }
  }

  @Override
  public void updateDashboardName(String accountId, String dashboardId, String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDashboardName.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (dashboardId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, dashboardId);
    }
    _argIndex = 3;
    if (accountId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDashboardName.release(_stmt);
    }
  }

  @Override
  public LiveData<String> observeDashboardData(String dashboardId, String accountId) {
    final String _sql = "SELECT data FROM Dashboards WHERE dashboardId == ? AND accountId ==?";
    // Two argument slots: dashboardId at 1 and accountId at 2, in the order they appear in the
    // WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (dashboardId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dashboardId);
    }
    _argIndex = 2;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"Dashboards"},false,new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // Only the first matching row is read. When no row matches, or the data column is NULL,
          // the LiveData receives null.
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns an immutable empty list of classes.
   */
  public static List<Class<?>> emptyClassList(){ return Collections.emptyList(); }
}
