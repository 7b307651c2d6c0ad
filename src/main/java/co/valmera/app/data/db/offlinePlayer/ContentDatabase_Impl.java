/*
 * Implements the offline-player content database on Room's open-helper machinery, with a single
 * 34-column `ContentItem` table at schema version 9. `createOpenHelper` builds a delegate that
 * creates the table, drops it on destructive migration, records the open handle and validates the
 * on-disk shape against the expected columns. `createInvalidationTracker` watches `ContentItem`,
 * so observing queries re-run after writes. `getContentDao` lazily creates one shared DAO under a
 * double-checked lock, and `clearAllTables` deletes every row, checkpoints the log and compacts
 * the file. All database work goes through the helper returned by `createOpenHelper`, which Room
 * calls before any other member touches the file.
 */
package co.valmera.app.data.db.offlinePlayer;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import app.core.main.data.db.offlineplayer.ContentDao;
import app.core.main.data.db.offlineplayer.ContentDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentDatabase_Impl extends ContentDatabase {
  /**
   * Volatile pairs with the lock in `getContentDao`: a thread that reads it unlocked sees either
   * null or a fully constructed DAO.
   */
  public volatile ContentDao _contentDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 9; an installed file at a lower version goes through the configured
    // migrations or destructive fallback before `onOpen`. The two strings after the delegate are
    // identity hashes, and either may match the stored one.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `id` and `storage_used` are the only NOT NULL columns; `is_encrypted` and
        // `encryption_type` default to 0, so a row inserted without them reads back as unencrypted
        // type 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContentItem` (`id` TEXT NOT NULL, `status` INTEGER, `content_name` TEXT, `content_des` TEXT, `video_id` TEXT, `course_id` INTEGER, `course_name` TEXT, `type` TEXT, `host` INTEGER, `path` TEXT, `is_synced` INTEGER, `last_sync_time_stamp` TEXT, `last_access_stamp` TEXT, `created_at` TEXT, `availabilty` TEXT, `last_seek` INTEGER, `video_count_available` INTEGER, `video_max_count` INTEGER, `video_duration_available` INTEGER, `video_max_duration` INTEGER, `total_duration` INTEGER, `is_duration_restricted` INTEGER, `is_count_restricted` INTEGER, `storage_used` INTEGER NOT NULL, `file_name` TEXT, `expiry_date` INTEGER, `is_pdf_outside` INTEGER, `is_encrypted` INTEGER DEFAULT 0, `encryption_type` INTEGER DEFAULT 0, `manifest_url` TEXT, `license_url` TEXT, `asset_id` TEXT, `num_offline_view` INTEGER, `num_offline_duration` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with `INSERT OR REPLACE` means re-creation overwrites the one hash row
        // rather than adding a second.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd0defac06c36ca4ebc6dee6e9c8167c7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // A destructive migration discards every stored item; callbacks then receive
        // `onDestructiveMigration` in registration order.
        _db.execSQL("DROP TABLE IF EXISTS `ContentItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the file was first created, after `createAllTables`, so callbacks can
        // seed rows into an existing table.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // `mDatabase` must be set before `internalInitInvalidationTracker`, which installs its
        // tracking on this handle; callbacks run last and may already query.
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
        // Called before migrations run; there are no FTS tables here, so no sync triggers exist to
        // remove.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 34 matches the column count, so the map is built without resizing.
        final HashMap<String, TableInfo.Column> _columnsContentItem = new HashMap<String, TableInfo.Column>(34);
        // Arguments are name, affinity, not-null, primary-key position, default and origin: `id`
        // is TEXT, not null, and first in the primary key. Every other column has position 0, so
        // `id` alone forms the key.
        _columnsContentItem.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsContentItem.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("content_name", new TableInfo.Column("content_name", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("content_des", new TableInfo.Column("content_des", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("video_id", new TableInfo.Column("video_id", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("course_id", new TableInfo.Column("course_id", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("course_name", new TableInfo.Column("course_name", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("host", new TableInfo.Column("host", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("is_synced", new TableInfo.Column("is_synced", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("last_sync_time_stamp", new TableInfo.Column("last_sync_time_stamp", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("last_access_stamp", new TableInfo.Column("last_access_stamp", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("availabilty", new TableInfo.Column("availabilty", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("last_seek", new TableInfo.Column("last_seek", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_count_available", new TableInfo.Column("video_count_available", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_max_count", new TableInfo.Column("video_max_count", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_duration_available", new TableInfo.Column("video_duration_available", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_max_duration", new TableInfo.Column("video_max_duration", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("total_duration", new TableInfo.Column("total_duration", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("is_duration_restricted", new TableInfo.Column("is_duration_restricted", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("is_count_restricted", new TableInfo.Column("is_count_restricted", "INTEGER", false, 0, null, 1));
        // Not null with no default, so every insert must give `storage_used` a value or SQLite
        // rejects the row.
        _columnsContentItem.put("storage_used", new TableInfo.Column("storage_used", "INTEGER", true, 0, null, 1));
        _columnsContentItem.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("expiry_date", new TableInfo.Column("expiry_date", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("is_pdf_outside", new TableInfo.Column("is_pdf_outside", "INTEGER", false, 0, null, 1));
        // The default "0" must match the DEFAULT in the CREATE statement; if the file held no
        // default, the equality check below would fail.
        _columnsContentItem.put("is_encrypted", new TableInfo.Column("is_encrypted", "INTEGER", false, 0, "0", 1));
        _columnsContentItem.put("encryption_type", new TableInfo.Column("encryption_type", "INTEGER", false, 0, "0", 1));
        _columnsContentItem.put("manifest_url", new TableInfo.Column("manifest_url", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("license_url", new TableInfo.Column("license_url", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("asset_id", new TableInfo.Column("asset_id", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("num_offline_view", new TableInfo.Column("num_offline_view", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("num_offline_duration", new TableInfo.Column("num_offline_duration", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContentItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContentItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContentItem = new TableInfo("ContentItem", _columnsContentItem, _foreignKeysContentItem, _indicesContentItem);
        // `TableInfo.read` inspects the live table, so a file whose schema drifted from the
        // version-9 shape is caught here rather than at query time.
        final TableInfo _existingContentItem = TableInfo.read(_db, "ContentItem");
        // Example: an installed table lacking `num_offline_duration` reads as 33 columns against
        // the expected 34, so equality fails and the result lists both shapes.
        if (! _infoContentItem.equals(_existingContentItem)) {
          return new RoomOpenHelper.ValidationResult(false, "ContentItem(co.valmera.app.data.db.offlinePlayer.ContentItem).\n"
                  + " Expected:\n" + _infoContentItem + "\n"
                  + " Found:\n" + _existingContentItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d0defac06c36ca4ebc6dee6e9c8167c7", "75deff2e9fe2c18d00dbacf826b11186");
    // The file name comes from the configuration; the Room callback is attached so every platform
    // lifecycle event reaches the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `ContentItem` is tracked; with no views or shadow tables mapped, observers re-run only
    // after writes to that table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ContentItem");
  }

  @Override
  public void clearAllTables() {
    // Blocking I/O follows, so calling from the main thread throws before any row is touched.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Room's own transaction methods are used so the invalidation tracker is notified of the
      // delete when the transaction ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ContentItem`");
      super.setTransactionSuccessful();
    } finally {
      // `endTransaction` runs even if the delete throws, which rolls back because
      // `setTransactionSuccessful` was skipped.
      super.endTransaction();
      // A full checkpoint moves write-ahead log content into the main file, so the VACUUM that
      // follows can reclaim the freed pages.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // If the caller is inside an outer transaction, VACUUM would fail there, so it is skipped
      // and the rows are deleted without compaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ContentDao getContentDao() {
    // When two threads call first at once, both may see null, but only one creates the DAO under
    // the lock and the other returns that same instance.
    if (_contentDao != null) {
      return _contentDao;
    } else {
      synchronized(this) {
        if(_contentDao == null) {
          _contentDao = new ContentDao_Impl(this);
        }
        return _contentDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Empty list: no auto-migrations exist, so any version upgrade must come from migrations set
    // on the builder.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration spec classes are required, so none need to be registered with the builder.
    return new HashSet<>();
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room checks this map so each converter `ContentDao_Impl` reports as needed is supplied
    // before the DAO is used.
    final HashMap _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(ContentDao.class, ContentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
