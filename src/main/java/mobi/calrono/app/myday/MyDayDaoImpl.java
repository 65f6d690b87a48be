package mobi.calrono.app.myday;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.n0;
import androidx.room.u0.b_2;

import c.u.a.k;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class MyDayDaoImpl implements MyDayDao {
  private final RoomDatabase __db;

  private final androidx.room.z<MyDayEntity> __insertionAdapterOfMyDayEntity;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAccount;

  public MyDayDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyDayEntity = new androidx.room.z<MyDayEntity>(__db) {
      @Override
      public String e() {
        // OR REPLACE makes a write that conflicts with an existing row overwrite it instead of
        // failing.
        return "INSERT OR REPLACE INTO `myDayTable` (`accountId`,`value`) VALUES (?,?)";
      }

      @Override
      public void i(k stmt, MyDayEntity value) {
        // Null fields take a separate binding path from string values.
        if (value.getAccountId() == null) {
          stmt.m1(1);
        } else {
          stmt.C(1, value.getAccountId());
        }
        if (value.getValue() == null) {
          stmt.m1(2);
        } else {
          stmt.C(2, value.getValue());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM myDayTable";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAccount = new SharedSQLiteStatement(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM myDayTable WHERE accountId==?";
        return _query;
      }
    };
  }

  /**
   * Both columns are strings, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(MyDayEntity myDayEntity) {
    __db.d();
    __db.e();
    // The finally block runs even when the write throws.
    try {
      __insertionAdapterOfMyDayEntity.k(myDayEntity);
      __db.B();
    } finally {
      __db.i();
    }
  }

  @Override
  public LiveData<List<String>> observeValues(String accountId) {
    final String _sql = "SELECT value FROM myDayTable WHERE accountId == ?";
    final n0 _statement = n0.d(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.m1(_argIndex);
    } else {
      _statement.C(_argIndex, accountId);
    }
    // The callable reads every row for the account each time it runs. Null values are kept as null
    // entries.
    return __db.l().d(new String[]{"myDayTable"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = b_2.b(__db, _statement, false, null);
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
        }
      }

      // The statement is handled in finalize rather than after each read, because the callable can
      // run many times.
      @Override
      protected void finalize() {
        _statement.l();
      }
    });
  }

  @Override
  public List<String> getValues(String accountId) {
    final String _sql = "SELECT value FROM myDayTable WHERE accountId == ?";
    final n0 _statement = n0.d(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.m1(_argIndex);
    } else {
      _statement.C(_argIndex, accountId);
    }
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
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
      // Unlike observeValues, this statement is handled right after its single read.
      _cursor.close();
      _statement.l();
    }
  }
}
