package co.valmera.app.data.db.offlinePlayer;

import c.a0.e0;
import c.a0.m0;
import c.a0.w0;
import c.c0.a.g_2;
import c.c0.a.h_2;
import app.core.main.data.db.offlineplayer.ContentDao;
import app.core.main.data.db.offlineplayer.ContentDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentDatabase_Impl extends ContentDatabase {
  public volatile ContentDao _contentDao;

  @Override
  public h_2 createOpenHelper(e0 configuration) {
    // The hash stored in room_master_table below and the first hash passed after this callback are
    // the same string. A schema change without updating both of them breaks opening.
    final w0 _openCallback = new w0(configuration, new w0.a(9) {
      @Override
      public void createAllTables(g_2 _db) {
        // Only id and storage_used are NOT NULL, and only is_encrypted and encryption_type carry
        // DEFAULT 0. onValidateSchema must mirror exactly these choices, and each column name must
        // be spelled exactly as written here, including availabilty.
        _db.U("CREATE TABLE IF NOT EXISTS `ContentItem` (`id` TEXT NOT NULL, `status` INTEGER, `content_name` TEXT, `content_des` TEXT, `video_id` TEXT, `course_id` INTEGER, `course_name` TEXT, `type` TEXT, `host` INTEGER, `path` TEXT, `is_synced` INTEGER, `last_sync_time_stamp` TEXT, `last_access_stamp` TEXT, `created_at` TEXT, `availabilty` TEXT, `last_seek` INTEGER, `video_count_available` INTEGER, `video_max_count` INTEGER, `video_duration_available` INTEGER, `video_max_duration` INTEGER, `total_duration` INTEGER, `is_duration_restricted` INTEGER, `is_count_restricted` INTEGER, `storage_used` INTEGER NOT NULL, `file_name` TEXT, `expiry_date` INTEGER, `is_pdf_outside` INTEGER, `is_encrypted` INTEGER DEFAULT 0, `encryption_type` INTEGER DEFAULT 0, `manifest_url` TEXT, `license_url` TEXT, `asset_id` TEXT, `num_offline_view` INTEGER, `num_offline_duration` INTEGER, PRIMARY KEY(`id`))");
        _db.U("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the single row at id 42, so calling createAllTables again
        // never duplicates it.
        _db.U("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd0defac06c36ca4ebc6dee6e9c8167c7')");
      }

      @Override
      public void dropAllTables(g_2 _db) {
        // The table is dropped before the callbacks run, so they always see the schema already
        // gone.
        _db.U("DROP TABLE IF EXISTS `ContentItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      public void onCreate(g_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(g_2 _db) {
        // This is assigned before the tracker setup and the callbacks, so those steps already find
        // the field set.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(g_2 _db) {
        c.a0.g1.c_2.b(_db);
      }

      @Override
      public void onPostMigrate(g_2 _db) {
      }

      @Override
      public w0.b_2 onValidateSchema(g_2 _db) {
        // The capacity 34 equals the column count in CREATE TABLE. Adding a column means adding
        // one more put call here and one more CREATE column.
        final HashMap<String, c.a0.g1.g_2.a> _columnsContentItem = new HashMap<String, c.a0.g1.g_2.a>(34);
        // The third argument is true only for id and storage_used, matching their NOT NULL. id
        // alone has 1 in the fourth argument, its position in PRIMARY KEY(`id`).
        _columnsContentItem.put("id", new c.a0.g1.g_2.a("id", "TEXT", true, 1, null, 1));
        _columnsContentItem.put("status", new c.a0.g1.g_2.a("status", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("content_name", new c.a0.g1.g_2.a("content_name", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("content_des", new c.a0.g1.g_2.a("content_des", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("video_id", new c.a0.g1.g_2.a("video_id", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("course_id", new c.a0.g1.g_2.a("course_id", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("course_name", new c.a0.g1.g_2.a("course_name", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("type", new c.a0.g1.g_2.a("type", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("host", new c.a0.g1.g_2.a("host", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("path", new c.a0.g1.g_2.a("path", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("is_synced", new c.a0.g1.g_2.a("is_synced", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("last_sync_time_stamp", new c.a0.g1.g_2.a("last_sync_time_stamp", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("last_access_stamp", new c.a0.g1.g_2.a("last_access_stamp", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("created_at", new c.a0.g1.g_2.a("created_at", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("availabilty", new c.a0.g1.g_2.a("availabilty", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("last_seek", new c.a0.g1.g_2.a("last_seek", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_count_available", new c.a0.g1.g_2.a("video_count_available", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_max_count", new c.a0.g1.g_2.a("video_max_count", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_duration_available", new c.a0.g1.g_2.a("video_duration_available", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("video_max_duration", new c.a0.g1.g_2.a("video_max_duration", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("total_duration", new c.a0.g1.g_2.a("total_duration", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("is_duration_restricted", new c.a0.g1.g_2.a("is_duration_restricted", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("is_count_restricted", new c.a0.g1.g_2.a("is_count_restricted", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("storage_used", new c.a0.g1.g_2.a("storage_used", "INTEGER", true, 0, null, 1));
        _columnsContentItem.put("file_name", new c.a0.g1.g_2.a("file_name", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("expiry_date", new c.a0.g1.g_2.a("expiry_date", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("is_pdf_outside", new c.a0.g1.g_2.a("is_pdf_outside", "INTEGER", false, 0, null, 1));
        // The "0" here and on the next line corresponds to DEFAULT 0 in CREATE TABLE. With null
        // instead, validation would report a mismatch against tables created by createAllTables.
        _columnsContentItem.put("is_encrypted", new c.a0.g1.g_2.a("is_encrypted", "INTEGER", false, 0, "0", 1));
        _columnsContentItem.put("encryption_type", new c.a0.g1.g_2.a("encryption_type", "INTEGER", false, 0, "0", 1));
        _columnsContentItem.put("manifest_url", new c.a0.g1.g_2.a("manifest_url", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("license_url", new c.a0.g1.g_2.a("license_url", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("asset_id", new c.a0.g1.g_2.a("asset_id", "TEXT", false, 0, null, 1));
        _columnsContentItem.put("num_offline_view", new c.a0.g1.g_2.a("num_offline_view", "INTEGER", false, 0, null, 1));
        _columnsContentItem.put("num_offline_duration", new c.a0.g1.g_2.a("num_offline_duration", "INTEGER", false, 0, null, 1));
        final HashSet<c.a0.g1.g_2.b_2> _foreignKeysContentItem = new HashSet<c.a0.g1.g_2.b_2>(0);
        final HashSet<c.a0.g1.g_2.d_2> _indicesContentItem = new HashSet<c.a0.g1.g_2.d_2>(0);
        final c.a0.g1.g_2 _infoContentItem = new c.a0.g1.g_2("ContentItem", _columnsContentItem, _foreignKeysContentItem, _indicesContentItem);
        final c.a0.g1.g_2 _existingContentItem = c.a0.g1.g_2.a(_db, "ContentItem");
        // A mismatch is returned with the expected and found table descriptions rather than thrown
        // here. Both are included so the differing column can be found.
        if (! _infoContentItem.equals(_existingContentItem)) {
          return new w0.b_2(false, "ContentItem(co.valmera.app.data.db.offlinePlayer.ContentItem).\n"
                  + " Expected:\n" + _infoContentItem + "\n"
                  + " Found:\n" + _existingContentItem);
        }
        return new w0.b_2(true, null);
      }
    }, "d0defac06c36ca4ebc6dee6e9c8167c7", "75deff2e9fe2c18d00dbacf826b11186");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    final h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public m0 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // This must name every table the DAO queries. The empty maps reflect that there are no views
    // or shadow tables.
    return new m0(this, _shadowTablesMap, _viewTables, "ContentItem");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final g_2 _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs in a transaction so that either all rows go or none do.
      super.beginTransaction();
      _db.U("DELETE FROM `ContentItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint follows endTransaction so the emptied table is what reaches the main
      // database file.
      _db.l1("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.w1()) {
        // This is kept outside the transaction because SQLite does not allow VACUUM while a
        // transaction is open.
        _db.U("VACUUM");
      }
    }
  }

  @Override
  public ContentDao getContentDao() {
    // This unlocked read is the fast path once the DAO exists. Because the field is volatile, a
    // reader never sees a half-built instance.
    if (_contentDao != null) {
      return _contentDao;
    } else {
      synchronized(this) {
        // The check is repeated inside the lock so that concurrent first callers share a single
        // ContentDao_Impl.
        if(_contentDao == null) {
          _contentDao = new ContentDao_Impl(this);
        }
        return _contentDao;
      }
    }
  }

  @Override
  public List<c.a0.f1.b_2> getAutoMigrations(Map<Class<? extends c.a0.f1.a>, c.a0.f1.a> autoMigrationSpecsMap) {
    return Arrays.asList(new c.a0.f1.b_2[0]);
  }

  @Override
  public Set<Class<? extends c.a0.f1.a>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap _typeConvertersMap = new HashMap<>();
    // This is keyed by the DAO interface, with the converter classes that its implementation
    // declares it needs.
    _typeConvertersMap.put(ContentDao.class, ContentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
