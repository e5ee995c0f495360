/*
 * Implements the expiration-message DAO over the expirationmessage table, which holds only a text
 * id. Inserts replace a conflicting row, getAll reads every row into a list, and remove deletes by
 * exact id. Each call runs through DBUtil.performBlocking on the calling thread, with writes in a
 * transaction, and closes its statement in a finally block.
 */
package io.jaldafen.android.data.db.messages;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ExpirationMessageDaoImpl implements ExpirationMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ExpirationMessage> __insertAdapterOfExpirationMessage;

  public ExpirationMessageDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfExpirationMessage = new EntityInsertAdapter<ExpirationMessage>() {
      @Override
      public String createQuery() {
        // Inserting an id that conflicts with a stored row replaces that row rather than throwing.
        return "INSERT OR REPLACE INTO `ExpirationMessage` (`id`) VALUES (?)";
      }

      @Override
      public void bind(final SQLiteStatement statement,
          final ExpirationMessage entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.id);
        }
      }
    };
  }

  @Override
  public void insert(final ExpirationMessage fileUploadTask) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfExpirationMessage.insert(_connection, fileUploadTask);
      return null;
    });
  }

  @Override
  public List<ExpirationMessage> getAll() {
    // Reads all rows with no filter or ordering; an empty table gives an empty list.
    final String _sql = "SELECT * FROM expirationmessage";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<ExpirationMessage> _result = new ArrayList<ExpirationMessage>();
        while (_stmt.step()) {
          final ExpirationMessage _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _item = new ExpirationMessage(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void remove(final String id) {
    // Deletes by exact id; a null id binds NULL, which matches no row, and an id that is not
    // stored deletes nothing without error.
    final String _sql = "DELETE FROM expirationmessage WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (id == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // No type converters are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
