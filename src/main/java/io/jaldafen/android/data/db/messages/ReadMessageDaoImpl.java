/*
 * Records ReadMessage ids in the ReadMessage table and looks one up by id. insert runs the
 * prebuilt INSERT OR REPLACE adapter through DBUtil.performBlocking as a transactional write, so
 * repeating an id overwrites the row rather than failing. getById goes through
 * DBUtil.performSuspending as a read-only call without a transaction. Following the Kotlin suspend
 * convention, its Object result is either the ReadMessage, null, or a suspension marker, with the
 * value then delivered through the continuation.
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

public final class ReadMessageDaoImpl implements ReadMessageDao {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<ReadMessage> __insertAdapterOfReadMessage;

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public ReadMessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfReadMessage = new EntityInsertAdapter<ReadMessage>() {
            @Override
            public void bind(SQLiteStatement statement, ReadMessage entity) {
                // The table has only the id column; a null id binds NULL.
                if (entity.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.id);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ReadMessage` (`id`) VALUES (?)";
            }
        };
    }

    @Override
    public void insert(final ReadMessage readMessage) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> insertMessage(readMessage, _connection));
    }

    /**
     * Returns null only because the block must yield a value; insert ignores it.
     */
    private Object insertMessage(ReadMessage readMessage, SQLiteConnection _connection) {
        this.__insertAdapterOfReadMessage.insert(_connection, readMessage);
        return null;
    }

    @Override
    public Object getById(final String id, Continuation<? super ReadMessage> continuation) {
        return DBUtil.performSuspending(this.__db, true, false, _connection -> queryById(id, _connection), continuation);
    }

    /**
     * Steps at most once, so it returns the first matching row, or null when nothing matches. A
     * null id binds NULL, which never equals any stored id.
     */
    private static ReadMessage queryById(String id, SQLiteConnection _connection) {
        String _sql = "SELECT * FROM readmessage WHERE id = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            if (id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindText(1, id);
            }
            int columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            ReadMessage _result = null;
            if (_stmt.step()) {
                String _tmpId = null;
                if (!_stmt.isNull(columnIndexOfId)) {
                    _tmpId = _stmt.getText(columnIndexOfId);
                }
                _result = new ReadMessage(_tmpId);
                return _result;
            }
            return _result;
        } finally {
            // Closing in finally releases the statement whether the lookup returns or throws.
            _stmt.close();
        }
    }
}
