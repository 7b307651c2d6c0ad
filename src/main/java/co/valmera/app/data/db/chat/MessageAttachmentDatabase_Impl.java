package co.valmera.app.data.db.chat;

import c.a0.e0;
import c.a0.m0;
import c.a0.w0;
import c.c0.a.g_2;
import c.c0.a.h_2;
import app.core.main.data.db.chat.MessageAttachmentDao;
import app.core.main.data.db.chat.MessageAttachmentDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessageAttachmentDatabase_Impl extends MessageAttachmentDatabase {
  public volatile MessageAttachmentDao _messageAttachmentDao;

  @Override
  public h_2 createOpenHelper(e0 configuration) {
    // The hash written into room_master_table below must stay identical to the first hash string
    // passed after this callback. Changing the CREATE statement means updating both together.
    final w0 _openCallback = new w0(configuration, new w0.a(2) {
      @Override
      public void createAllTables(g_2 _db) {
        // IF NOT EXISTS lets this run again on an existing file without failing. The id column is
        // a primary key but not NOT NULL, which matches the false flag given for id in
        // onValidateSchema.
        _db.U("CREATE TABLE IF NOT EXISTS `MessageAttachment` (`id` INTEGER, `message_id` TEXT, `local_path` TEXT, PRIMARY KEY(`id`))");
        _db.U("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at id 42, so rerunning overwrites the stored hash
        // instead of adding a duplicate row.
        _db.U("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3643bf88c08a861ca70efea9bd72d2ce')");
      }

      @Override
      public void dropAllTables(g_2 _db) {
        _db.U("DROP TABLE IF EXISTS `MessageAttachment`");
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
        // The field is set before the tracker and callbacks run, so everything after it in this
        // method sees the open database.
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
        final HashMap<String, c.a0.g1.g_2.a> _columnsMessageAttachment = new HashMap<String, c.a0.g1.g_2.a>(3);
        _columnsMessageAttachment.put("id", new c.a0.g1.g_2.a("id", "INTEGER", false, 1, null, 1));
        _columnsMessageAttachment.put("message_id", new c.a0.g1.g_2.a("message_id", "TEXT", false, 0, null, 1));
        _columnsMessageAttachment.put("local_path", new c.a0.g1.g_2.a("local_path", "TEXT", false, 0, null, 1));
        final HashSet<c.a0.g1.g_2.b_2> _foreignKeysMessageAttachment = new HashSet<c.a0.g1.g_2.b_2>(0);
        final HashSet<c.a0.g1.g_2.d_2> _indicesMessageAttachment = new HashSet<c.a0.g1.g_2.d_2>(0);
        final c.a0.g1.g_2 _infoMessageAttachment = new c.a0.g1.g_2("MessageAttachment", _columnsMessageAttachment, _foreignKeysMessageAttachment, _indicesMessageAttachment);
        final c.a0.g1.g_2 _existingMessageAttachment = c.a0.g1.g_2.a(_db, "MessageAttachment");
        // Any difference in column name, type, nullability, key position or default makes this
        // fail, and the message shows both versions side by side.
        if (! _infoMessageAttachment.equals(_existingMessageAttachment)) {
          return new w0.b_2(false, "MessageAttachment(co.valmera.app.data.db.chat.MessageAttachment).\n"
                  + " Expected:\n" + _infoMessageAttachment + "\n"
                  + " Found:\n" + _existingMessageAttachment);
        }
        return new w0.b_2(true, null);
      }
    }, "3643bf88c08a861ca70efea9bd72d2ce", "8ead91720286dcbc0742291c8f8a197b");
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
    // Every table must be listed here. The maps are empty because there are no views or shadow
    // tables.
    return new m0(this, _shadowTablesMap, _viewTables, "MessageAttachment");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final g_2 _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.U("DELETE FROM `MessageAttachment`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so that the committed delete is what gets written
      // back to the main file.
      _db.l1("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.w1()) {
        // VACUUM stays outside the try body because SQLite refuses VACUUM inside an open
        // transaction.
        _db.U("VACUUM");
      }
    }
  }

  @Override
  public MessageAttachmentDao getMessageAttachmentDao() {
    // This first check skips the lock once the DAO exists. The volatile field makes a fully built
    // instance visible to other threads.
    if (_messageAttachmentDao != null) {
      return _messageAttachmentDao;
    } else {
      synchronized(this) {
        // The check is repeated under the lock so that two threads racing past the first check
        // still create only one DAO.
        if(_messageAttachmentDao == null) {
          _messageAttachmentDao = new MessageAttachmentDao_Impl(this);
        }
        return _messageAttachmentDao;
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
    _typeConvertersMap.put(MessageAttachmentDao.class, MessageAttachmentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
