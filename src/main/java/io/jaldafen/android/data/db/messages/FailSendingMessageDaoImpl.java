/*
 * Persists FailSendingMessage rows and reads back only those whose inSendingProcess flag is 0.
 * Each public method passes a private worker to Room's DBUtil.performBlocking, which runs it on a
 * database connection and blocks until it finishes. Writes (insert, remove, updateProcessStatus)
 * run as non-read-only calls inside a transaction. Reads (getAll, getAllByConversationId) run
 * read-only without one. The constructor builds the insert adapter that binds all sixteen columns,
 * and the two readers repeat the same row-to-object mapping. The inSendingProcess flag links the
 * groups: insert and updateProcessStatus set it, and both readers keep only rows where it equals
 * 0.
 */
package io.jaldafen.android.data.db.messages;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one database and one prebuilt insert adapter. The query and update workers are static
 * because they need only the connection; the insert worker reads the adapter field, so it is an
 * instance method.
 */
public final class FailSendingMessageDaoImpl implements FailSendingMessageDao {
    private final RoomDatabase __db;
    /**
     * Built once per DAO, so every insert call shares the INSERT OR REPLACE text and the
     * sixteen-column binding.
     */
    private final EntityInsertAdapter<FailSendingMessage> __insertAdapterOfFailSendingMessage;

    /**
     * Returns an empty list: each field is bound either as text or as a 0/1 integer, so no type
     * converters are needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public FailSendingMessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfFailSendingMessage = new EntityInsertAdapter<FailSendingMessage>() {
            @Override
            public void bind(SQLiteStatement statement, FailSendingMessage entity) {
                // Each nullable String binds as SQL NULL when the field is null and as text
                // otherwise. Indices 1 to 16 follow the column list in createQuery, so moving a
                // column in one place but not the other writes values into the wrong columns.
                if (entity.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.id);
                }
                if (entity.randomId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.randomId);
                }
                if (entity.conversationId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.conversationId);
                }
                if (entity.created == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, entity.created);
                }
                if (entity.body == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, entity.body);
                }
                if (entity.bodyJson == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindText(6, entity.bodyJson);
                }
                // Nullable Boolean flags are stored as integers: true becomes 1, false becomes 0,
                // and null stays NULL, so all three states survive the round trip. For example,
                // read = Boolean.FALSE binds 0 at index 7.
                Boolean _tmp = entity.read;
                Integer _tmp2 = _tmp == null ? null : Integer.valueOf(_tmp.booleanValue() ? 1 : 0);
                if (_tmp2 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp2.intValue());
                }
                if (entity.type == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindText(8, entity.type);
                }
                if (entity.sentVia == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindText(9, entity.sentVia);
                }
                Boolean _tmp3 = entity.first;
                Integer _tmp4 = _tmp3 == null ? null : Integer.valueOf(_tmp3.booleanValue() ? 1 : 0);
                if (_tmp4 == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, _tmp4.intValue());
                }
                if (entity.direction == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindText(11, entity.direction);
                }
                if (entity.status == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindText(12, entity.status);
                }
                if (entity.replyType == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindText(13, entity.replyType);
                }
                if (entity.messageFrom == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindText(14, entity.messageFrom);
                }
                if (entity.attachPath == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindText(15, entity.attachPath);
                }
                Boolean _tmp5 = entity.inSendingProcess;
                // Same 1/0/NULL encoding. This flag decides visibility: inserting with
                // inSendingProcess true or null leaves the row out of both readers' results,
                // because they match only 0.
                Integer _tmp6 = _tmp5 != null ? Integer.valueOf(_tmp5.booleanValue() ? 1 : 0) : null;
                if (_tmp6 == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindLong(16, _tmp6.intValue());
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE means a row that clashes with an existing one on a primary or unique
                // key deletes the old row first. Re-inserting the same message therefore
                // overwrites every column instead of failing.
                return "INSERT OR REPLACE INTO `FailSendingMessage` (`id`,`randomId`,`conversationId`,`created`,`body`,`bodyJson`,`read`,`type`,`sentVia`,`first`,`direction`,`status`,`replyType`,`messageFrom`,`attachPath`,`inSendingProcess`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
    }

    @Override
    public void insert(final FailSendingMessage message) {
        // Arguments false, true make this a write inside a transaction; the caller's thread waits
        // until the insert completes.
        DBUtil.performBlocking(this.__db, false, true, _connection -> insertMessage(message, _connection));
    }

    /**
     * Returns null only because the block given to performBlocking must yield a value; insert
     * ignores it.
     */
    private Object insertMessage(FailSendingMessage message, SQLiteConnection _connection) {
        this.__insertAdapterOfFailSendingMessage.insert(_connection, message);
        return null;
    }

