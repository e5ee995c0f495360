/*
 * Records SendingMessageToBroadcastReceiver ids and looks one up by id. insert hands the prebuilt
 * INSERT OR REPLACE adapter to DBUtil.performBlocking as a write inside a transaction, so
 * inserting an id that is already present replaces the row instead of failing. getById runs a
 * read-only, non-transactional query through DBUtil.performSuspending. Following the Kotlin
 * suspend convention, it returns the entity, null, or a suspension marker, with the value then
 * delivered through the continuation.
 */
package io.jaldafen.android.data.db.messages;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;

public final class SendingMessageToBroadcastReceiverDaoImpl implements SendingMessageToBroadcastReceiverDao {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<SendingMessageToBroadcastReceiver> __insertAdapterOfSendingMessageToBroadcastReceiver;

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public SendingMessageToBroadcastReceiverDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfSendingMessageToBroadcastReceiver = new EntityInsertAdapter<SendingMessageToBroadcastReceiver>() {
            @Override
            public void bind(SQLiteStatement statement, SendingMessageToBroadcastReceiver entity) {
                // Only the id column is written; a null id binds NULL rather than text.
                if (entity.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.id);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `SendingMessageToBroadcastReceiver` (`id`) VALUES (?)";
            }
        };
    }

    @Override
    public void insert(final SendingMessageToBroadcastReceiver message) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> insertMessage(message, _connection));
    }

    /**
     * The null result exists only to satisfy the block's value-returning shape and is dropped by
     * insert.
     */
    private Object insertMessage(SendingMessageToBroadcastReceiver message, SQLiteConnection _connection) {
        this.__insertAdapterOfSendingMessageToBroadcastReceiver.insert(_connection, message);
        return null;
    }

    @Override
    public Object getById(final String id, Continuation<? super SendingMessageToBroadcastReceiver> continuation) {
        // Arguments true, false make this a read-only call without a transaction; the result
        // passes straight through from performSuspending.
        return DBUtil.performSuspending(this.__db, true, false, _connection -> queryById(id, _connection), continuation);
    }

    /**
     * Reads at most one row: the first match becomes the entity, and no match returns null.
     * Binding a null id matches nothing, since NULL = NULL is not true in SQL.
     */
    private static SendingMessageToBroadcastReceiver queryById(String id, SQLiteConnection _connection) {
        String _sql = "SELECT * FROM SendingMessageToBroadcastReceiver WHERE id = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            if (id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindText(1, id);
            }
            // The id column is looked up by name because SELECT * fixes no order; the lookup
            // throws if the column is absent.
            int columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            SendingMessageToBroadcastReceiver _result = null;
            if (_stmt.step()) {
                String _tmpId = null;
                if (!_stmt.isNull(columnIndexOfId)) {
                    _tmpId = _stmt.getText(columnIndexOfId);
                }
                _result = new SendingMessageToBroadcastReceiver(_tmpId);
                return _result;
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }
}
