/*
 * Room database implementation for a version-2 schema with one table, ShowedPush, keyed by a
 * non-null text id. Room calls the open delegate built in createOpenDelegate to create, drop,
 * migrate and validate that table. createInvalidationTracker tells change observers which table to
 * watch. The DAO is built lazily on first use and cached in a volatile field that every caller
 * shares. The converter, auto-migration spec and auto-migration methods report what the database
 * needs, and only the DAO converter map has an entry.
 */
package io.jaldafen.android.data.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import io.jaldafen.android.data.db.messages.ShowedPushDao;
import io.jaldafen.android.data.db.messages.ShowedPushDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PushDB_Impl extends PushDB {
  // Written once under the lock in showedPushDao; volatile so a thread that skips the lock still
  // sees a fully constructed DAO.
  private volatile ShowedPushDao _showedPushDao;

  @Override
  public RoomOpenDelegate createOpenDelegate() {
    // The first hash is the schema identity hash, which is also written into room_master_table
    // below; Room compares the stored copy on open to catch a schema that changed without a
    // version bump. The second is the legacy identity hash.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "da5c59bfcb9f97692583faf45ae9db9e", "8d87a82a27082ca9b2a4ca933e8df378") {
      @Override
      public void createAllTables(final SQLiteConnection connection) {
        // IF NOT EXISTS keeps this step harmless when the table is already present.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ShowedPush` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed key keeps a single master row, so recreating the tables
        // overwrites the stored hash rather than adding a second one.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'da5c59bfcb9f97692583faf45ae9db9e')");
      }

      @Override
      public void dropAllTables(final SQLiteConnection connection) {
        // Only the entity table is dropped; after a destructive migration, createAllTables
        // rebuilds it.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ShowedPush`");
      }

      @Override
      public void onCreate(final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(final SQLiteConnection connection) {
        // Hooks this connection into the invalidation tracker on every open, so changes to
        // ShowedPush reach observers.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(final SQLiteConnection connection) {
        // Drops FTS sync triggers before any migration step runs so they cannot fire on
        // half-migrated tables; the shadow-table map below is empty, so usually there is nothing
        // to drop.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(final SQLiteConnection connection) {
      }

      @Override
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          final SQLiteConnection connection) {
        // Expected shape: a single id column, TEXT, not null, at primary key position 1, with no
        // default; no foreign keys or indices.
        final Map<String, TableInfo.Column> _columnsShowedPush = new HashMap<String, TableInfo.Column>(1);
        _columnsShowedPush.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysShowedPush = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesShowedPush = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShowedPush = new TableInfo("ShowedPush", _columnsShowedPush, _foreignKeysShowedPush, _indicesShowedPush);
        // Reads the real layout from the connection; equality covers columns, keys and indices, so
        // a changed type or an extra index fails validation.
        final TableInfo _existingShowedPush = TableInfo.read(connection, "ShowedPush");
        if (!_infoShowedPush.equals(_existingShowedPush)) {
          // A failed result makes Room refuse to open the database; the message prints the
          // expected and found layouts for comparison.
          return new RoomOpenDelegate.ValidationResult(false, "ShowedPush(io.jaldafen.android.data.db.messages.ShowedPush).\n"
                  + " Expected:\n" + _infoShowedPush + "\n"
                  + " Found:\n" + _existingShowedPush);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so both maps are empty and ShowedPush is the only tracked
    // table.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ShowedPush");
  }

  @Override
  public void clearAllTables() {
    // The false flag tells the base class the schema has no foreign keys; ShowedPush is the only
    // table emptied.
    super.performClear(false, "ShowedPush");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO class maps to the converter classes its implementation reports.
    _typeConvertersMap.put(ShowedPushDao.class, ShowedPushDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // This schema declares no auto-migration specs.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so the spec map passed in goes unused.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ShowedPushDao showedPushDao() {
    // Fast path with no locking once the DAO exists.
    if (_showedPushDao != null) {
      return _showedPushDao;
    } else {
      synchronized(this) {
        // Checked again inside the lock so two threads that both passed the first check still
        // create only one instance.
        if(_showedPushDao == null) {
          _showedPushDao = new ShowedPushDaoImpl(this);
        }
        return _showedPushDao;
      }
    }
  }
}