    @Override
    public void remove(final String id) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> removeById(id, _connection));
    }

    /**
     * Deletes the rows whose id equals the argument. An unknown id changes nothing, and a null id
     * binds NULL, which matches no row because NULL = NULL is not true in SQL.
     */
    private static Object removeById(String id, SQLiteConnection _connection) {
        String _sql = "DELETE FROM failsendingmessage WHERE id = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        // The finally block closes the statement even when binding or stepping throws.
        try {
            if (id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindText(1, id);
            }
            // One step runs the DELETE; it returns no rows to read.
            _stmt.step();
            return null;
        } finally {
            _stmt.close();
        }
    }

    @Override
    public List<FailSendingMessage> getAll() {
        // Arguments true, false make this a read-only call with no transaction; the raw List cast
        // adapts the block's result to the declared return type.
        return (List) DBUtil.performBlocking(this.__db, true, false, _connection -> queryAll(_connection));
    }

    private static List<FailSendingMessage> queryAll(SQLiteConnection _connection) {
        // Only rows stored as 0 come back. A stored 1, any other non-zero value, or NULL excludes
        // the row, since NULL = 0 is never true.
        String _sql = "SELECT * FROM failsendingmessage WHERE inSendingProcess = 0";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            // SELECT * leaves column order to the table, so each column is found by name. If a
            // column is missing, this throws before any row is read.
            int columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int columnIndexOfRandomId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "randomId");
            int columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
            int columnIndexOfCreated = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created");
            int columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
            int columnIndexOfBodyJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyJson");
            int columnIndexOfRead = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read");
            int columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
            int columnIndexOfSentVia = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentVia");
            int columnIndexOfFirst = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "first");
            int columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
            int columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
            int columnIndexOfReplyType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyType");
            int columnIndexOfMessageFrom = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageFrom");
            int columnIndexOfAttachPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachPath");
            int columnIndexOfInSendingProcess = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inSendingProcess");
            // An empty table or no matching rows yields an empty list, never null.
            List<FailSendingMessage> _result = new ArrayList<>();
            while (_stmt.step()) {
                String _tmpId = null;
                if (!_stmt.isNull(columnIndexOfId)) {
                    _tmpId = _stmt.getText(columnIndexOfId);
                }
                // The id goes through the constructor and every other field is assigned
                // afterwards, with NULL columns becoming null fields.
                FailSendingMessage _item = new FailSendingMessage(_tmpId);
                _item.randomId = _stmt.isNull(columnIndexOfRandomId) ? null : _stmt.getText(columnIndexOfRandomId);
                _item.conversationId = _stmt.isNull(columnIndexOfConversationId) ? null : _stmt.getText(columnIndexOfConversationId);
                _item.created = _stmt.isNull(columnIndexOfCreated) ? null : _stmt.getText(columnIndexOfCreated);
                _item.body = _stmt.isNull(columnIndexOfBody) ? null : _stmt.getText(columnIndexOfBody);
                _item.bodyJson = _stmt.isNull(columnIndexOfBodyJson) ? null : _stmt.getText(columnIndexOfBodyJson);
                // Integer flags map back to Boolean by testing for non-zero: a stored 0 gives
                // false, 1 or 2 gives true, and NULL gives null.
                Integer _tmpRead = _stmt.isNull(columnIndexOfRead) ? null : (int) _stmt.getLong(columnIndexOfRead);
                _item.read = _tmpRead == null ? null : Boolean.valueOf(_tmpRead.intValue() != 0);
                _item.type = _stmt.isNull(columnIndexOfType) ? null : _stmt.getText(columnIndexOfType);
                _item.sentVia = _stmt.isNull(columnIndexOfSentVia) ? null : _stmt.getText(columnIndexOfSentVia);
                Integer _tmpFirst = _stmt.isNull(columnIndexOfFirst) ? null : (int) _stmt.getLong(columnIndexOfFirst);
                _item.first = _tmpFirst == null ? null : Boolean.valueOf(_tmpFirst.intValue() != 0);
                _item.direction = _stmt.isNull(columnIndexOfDirection) ? null : _stmt.getText(columnIndexOfDirection);
                _item.status = _stmt.isNull(columnIndexOfStatus) ? null : _stmt.getText(columnIndexOfStatus);
                _item.replyType = _stmt.isNull(columnIndexOfReplyType) ? null : _stmt.getText(columnIndexOfReplyType);
                _item.messageFrom = _stmt.isNull(columnIndexOfMessageFrom) ? null : _stmt.getText(columnIndexOfMessageFrom);
                _item.attachPath = _stmt.isNull(columnIndexOfAttachPath) ? null : _stmt.getText(columnIndexOfAttachPath);
                Integer _tmpInSendingProcess = _stmt.isNull(columnIndexOfInSendingProcess) ? null : (int) _stmt.getLong(columnIndexOfInSendingProcess);
                _item.inSendingProcess = _tmpInSendingProcess == null ? null : Boolean.valueOf(_tmpInSendingProcess.intValue() != 0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override
    public List<FailSendingMessage> getAllByConversationId(final String conversationId) {
        // Same read-only, non-transactional path as getAll; the lambda captures the conversation
        // id.
        return (List) DBUtil.performBlocking(this.__db, true, false, _connection -> queryAllByConversationId(conversationId, _connection));
    }

    private static List<FailSendingMessage> queryAllByConversationId(String conversationId, SQLiteConnection _connection) {
        // Both conditions must hold. A null conversationId binds NULL and returns an empty list,
        // because the equality test is never true for NULL.
        String _sql = "SELECT * FROM failsendingmessage WHERE conversationId = ? AND inSendingProcess = 0";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            if (conversationId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindText(1, conversationId);
            }
            // The column lookup and row mapping below match queryAll field for field, so a change
            // to the entity's columns must be made in both.
            int columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int columnIndexOfRandomId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "randomId");
            int columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
            int columnIndexOfCreated = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created");
            int columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
            int columnIndexOfBodyJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bodyJson");
            int columnIndexOfRead = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read");
            int columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
            int columnIndexOfSentVia = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sentVia");
            int columnIndexOfFirst = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "first");
            int columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
            int columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
            int columnIndexOfReplyType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyType");
            int columnIndexOfMessageFrom = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageFrom");
            int columnIndexOfAttachPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachPath");
            int columnIndexOfInSendingProcess = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inSendingProcess");
            List<FailSendingMessage> _result = new ArrayList<>();
            while (_stmt.step()) {
                String _tmpId = null;
                if (!_stmt.isNull(columnIndexOfId)) {
                    _tmpId = _stmt.getText(columnIndexOfId);
                }
                FailSendingMessage _item = new FailSendingMessage(_tmpId);
                _item.randomId = _stmt.isNull(columnIndexOfRandomId) ? null : _stmt.getText(columnIndexOfRandomId);
                _item.conversationId = _stmt.isNull(columnIndexOfConversationId) ? null : _stmt.getText(columnIndexOfConversationId);
                _item.created = _stmt.isNull(columnIndexOfCreated) ? null : _stmt.getText(columnIndexOfCreated);
                _item.body = _stmt.isNull(columnIndexOfBody) ? null : _stmt.getText(columnIndexOfBody);
                _item.bodyJson = _stmt.isNull(columnIndexOfBodyJson) ? null : _stmt.getText(columnIndexOfBodyJson);
                Integer _tmpRead = _stmt.isNull(columnIndexOfRead) ? null : (int) _stmt.getLong(columnIndexOfRead);
                _item.read = _tmpRead == null ? null : Boolean.valueOf(_tmpRead.intValue() != 0);
                _item.type = _stmt.isNull(columnIndexOfType) ? null : _stmt.getText(columnIndexOfType);
                _item.sentVia = _stmt.isNull(columnIndexOfSentVia) ? null : _stmt.getText(columnIndexOfSentVia);
                Integer _tmpFirst = _stmt.isNull(columnIndexOfFirst) ? null : (int) _stmt.getLong(columnIndexOfFirst);
                _item.first = _tmpFirst == null ? null : Boolean.valueOf(_tmpFirst.intValue() != 0);
                _item.direction = _stmt.isNull(columnIndexOfDirection) ? null : _stmt.getText(columnIndexOfDirection);
                _item.status = _stmt.isNull(columnIndexOfStatus) ? null : _stmt.getText(columnIndexOfStatus);
                _item.replyType = _stmt.isNull(columnIndexOfReplyType) ? null : _stmt.getText(columnIndexOfReplyType);
                _item.messageFrom = _stmt.isNull(columnIndexOfMessageFrom) ? null : _stmt.getText(columnIndexOfMessageFrom);
                _item.attachPath = _stmt.isNull(columnIndexOfAttachPath) ? null : _stmt.getText(columnIndexOfAttachPath);
                Integer _tmpInSendingProcess = _stmt.isNull(columnIndexOfInSendingProcess) ? null : (int) _stmt.getLong(columnIndexOfInSendingProcess);
                _item.inSendingProcess = _tmpInSendingProcess == null ? null : Boolean.valueOf(_tmpInSendingProcess.intValue() != 0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override
    public void updateProcessStatus(final String id, final int status) {
        // The worker takes status before id, the reverse of this method's parameters; the lambda
        // swaps them.
        DBUtil.performBlocking(this.__db, false, true, _connection -> updateStatus(status, id, _connection));
    }

    /**
     * Writes the raw int into the flag for the row with this id. Writing 0 makes the row visible
     * to getAll and getAllByConversationId again. Any other value, such as 1, hides the row and
     * reads back as true. A null or unknown id updates nothing.
     */
    private static Object updateStatus(int status, String id, SQLiteConnection _connection) {
        String _sql = "UPDATE failsendingmessage SET inSendingProcess=? WHERE id = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            // Index 1 is the SET value and index 2 is the WHERE id, matching the order of the
            // placeholders in the SQL.
            _stmt.bindLong(1, status);
            if (id == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindText(2, id);
            }
            _stmt.step();
            return null;
        } finally {
            _stmt.close();
        }
    }
}
