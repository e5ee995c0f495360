/*
 * Implements the closed-message DAO over the closedmessage table, which stores only a text id.
 * Insert replaces a conflicting row, getAll returns every row, getById looks up one row from a
 * Kotlin coroutine, and clear prunes the table to twenty rows. The blocking calls run on the
 * caller's thread through DBUtil.performBlocking. getById goes through performSuspending and
 * follows the Kotlin suspend-function calling convention.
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

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ClosedMessageDaoImpl implements ClosedMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ClosedMessage> __insertAdapterOfClosedMessage;

  public ClosedMessageDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Binds the single id column; a null id binds NULL.
    this.__insertAdapterOfClosedMessage = new EntityInsertAdapter<ClosedMessage>() {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ClosedMessage` (`id`) VALUES (?)";
      }

      @Override
      public void bind(final SQLiteStatement statement,
          final ClosedMessage entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.id);
        }
      }
    };
  }

  @Override
  public void insert(final ClosedMessage fileUploadTask) {
    // Runs on a writable connection inside a transaction.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfClosedMessage.insert(_connection, fileUploadTask);
      return null;
    });
  }

  @Override
  public List<ClosedMessage> getAll() {
    // No filter and no ORDER BY, so list order is whatever SQLite returns; an empty table gives an
    // empty list.
    final String _sql = "SELECT * FROM closedmessage";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<ClosedMessage> _result = new ArrayList<ClosedMessage>();
        while (_stmt.step()) {
          final ClosedMessage _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _item = new ClosedMessage(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object getById(final String id, final Continuation<? super ClosedMessage> $completion) {
    final String _sql = "SELECT * FROM closedmessage WHERE id = ?";
    // Runs the same read-only, non-transactional query as the blocking reads, but on Room's
    // coroutine path instead of blocking the caller.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (id == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final ClosedMessage _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _result = new ClosedMessage(_tmpId);
        } else {
          // No row with that id yields null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public void clear() {
    // The subquery picks the 20 ids that sort highest, and every other row is deleted. Example:
    // with 25 rows, the 5 with the lowest ids go, and with 20 or fewer nothing is removed. Order
    // compares the stored id values, not insertion order.
    final String _sql = "DELETE FROM closedmessage WHERE id NOT IN (SELECT id from closedmessage ORDER BY id DESC LIMIT 20)";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The statement takes no parameters, so one step runs the delete.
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
