/*
 * Stores and looks up records of shown pushes, each holding only a text id, in a Room database.
 * The constructor builds an insert adapter once. insert runs that adapter inside a blocking write
 * transaction, and getById runs a blocking read that maps at most one row back into a ShowedPush.
 */
package io.jaldafen.android.data.db.messages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShowedPushDaoImpl2 implements ShowedPushDao {
  // Every method borrows a connection to this database through DBUtil.performBlocking.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ShowedPush> __insertAdapterOfShowedPush;

  public ShowedPushDaoImpl2(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfShowedPush = new EntityInsertAdapter<ShowedPush>() {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means an insert that clashes with a uniqueness constraint overwrites the
        // stored row instead of failing.
        return "INSERT OR REPLACE INTO `ShowedPush` (`id`) VALUES (?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ShowedPush entity) {
        // A null id is written as SQL NULL instead of being passed to bindText.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
      }
    };
  }

  @Override
  public void insert(@NonNull final ShowedPush pushEntity) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfShowedPush.insert(__connection, pushEntity);
      return null;
    });
  }

  @Override
  @Nullable
  public ShowedPush getById(@NonNull final String id) {
    // SQLite table names are case-insensitive, so this query reads the same ShowedPush table the
    // insert writes to.
    final String _sql = "SELECT * FROM showedpush WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final ShowedPush _result;
        // Only the first matching row is read. If no row matches, the method returns null, and a
        // null id bound as NULL never matches because id = NULL is never true.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _result = new ShowedPush(_tmpId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
