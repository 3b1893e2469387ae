/*
 * Sets up the SQLite database for one table, MsgEntity, keyed by the text column blueId.
 * createOpenHelper gives Room a delegate that creates, drops and checks that table, and hands it
 * to the configured helper factory. onOpen stores the database and starts change tracking on
 * MsgEntity before the registered callbacks run. clearAllTables deletes every row inside a
 * transaction, then checkpoints and compacts the file. daoAccess creates one shared MsgDAO_Impl
 * the first time it is asked for and returns that same object after.
 */
package com.torlelia.marlin;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class MsgDB_Impl extends MsgDB {
  /**
   * Marked volatile so the unlocked first read in daoAccess sees an object that another thread has
   * fully built.
   */
  private volatile MsgDAO _msgDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The first hash string passed after the delegate must
    // equal the identity hash that createAllTables writes into room_master_table, so Room can tell
    // whether the file on disk matches this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This column list must stay in step with the TableInfo built in validateMigration, or
        // opening a migrated database throws. Booleans are stored as INTEGER and timestamp as
        // INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MsgEntity` (`blueId` TEXT NOT NULL, `nick` TEXT, `groupId` TEXT, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `bat` INTEGER NOT NULL, `rssi` INTEGER NOT NULL, `sos` INTEGER NOT NULL, `home` INTEGER NOT NULL, `acknowledged` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `bluetoothMAC` TEXT, `bluetoothName` TEXT, PRIMARY KEY(`blueId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Only one row is kept, with id 42; INSERT OR REPLACE overwrites it instead of adding a
        // second hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a49efe82e15a698fd6cd987369758ecc\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `MsgEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker starts and before user callbacks run,
        // so both work against the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the schema the code expects, to compare with the table actually on disk. In each
        // Column the boolean is the NOT NULL flag and the last number is the primary-key position:
        // 1 for blueId and 0 for all other columns. No foreign keys or indices are expected. Any
        // difference throws IllegalStateException that prints both the expected and the found
        // layouts.
        final HashMap<String, TableInfo.Column> _columnsMsgEntity = new HashMap<String, TableInfo.Column>(13);
        _columnsMsgEntity.put("blueId", new TableInfo.Column("blueId", "TEXT", true, 1));
        _columnsMsgEntity.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
        _columnsMsgEntity.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0));
        _columnsMsgEntity.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsMsgEntity.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
        _columnsMsgEntity.put("bat", new TableInfo.Column("bat", "INTEGER", true, 0));
        _columnsMsgEntity.put("rssi", new TableInfo.Column("rssi", "INTEGER", true, 0));
        _columnsMsgEntity.put("sos", new TableInfo.Column("sos", "INTEGER", true, 0));
        _columnsMsgEntity.put("home", new TableInfo.Column("home", "INTEGER", true, 0));
        _columnsMsgEntity.put("acknowledged", new TableInfo.Column("acknowledged", "INTEGER", true, 0));
        _columnsMsgEntity.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsMsgEntity.put("bluetoothMAC", new TableInfo.Column("bluetoothMAC", "TEXT", false, 0));
        _columnsMsgEntity.put("bluetoothName", new TableInfo.Column("bluetoothName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMsgEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMsgEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMsgEntity = new TableInfo("MsgEntity", _columnsMsgEntity, _foreignKeysMsgEntity, _indicesMsgEntity);
        final TableInfo _existingMsgEntity = TableInfo.read(_db, "MsgEntity");
        if (! _infoMsgEntity.equals(_existingMsgEntity)) {
          throw new IllegalStateException("Migration didn't properly handle MsgEntity(com.torlelia.marlin.MsgEntity).\n"
                  + " Expected:\n" + _infoMsgEntity + "\n"
                  + " Found:\n" + _existingMsgEntity);
        }
      }
    }, "a49efe82e15a698fd6cd987369758ecc", "f85f70de2f3353f14477fe2702a2ac80");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration. This line only builds the helper and does not open
    // the database yet.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Change notifications cover only the MsgEntity table.
    return new InvalidationTracker(this, "MsgEntity");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls made on the main thread, because the delete, checkpoint and VACUUM below
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MsgEntity`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally, so the delete is rolled back if setTransactionSuccessful
      // was never reached. The FULL checkpoint then writes the WAL back into the main file. VACUUM
      // cannot run inside a transaction, so it is skipped when an outer transaction is still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MsgDAO daoAccess() {
    // Fast path with no lock. The synchronized block checks again so that two racing threads still
    // end up sharing one instance.
    if (_msgDAO != null) {
      return _msgDAO;
    } else {
      synchronized(this) {
        if(_msgDAO == null) {
          _msgDAO = new MsgDAO_Impl(this);
        }
        return _msgDAO;
      }
    }
  }
}
