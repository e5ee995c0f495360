/*
 * Implements the saved-file DAO on Room by preparing SQL statements on the connection Room lends
 * for each call. Writes run through DBUtil.performBlocking inside a transaction, reads run
 * read-only without one, and each prepared statement is closed in a finally block. Rows from the
 * savedfile table are copied field by field into SavedFile objects, and SQL NULL becomes Java
 * null. The URL lookups match either the url or the localUri column, while delete matches only
 * url.
 */
package io.jaldafen.android.data.db.files;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SavedFileDaoImpl implements SavedFileDao {
  // Database whose connections run every statement in this DAO.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<SavedFile> __insertAdapterOfSavedFile;

  public SavedFileDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused for every insert; binds id, localUri and url as parameters 1 to 3, in
    // the column order of the query.
    this.__insertAdapterOfSavedFile = new EntityInsertAdapter<SavedFile>() {
      @Override
      public String createQuery() {
        // An insert that conflicts with a key or unique constraint of a stored row replaces that
        // row instead of failing.
        return "INSERT OR REPLACE INTO `SavedFile` (`id`,`localUri`,`url`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SQLiteStatement statement,
          final SavedFile entity) {
        // A null field binds SQL NULL explicitly rather than passing null to bindText.
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.id);
        }
        if (entity.localUri == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.localUri);
        }
        if (entity.url == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.url);
        }
      }
    };
  }

  @Override
  public void insert(final SavedFile savedFile) {
    // Arguments false, true: a writable connection inside a transaction, so a failed insert is
    // rolled back.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSavedFile.insert(_connection, savedFile);
      return null;
    });
  }

  @Override
  public SavedFile getByURL(final String url) {
    // The same value is bound to both placeholders, so the caller can pass either a remote URL or
    // a local URI. Example: passing a path equal to some row's localUri finds that row even when
    // its url differs.
    final String _sql = "SELECT * FROM savedfile WHERE url = ? OR localUri = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A null url binds NULL, and url = NULL is never true in SQL, so a null argument yields no
        // row.
        if (url == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, url);
        }
        if (url == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, url);
        }
        // Columns are looked up by name rather than position; a missing column throws instead of
        // reading the wrong value.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfLocalUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localUri");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final SavedFile _result;
        // Only the first matching row is read; with no ORDER BY, which row comes first among
        // several matches is left to SQLite.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _result = new SavedFile(_tmpId);
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _result.localUri = null;
          } else {
            _result.localUri = _stmt.getText(_columnIndexOfLocalUri);
          }
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _result.url = null;
          } else {
            _result.url = _stmt.getText(_columnIndexOfUrl);
          }
        } else {
          // No match returns null rather than throwing.
          _result = null;
        }
        return _result;
      } finally {
        // Closed in finally so the statement is released even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<SavedFile> getAllByURL(final String url) {
    // Same match as getByURL but collects every row; no match gives an empty list, not null.
    final String _sql = "SELECT * FROM savedfile WHERE url = ? OR localUri = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (url == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, url);
        }
        if (url == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, url);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfLocalUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localUri");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final List<SavedFile> _result = new ArrayList<SavedFile>();
        // step() returns false once the rows run out, which ends the loop.
        while (_stmt.step()) {
          final SavedFile _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _item = new SavedFile(_tmpId);
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _item.localUri = null;
          } else {
            _item.localUri = _stmt.getText(_columnIndexOfLocalUri);
          }
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _item.url = null;
          } else {
            _item.url = _stmt.getText(_columnIndexOfUrl);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<SavedFile> getAllSavedFiles() {
    // Unfiltered and unordered: returns every row in whatever order SQLite yields.
    final String _sql = "SELECT * FROM savedfile";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfLocalUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localUri");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final List<SavedFile> _result = new ArrayList<SavedFile>();
        while (_stmt.step()) {
          final SavedFile _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          _item = new SavedFile(_tmpId);
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _item.localUri = null;
          } else {
            _item.localUri = _stmt.getText(_columnIndexOfLocalUri);
          }
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _item.url = null;
          } else {
            _item.url = _stmt.getText(_columnIndexOfUrl);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void delete(final String url) {
    // Matches url only, unlike the lookups, so passing a record's localUri here does not remove
    // it.
    final String _sql = "DELETE FROM savedfile WHERE url = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (url == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, url);
        }
        // A single step runs the DELETE; zero matching rows is not an error.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Reports that this DAO's entities need no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
