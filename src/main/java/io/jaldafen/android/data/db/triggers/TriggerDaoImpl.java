/*
 * Gives Room data access for triggers, mapping the id, kind, url and comparison columns to
 * TriggerDbEntity. insert writes a whole list through one adapter in a single blocking write
 * transaction, and deleteAll empties the table the same way. getAll returns a Flow that re-queries
 * and emits a new list each time the triggerdbentity table changes.
 */
package io.jaldafen.android.data.db.triggers;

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
public final class TriggerDaoImpl implements TriggerDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<TriggerDbEntity> __insertAdapterOfTriggerDbEntity;

  public TriggerDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfTriggerDbEntity = new EntityInsertAdapter<TriggerDbEntity>() {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders 1 to 4 follow this column order, which bind must match. OR REPLACE lets a
        // new trigger overwrite a clashing stored one.
        return "INSERT OR REPLACE INTO `TriggerDbEntity` (`id`,`kind`,`url`,`comparison`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TriggerDbEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        // kind is a primitive int, bound as a long with no null branch.
        statement.bindLong(2, entity.getKind());
        if (entity.getUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getUrl());
        }
        if (entity.getComparison() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getComparison());
        }
      }
    };
  }

  @Override
  public void insert(@NonNull final List<TriggerDbEntity> triggers) {
    // The adapter inserts each element in turn inside one transaction, so a failure on any element
    // rolls back the whole list. An empty list writes nothing.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfTriggerDbEntity.insert(__connection, triggers);
      return null;
    });
  }

  @Override
  public void deleteAll() {
    // With no WHERE clause, one step clears every row. An already empty table is left as it is.
    final String _sql = "DELETE FROM triggerdbentity";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  @NonNull
  public Flow<List<TriggerDbEntity>> getAll() {
    final String _sql = "SELECT * FROM triggerdbentity";
    // Because triggerdbentity is registered here, both insert and deleteAll cause the flow to emit
    // again.
    return FlowUtil.createFlow(__db, false, new String[] {"triggerdbentity"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _columnIndexOfComparison = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "comparison");
        final List<TriggerDbEntity> _result = new ArrayList<TriggerDbEntity>();
        while (_stmt.step()) {
          final TriggerDbEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final int _tmpKind;
          // The stored integer is read as a long and narrowed to an int. A value outside the int
          // range keeps only its low 32 bits, so 4294967297 becomes 1.
          _tmpKind = (int) (_stmt.getLong(_columnIndexOfKind));
          final String _tmpUrl;
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl);
          }
          final String _tmpComparison;
          if (_stmt.isNull(_columnIndexOfComparison)) {
            _tmpComparison = null;
          } else {
            _tmpComparison = _stmt.getText(_columnIndexOfComparison);
          }
          _item = new TriggerDbEntity(_tmpId,_tmpKind,_tmpUrl,_tmpComparison);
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
    // The list is empty because every field is stored as text or an integer without conversion.
    return Collections.emptyList();
  }
}
