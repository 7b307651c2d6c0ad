/*
 * Implements the message attachment database on Room's open-helper machinery, with one
 * nullable-keyed `MessageAttachment` table at schema version 2. `createOpenHelper` wires a
 * `RoomOpenHelper.Delegate` that creates, drops, opens and validates the schema, then hands it to
 * the configured SQLite helper factory. `createInvalidationTracker` registers the same table so
 * observers learn of writes. The DAO is built lazily and shared through `getMessageAttachmentDao`,
 * while `clearAllTables` wipes the rows and compacts the file.
 */
package co.valmera.app.data.db.chat;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import app.core.main.data.db.chat.MessageAttachmentDao;
import app.core.main.data.db.chat.MessageAttachmentDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessageAttachmentDatabase_Impl extends MessageAttachmentDatabase {
  /**
   * Volatile so that a DAO published inside the synchronized block is seen fully built by threads
   * reading it without the lock.
   */
  public volatile MessageAttachmentDao _messageAttachmentDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version the helper compares with the file's stored version to decide
    // whether to create, migrate or just open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `id` is declared INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so inserting a
        // null id makes SQLite assign the next rowid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MessageAttachment` (`id` INTEGER, `message_id` TEXT, `local_path` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // `INSERT OR REPLACE` on the fixed id 42 keeps a single row holding the identity hash,
        // which is checked against the hashes passed to the helper on later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3643bf88c08a861ca70efea9bd72d2ce')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only reached on a destructive migration; listeners are told after the table is gone so
        // they see the emptied state.
        _db.execSQL("DROP TABLE IF EXISTS `MessageAttachment`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened handle is stored and the invalidation tracker set up before user callbacks
        // run, so any query a callback issues works on a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step; with no FTS table in this schema it finds no triggers to
        // drop.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMessageAttachment = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are name, type, not-null flag, primary-key position, default value and
        // origin; here `id` is nullable with primary-key position 1.
        _columnsMessageAttachment.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsMessageAttachment.put("message_id", new TableInfo.Column("message_id", "TEXT", false, 0, null, 1));
        _columnsMessageAttachment.put("local_path", new TableInfo.Column("local_path", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageAttachment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageAttachment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageAttachment = new TableInfo("MessageAttachment", _columnsMessageAttachment, _foreignKeysMessageAttachment, _indicesMessageAttachment);
        // Reads the live table's shape from the opened file so it can be compared field by field
        // with the expected shape built above.
        final TableInfo _existingMessageAttachment = TableInfo.read(_db, "MessageAttachment");
        if (! _infoMessageAttachment.equals(_existingMessageAttachment)) {
          // A false result carries both shapes as text so a schema mismatch shows exactly which
          // column differs.
          return new RoomOpenHelper.ValidationResult(false, "MessageAttachment(co.valmera.app.data.db.chat.MessageAttachment).\n"
                  + " Expected:\n" + _infoMessageAttachment + "\n"
                  + " Found:\n" + _existingMessageAttachment);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3643bf88c08a861ca70efea9bd72d2ce", "8ead91720286dcbc0742291c8f8a197b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The Room callback is attached to the platform open helper, so create, upgrade and open
    // events reach the delegate above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views are mapped, so only direct writes to `MessageAttachment` trigger
    // observer notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MessageAttachment");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the delete and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MessageAttachment`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends, folding write-ahead log pages back into
      // the main file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so when the caller holds an outer one the file is
      // left uncompacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MessageAttachmentDao getMessageAttachmentDao() {
    // The unlocked read serves every call after the first; only concurrent first calls contend for
    // the lock, and the re-check inside it keeps them to one instance.
    if (_messageAttachmentDao != null) {
      return _messageAttachmentDao;
    } else {
      synchronized(this) {
        if(_messageAttachmentDao == null) {
          _messageAttachmentDao = new MessageAttachmentDao_Impl(this);
        }
        return _messageAttachmentDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared, so upgrades rely on migrations supplied in the database
    // configuration.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO class to the converter classes it needs, letting Room check at build time that
    // each one was supplied.
    final HashMap _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(MessageAttachmentDao.class, MessageAttachmentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
