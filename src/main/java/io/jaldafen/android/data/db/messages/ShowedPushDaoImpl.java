/*
 * Records ShowedPush ids and looks one up by id, with both calls blocking the caller. insert
 * passes the prebuilt INSERT OR REPLACE adapter to DBUtil.performBlocking as a transactional
 * write, so a repeated id overwrites the row rather than failing. getById runs a read-only query
 * without a transaction and returns the matching entity, or null when none exists, so a null
 * result means the id was never stored.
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

public final class ShowedPushDaoImpl implements ShowedPushDao {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<ShowedPush> __insertAdapterOfShowedPush;

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public ShowedPushDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfShowedPush = new EntityInsertAdapter<ShowedPush>() {
            @Override
            public void bind(SQLiteStatement statement, ShowedPush entity) {
                // The id comes through the getId accessor; a null id binds NULL.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getId());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ShowedPush` (`id`) VALUES (?)";
            }
        };
    }

    @Override
    public void insert(final ShowedPush push) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> insertPush(push, _connection));
    }

    /**
     * Returns null only because the block must yield a value; insert ignores it.
     */
    private Object insertPush(ShowedPush push, SQLiteConnection _connection) {
        this.__insertAdapterOfShowedPush.insert(_connection, push);
        return null;
    }

    @Override
    public ShowedPush getById(final String id) {
        // Arguments true, false make this a read-only call with no transaction; the cast narrows
        // the untyped block result to ShowedPush.
        return (ShowedPush) DBUtil.performBlocking(this.__db, true, false, _connection -> queryById(id, _connection));
    }

    /**
     * Steps once and builds an entity from the first matching row, or returns null when there is
     * none. A null id binds NULL and never matches.
     */
    private static ShowedPush queryById(String id, SQLiteConnection _connection) {
        String _sql = "SELECT * FROM showedpush WHERE id = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            if (id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindText(1, id);
            }
            int columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            ShowedPush _result = null;
            if (_stmt.step()) {
                String _tmpId = null;
                if (!_stmt.isNull(columnIndexOfId)) {
                    _tmpId = _stmt.getText(columnIndexOfId);
                }
                _result = new ShowedPush(_tmpId);
                return _result;
            }
            return _result;
        } finally {
            // Closing in finally releases the statement on both the found and the not-found path,
            // and when an exception is thrown.
            _stmt.close();
        }
    }
}
