/*
 * Gives Room data access for pop-ups, mapping the id, state, bodyJson, expirationTime and
 * backgroundColor columns to PopUpDbEntity. Writes go through DBUtil.performBlocking in a write
 * transaction: insert uses an adapter built once in the constructor, and deleteById uses a one-off
 * statement. Reads come in two forms that share the same row mapping. getAllPopUps returns a Flow
 * that reruns the query whenever the popupdbentity table changes, and getAllPopUpsSync runs it
 * once on the calling thread. Each prepared statement is closed in a finally block, so a failure
 * while reading does not leave it open.
 */
package io.jaldafen.android.data.db.popup;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PopUpDaoImpl implements PopUpDao {
  private final RoomDatabase __db;

  // Built once and reused by every insert. Its SQL and binding order must match the column list
  // and the PopUpDbEntity getters.
  private final EntityInsertAdapter<PopUpDbEntity> __insertAdapterOfPopUpDbEntity;

  public PopUpDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPopUpDbEntity = new EntityInsertAdapter<PopUpDbEntity>() {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder positions 1 to 5 follow the column order here, and bind below must use the
        // same numbers.
        return "INSERT OR REPLACE INTO `PopUpDbEntity` (`id`,`state`,`bodyJson`,`expirationTime`,`backgroundColor`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PopUpDbEntity entity) {
        // Each nullable text field is bound as SQL NULL when it is absent, so bindText is only
        // ever given a non-null value.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getState() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getState());
        }
        if (entity.getBodyJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getBodyJson());
        }
        // expirationTime is a primitive long, so it is bound directly with no null branch.
        statement.bindLong(4, entity.getExpirationTime());
        if (entity.getBackgroundColor() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getBackgroundColor());
        }
      }
    };
  }

  @Override
  public void insert(@NonNull final PopUpDbEntity popUp) {
    // The flags mean not read-only and inside a transaction, so the insert runs as a write that
    // commits or rolls back as a whole.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfPopUpDbEntity.insert(__connection, popUp);
      return null;
    });
  }

  @Override
  public void deleteById(@NonNull final String id) {
    final String _sql = "DELETE FROM popupdbentity WHERE id=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A single step executes the delete. An id with no matching row leaves the table unchanged
        // and raises nothing.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  @NonNull
  public Flow<List<PopUpDbEntity>> getAllPopUps() {
    final String _sql = "SELECT * FROM popupdbentity";
    // The table array tells Room which table to watch. Any write to popupdbentity makes the flow
    // rerun this block and emit a fresh list.
    return FlowUtil.createFlow(__db, false, new String[] {"popupdbentity"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, so the order in which SELECT * returns them does not
        // matter. A missing column throws instead of reading the wrong one.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfBodyJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyJson");
        final int _columnIndexOfExpirationTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expirationTime");
        final int _columnIndexOfBackgroundColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "backgroundColor");
        // An empty table yields an empty list, never null.
        final List<PopUpDbEntity> _result = new ArrayList<PopUpDbEntity>();
        while (_stmt.step()) {
          final PopUpDbEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpBodyJson;
          if (_stmt.isNull(_columnIndexOfBodyJson)) {
            _tmpBodyJson = null;
          } else {
            _tmpBodyJson = _stmt.getText(_columnIndexOfBodyJson);
          }
          final long _tmpExpirationTime;
          // This value is read as a primitive with no null check, unlike the text columns.
          _tmpExpirationTime = _stmt.getLong(_columnIndexOfExpirationTime);
          final String _tmpBackgroundColor;
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
            _tmpBackgroundColor = null;
          } else {
            _tmpBackgroundColor = _stmt.getText(_columnIndexOfBackgroundColor);
          }
          _item = new PopUpDbEntity(_tmpId,_tmpState,_tmpBodyJson,_tmpExpirationTime,_tmpBackgroundColor);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public List<PopUpDbEntity> getAllPopUpsSync() {
    final String _sql = "SELECT * FROM popupdbentity";
    // Runs read-only and outside a transaction, blocking the calling thread until every row is
    // read.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfBodyJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyJson");
        final int _columnIndexOfExpirationTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expirationTime");
        final int _columnIndexOfBackgroundColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "backgroundColor");
        final List<PopUpDbEntity> _result = new ArrayList<PopUpDbEntity>();
        while (_stmt.step()) {
          final PopUpDbEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpBodyJson;
          if (_stmt.isNull(_columnIndexOfBodyJson)) {
            _tmpBodyJson = null;
          } else {
            _tmpBodyJson = _stmt.getText(_columnIndexOfBodyJson);
          }
          final long _tmpExpirationTime;
          _tmpExpirationTime = _stmt.getLong(_columnIndexOfExpirationTime);
          final String _tmpBackgroundColor;
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
            _tmpBackgroundColor = null;
          } else {
            _tmpBackgroundColor = _stmt.getText(_columnIndexOfBackgroundColor);
          }
          // The mapping is the same as in getAllPopUps, so a change to one must be made in both.
          _item = new PopUpDbEntity(_tmpId,_tmpState,_tmpBodyJson,_tmpExpirationTime,_tmpBackgroundColor);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every field maps directly to text or an integer.
    return Collections.emptyList();
  }
}
