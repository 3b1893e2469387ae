/*
 * Stores and reads MsgEntity rows through a RoomDatabase. The constructor builds one reusable
 * statement for each kind of write: insert-or-replace, delete by blueId, full-row update by
 * blueId, and setting the acknowledged flag. Each write method runs its statement inside its own
 * transaction, which commits only if no exception escapes. Each read method binds its parameters
 * by 1-based index, runs the query through __db.query, copies every cursor row into a new
 * MsgEntity, MsgEntityMinimal or MsgEntityBluetooth through setters, and closes the cursor and
 * releases the query in finally. Booleans are stored as 0/1 integers, and null strings are bound
 * as SQL NULL.
 */
package com.torlelia.marlin;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class MsgDAO_Impl implements MsgDAO {
  /**
   * The database that every adapter and query below is bound to; its beginTransaction and
   * endTransaction calls wrap each write.
   */
  private final RoomDatabase __db;

  /**
   * Writes all thirteen columns of one entity; because of INSERT OR REPLACE, a row that conflicts
   * with an existing unique key replaces the old row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMsgEntity;

  /**
   * Removes the row whose blueId equals the entity's blueId; no other field of the entity takes
   * part in the match.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMsgEntity;

  /**
   * Overwrites every column of the row found by the entity's blueId; OR ABORT makes a constraint
   * violation abort this statement.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMsgEntity;

  /**
   * A single statement reused across setAcknowledged calls, so each acquire must be matched by a
   * release.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetAcknowledged;

  /**
   * Only builds the adapters and the statement here; nothing touches the database until a DAO
   * method runs.
   */
  public MsgDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMsgEntity = new EntityInsertionAdapter<MsgEntity>(__db) {
      public String createQuery() {
        // The column order in this string sets the bind indexes 1 to 13 used in bind below, so
        // both must change together.
        return "INSERT OR REPLACE INTO `MsgEntity`(`blueId`,`nick`,`groupId`,`lat`,`lon`,`bat`,`rssi`,`sos`,`home`,`acknowledged`,`timestamp`,`bluetoothMAC`,`bluetoothName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      public void bind(SupportSQLiteStatement stmt, MsgEntity value) {
        // A null string is bound as SQL NULL; the same pattern applies to every nullable string
        // column.
        if (value.getBlueId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBlueId());
        }
        if (value.getNick() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNick());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
        // Latitude and longitude are bound as doubles at positions 4 and 5.
        stmt.bindDouble(4, value.getLat());
        stmt.bindDouble(5, value.getLon());
        stmt.bindLong(6, value.getBat());
        stmt.bindLong(7, value.getRssi());
        final int _tmp;
        // Booleans are stored as integers, so sos = true is bound as 1 and false as 0.
        _tmp = value.isSos() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isHome() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isAcknowledged() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        // The timestamp is bound unchanged as a long, which lets fetchAllEntriesNewerAsTimestamp
        // compare it numerically.
        stmt.bindLong(11, value.getTimestamp());
        if (value.getBluetoothMAC() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBluetoothMAC());
        }
        if (value.getBluetoothName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBluetoothName());
        }
      }
    };
    this.__deletionAdapterOfMsgEntity = new EntityDeletionOrUpdateAdapter<MsgEntity>(__db) {
      public String createQuery() {
        // The single placeholder takes the key of the entity passed to handle.
        return "DELETE FROM `MsgEntity` WHERE `blueId` = ?";
      }

      // Only the blueId is bound; a null blueId binds NULL, and NULL never equals anything in SQL,
      // so no row is deleted.
      public void bind(SupportSQLiteStatement stmt, MsgEntity value) {
        if (value.getBlueId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBlueId());
        }
      }
    };
    this.__updateAdapterOfMsgEntity = new EntityDeletionOrUpdateAdapter<MsgEntity>(__db) {
      public String createQuery() {
        // There are fourteen placeholders: thirteen for the SET list and one more for the WHERE
        // key.
        return "UPDATE OR ABORT `MsgEntity` SET `blueId` = ?,`nick` = ?,`groupId` = ?,`lat` = ?,`lon` = ?,`bat` = ?,`rssi` = ?,`sos` = ?,`home` = ?,`acknowledged` = ?,`timestamp` = ?,`bluetoothMAC` = ?,`bluetoothName` = ? WHERE `blueId` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, MsgEntity value) {
        if (value.getBlueId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBlueId());
        }
        if (value.getNick() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNick());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
        stmt.bindDouble(4, value.getLat());
        stmt.bindDouble(5, value.getLon());
        stmt.bindLong(6, value.getBat());
        stmt.bindLong(7, value.getRssi());
        final int _tmp;
        _tmp = value.isSos() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isHome() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isAcknowledged() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        stmt.bindLong(11, value.getTimestamp());
        if (value.getBluetoothMAC() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBluetoothMAC());
        }
        if (value.getBluetoothName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBluetoothName());
        }
        // The WHERE key comes from the same entity as the SET value at index 1, so this update
        // never changes a row's blueId; it can only rewrite the row that already has that blueId.
        if (value.getBlueId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getBlueId());
        }
      }
    };
    this.__preparedStmtOfSetAcknowledged = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // Parameters are bound in the order acknowledged, blueId, bluetoothMAC; a NULL for either
        // key never compares equal, so no row changes.
        String _query = "UPDATE MsgEntity SET acknowledged = ? Where blueId == ? AND bluetoothMAC == ? ";
        return _query;
      }
    };
  }

  @Override
  public void insertEntry(final MsgEntity item) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMsgEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAllEntries(final List<MsgEntity> items) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMsgEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntry(final MsgEntity item) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMsgEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEntry(final MsgEntity item) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMsgEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setAcknowledged(final String blueId, final boolean acknowledged,
      final String bluetoothMAC) {
    // The statement is acquired before the transaction starts and released in finally after
    // endTransaction, so it is returned even when execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAcknowledged.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = acknowledged ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      if (blueId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, blueId);
      }
      _argIndex = 3;
      if (bluetoothMAC == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, bluetoothMAC);
      }
      // The number of changed rows is ignored, so a call that matches nothing looks the same to
      // the caller as one that succeeds.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetAcknowledged.release(_stmt);
    }
  }

  @Override
  public List<MsgEntity> fetchAllEntriesNewerAsTimestamp(final long timestamp) {
    final String _sql = "SELECT * FROM MsgEntity Where timestamp > ?";
    // The second argument is the number of bind slots and must match the single placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timestamp);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each column index is looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if the result has no column of that name.
      final int _cursorIndexOfBlueId = _cursor.getColumnIndexOrThrow("blueId");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
      final int _cursorIndexOfBat = _cursor.getColumnIndexOrThrow("bat");
      final int _cursorIndexOfRssi = _cursor.getColumnIndexOrThrow("rssi");
      final int _cursorIndexOfSos = _cursor.getColumnIndexOrThrow("sos");
      final int _cursorIndexOfHome = _cursor.getColumnIndexOrThrow("home");
      final int _cursorIndexOfAcknowledged = _cursor.getColumnIndexOrThrow("acknowledged");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfBluetoothMAC = _cursor.getColumnIndexOrThrow("bluetoothMAC");
      final int _cursorIndexOfBluetoothName = _cursor.getColumnIndexOrThrow("bluetoothName");
      // The list is sized up front from the cursor's row count; no matching rows gives an empty
      // list, never null.
      final List<MsgEntity> _result = new ArrayList<MsgEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MsgEntity _item;
        _item = new MsgEntity();
        final String _tmpBlueId;
        _tmpBlueId = _cursor.getString(_cursorIndexOfBlueId);
        _item.setBlueId(_tmpBlueId);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _item.setNick(_tmpNick);
        final String _tmpGroupId;
        _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.setGroupId(_tmpGroupId);
        final float _tmpLat;
        // Latitude and longitude are read with getFloat and passed to the float setters.
        _tmpLat = _cursor.getFloat(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final float _tmpLon;
        _tmpLon = _cursor.getFloat(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final int _tmpBat;
        _tmpBat = _cursor.getInt(_cursorIndexOfBat);
        _item.setBat(_tmpBat);
        final int _tmpRssi;
        _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
        _item.setRssi(_tmpRssi);
        final boolean _tmpSos;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSos);
        // Any non-zero stored value reads back as true, not just 1.
        _tmpSos = _tmp != 0;
        _item.setSos(_tmpSos);
        final boolean _tmpHome;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHome);
        _tmpHome = _tmp_1 != 0;
        _item.setHome(_tmpHome);
        final boolean _tmpAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAcknowledged);
        _tmpAcknowledged = _tmp_2 != 0;
        _item.setAcknowledged(_tmpAcknowledged);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpBluetoothMAC;
        _tmpBluetoothMAC = _cursor.getString(_cursorIndexOfBluetoothMAC);
        _item.setBluetoothMAC(_tmpBluetoothMAC);
        final String _tmpBluetoothName;
        _tmpBluetoothName = _cursor.getString(_cursorIndexOfBluetoothName);
        _item.setBluetoothName(_tmpBluetoothName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MsgEntity fetchAllWithBlueid(final String blueId, final String bluetoothMAC) {
    final String _sql = "SELECT * FROM MsgEntity Where blueId == ? AND bluetoothMAC == ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (blueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, blueId);
    }
    _argIndex = 2;
    if (bluetoothMAC == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bluetoothMAC);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBlueId = _cursor.getColumnIndexOrThrow("blueId");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
      final int _cursorIndexOfBat = _cursor.getColumnIndexOrThrow("bat");
      final int _cursorIndexOfRssi = _cursor.getColumnIndexOrThrow("rssi");
      final int _cursorIndexOfSos = _cursor.getColumnIndexOrThrow("sos");
      final int _cursorIndexOfHome = _cursor.getColumnIndexOrThrow("home");
      final int _cursorIndexOfAcknowledged = _cursor.getColumnIndexOrThrow("acknowledged");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfBluetoothMAC = _cursor.getColumnIndexOrThrow("bluetoothMAC");
      final int _cursorIndexOfBluetoothName = _cursor.getColumnIndexOrThrow("bluetoothName");
      final MsgEntity _result;
      // moveToFirst returns false on an empty result, which leads to the null return.
      if(_cursor.moveToFirst()) {
        _result = new MsgEntity();
        final String _tmpBlueId;
        _tmpBlueId = _cursor.getString(_cursorIndexOfBlueId);
        _result.setBlueId(_tmpBlueId);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _result.setNick(_tmpNick);
        final String _tmpGroupId;
        _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        _result.setGroupId(_tmpGroupId);
        final float _tmpLat;
        _tmpLat = _cursor.getFloat(_cursorIndexOfLat);
        _result.setLat(_tmpLat);
        final float _tmpLon;
        _tmpLon = _cursor.getFloat(_cursorIndexOfLon);
        _result.setLon(_tmpLon);
        final int _tmpBat;
        _tmpBat = _cursor.getInt(_cursorIndexOfBat);
        _result.setBat(_tmpBat);
        final int _tmpRssi;
        _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
        _result.setRssi(_tmpRssi);
        final boolean _tmpSos;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSos);
        _tmpSos = _tmp != 0;
        _result.setSos(_tmpSos);
        final boolean _tmpHome;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHome);
        _tmpHome = _tmp_1 != 0;
        _result.setHome(_tmpHome);
        final boolean _tmpAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAcknowledged);
        _tmpAcknowledged = _tmp_2 != 0;
        _result.setAcknowledged(_tmpAcknowledged);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        final String _tmpBluetoothMAC;
        _tmpBluetoothMAC = _cursor.getString(_cursorIndexOfBluetoothMAC);
        _result.setBluetoothMAC(_tmpBluetoothMAC);
        final String _tmpBluetoothName;
        _tmpBluetoothName = _cursor.getString(_cursorIndexOfBluetoothName);
        _result.setBluetoothName(_tmpBluetoothName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MsgEntity> fetchAllEntriesWithBLMAC(final String bluetoothMAC) {
    final String _sql = "SELECT * FROM MsgEntity Where bluetoothMAC == ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bluetoothMAC == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bluetoothMAC);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBlueId = _cursor.getColumnIndexOrThrow("blueId");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
      final int _cursorIndexOfBat = _cursor.getColumnIndexOrThrow("bat");
      final int _cursorIndexOfRssi = _cursor.getColumnIndexOrThrow("rssi");
      final int _cursorIndexOfSos = _cursor.getColumnIndexOrThrow("sos");
      final int _cursorIndexOfHome = _cursor.getColumnIndexOrThrow("home");
      final int _cursorIndexOfAcknowledged = _cursor.getColumnIndexOrThrow("acknowledged");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfBluetoothMAC = _cursor.getColumnIndexOrThrow("bluetoothMAC");
      final int _cursorIndexOfBluetoothName = _cursor.getColumnIndexOrThrow("bluetoothName");
      final List<MsgEntity> _result = new ArrayList<MsgEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MsgEntity _item;
        _item = new MsgEntity();
        final String _tmpBlueId;
        _tmpBlueId = _cursor.getString(_cursorIndexOfBlueId);
        _item.setBlueId(_tmpBlueId);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _item.setNick(_tmpNick);
        final String _tmpGroupId;
        _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.setGroupId(_tmpGroupId);
        final float _tmpLat;
        _tmpLat = _cursor.getFloat(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final float _tmpLon;
        _tmpLon = _cursor.getFloat(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final int _tmpBat;
        _tmpBat = _cursor.getInt(_cursorIndexOfBat);
        _item.setBat(_tmpBat);
        final int _tmpRssi;
        _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
        _item.setRssi(_tmpRssi);
        final boolean _tmpSos;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSos);
        _tmpSos = _tmp != 0;
        _item.setSos(_tmpSos);
        final boolean _tmpHome;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHome);
        _tmpHome = _tmp_1 != 0;
        _item.setHome(_tmpHome);
        final boolean _tmpAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAcknowledged);
        _tmpAcknowledged = _tmp_2 != 0;
        _item.setAcknowledged(_tmpAcknowledged);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpBluetoothMAC;
        _tmpBluetoothMAC = _cursor.getString(_cursorIndexOfBluetoothMAC);
        _item.setBluetoothMAC(_tmpBluetoothMAC);
        final String _tmpBluetoothName;
        _tmpBluetoothName = _cursor.getString(_cursorIndexOfBluetoothName);
        _item.setBluetoothName(_tmpBluetoothName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MsgEntityMinimal> fetchAllEntriesMinimal(final String bluetoothMAC) {
    final String _sql = "SELECT blueId,nick,lat,lon,sos,home,acknowledged FROM MsgEntity WHERE bluetoothMAC == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (bluetoothMAC == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bluetoothMAC);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBlueId = _cursor.getColumnIndexOrThrow("blueId");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
      final int _cursorIndexOfSos = _cursor.getColumnIndexOrThrow("sos");
      final int _cursorIndexOfHome = _cursor.getColumnIndexOrThrow("home");
      final int _cursorIndexOfAcknowledged = _cursor.getColumnIndexOrThrow("acknowledged");
      final List<MsgEntityMinimal> _result = new ArrayList<MsgEntityMinimal>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MsgEntityMinimal _item;
        _item = new MsgEntityMinimal();
        final String _tmpBlueId;
        _tmpBlueId = _cursor.getString(_cursorIndexOfBlueId);
        _item.setBlueId(_tmpBlueId);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _item.setNick(_tmpNick);
        final float _tmpLat;
        _tmpLat = _cursor.getFloat(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final float _tmpLon;
        _tmpLon = _cursor.getFloat(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final boolean _tmpSos;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSos);
        _tmpSos = _tmp != 0;
        _item.setSos(_tmpSos);
        final boolean _tmpHome;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHome);
        _tmpHome = _tmp_1 != 0;
        _item.setHome(_tmpHome);
        final boolean _tmpAcknowledged;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAcknowledged);
        _tmpAcknowledged = _tmp_2 != 0;
        _item.setAcknowledged(_tmpAcknowledged);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MsgEntityBluetooth> fetchAllEntriesBluetooth() {
    final String _sql = "SELECT DISTINCT bluetoothMAC,bluetoothName  FROM MsgEntity";
    // Zero bind slots, because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBluetoothMAC = _cursor.getColumnIndexOrThrow("bluetoothMAC");
      final int _cursorIndexOfBluetoothName = _cursor.getColumnIndexOrThrow("bluetoothName");
      final List<MsgEntityBluetooth> _result = new ArrayList<MsgEntityBluetooth>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MsgEntityBluetooth _item;
        _item = new MsgEntityBluetooth();
        final String _tmpBluetoothMAC;
        _tmpBluetoothMAC = _cursor.getString(_cursorIndexOfBluetoothMAC);
        _item.setBluetoothMAC(_tmpBluetoothMAC);
        final String _tmpBluetoothName;
        _tmpBluetoothName = _cursor.getString(_cursorIndexOfBluetoothName);
        _item.setBluetoothName(_tmpBluetoothName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isSOSHomeAcknowledged(final String blueId, final String bluetoothMAC) {
    final String _sql = "SELECT acknowledged FROM MsgEntity Where blueId == ? AND bluetoothMAC == ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (blueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, blueId);
    }
    _argIndex = 2;
    if (bluetoothMAC == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bluetoothMAC);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        // Column index 0 is used directly because the query selects only the acknowledged column.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String searchForBlueid(final String blueId, final String bluetoothMAC) {
    final String _sql = "SELECT blueid FROM MsgEntity Where blueId == ? and bluetoothMAC == ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (blueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, blueId);
    }
    _argIndex = 2;
    if (bluetoothMAC == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bluetoothMAC);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
