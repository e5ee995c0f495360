/*
 * Implements the bot-actions DAO on Room's connection API against the bot_actions table. Each row
 * holds a message id, a conversation id, a JSON text field and a numeric created value. Inserts
 * replace a conflicting row, the lookup reads at most one row by message id, and trimming deletes
 * every row outside the newest ones by created. Writes run in a transaction on a writable
 * connection, reads run read-only, and statements are closed in finally blocks.
 */
package io.jaldafen.android.data.db.messages;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BotActionsDaoImpl implements BotActionsDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<BotActionsEntity> __insertAdapterOfBotActionsEntity;

  public BotActionsDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Binds messageId, conversationId, actionsJson and created as parameters 1 to 4, matching the
    // column list in createQuery.
    this.__insertAdapterOfBotActionsEntity = new EntityInsertAdapter<BotActionsEntity>() {
      @Override
      public String createQuery() {
        // An insert that conflicts with a stored row's key replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `bot_actions` (`messageId`,`conversationId`,`actionsJson`,`created`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SQLiteStatement statement,
          final BotActionsEntity entity) {
        if (entity.getMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMessageId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getConversationId());
        }
        if (entity.getActionsJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getActionsJson());
        }
        // created is a primitive long, so it is always bound and never NULL.
        statement.bindLong(4, entity.getCreated());
      }
    };
  }

  @Override
  public void insert(final BotActionsEntity entity) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfBotActionsEntity.insert(_connection, entity);
      return null;
    });
  }

  @Override
  public BotActionsEntity getById(final String messageId) {
    // LIMIT 1 stops after the first match; a null messageId binds NULL and matches nothing.
    final String _sql = "SELECT * FROM bot_actions WHERE messageId = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (messageId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, messageId);
        }
        final int _columnIndexOfMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageId");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfActionsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionsJson");
        final int _columnIndexOfCreated = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created");
        final BotActionsEntity _result;
        if (_stmt.step()) {
          final String _tmpMessageId;
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null;
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpActionsJson;
          if (_stmt.isNull(_columnIndexOfActionsJson)) {
            _tmpActionsJson = null;
          } else {
            _tmpActionsJson = _stmt.getText(_columnIndexOfActionsJson);
          }
          final long _tmpCreated;
          // Read with no null check because the entity takes a primitive long.
          _tmpCreated = _stmt.getLong(_columnIndexOfCreated);
          // All four values go through the constructor, whereas the other entities here get their
          // fields assigned after construction.
          _result = new BotActionsEntity(_tmpMessageId,_tmpConversationId,_tmpActionsJson,_tmpCreated);
        } else {
          // An unknown id returns null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void trimToLatest(final int limit) {
    // Keeps the limit rows with the largest created values and deletes the rest. Example: rows
    // created 100, 200 and 300 with limit 2 lose only the 100 row. A limit of 0 empties the
    // subquery and deletes every row; a negative limit means no limit in SQLite, so nothing is
    // deleted. Rows tied on created at the cut-off are kept or dropped in no fixed order.
    final String _sql = "DELETE FROM bot_actions WHERE messageId NOT IN (SELECT messageId FROM bot_actions ORDER BY created DESC LIMIT ?)";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Widening int to long loses nothing, since every int value fits.
        _stmt.bindLong(_argIndex, (long) limit);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // This DAO's entities need no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
