/*
 * Room data access interface for the MsgEntity table; Room generates the implementation from these
 * annotations. Rows are scoped by bluetoothMAC, and most queries filter on it, often together with
 * blueId. By default Room throws when these run on the main thread.
 */
package com.torlelia.marlin;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface MsgDAO {

    /**
     * REPLACE deletes any row whose key conflicts with the new one and then inserts it, so this
     * also overwrites an existing entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertEntry(MsgEntity msgEntity);

    @Delete
    public void deleteEntry(MsgEntity msgEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertAllEntries(List<MsgEntity> msgEntities);

    @Query("SELECT * FROM MsgEntity Where bluetoothMAC == :MAC ")
    public List<MsgEntity> fetchAllEntriesWithBLMAC(String MAC);

    /**
     * One row per distinct pair of MAC and name, so a MAC stored under two names appears twice.
     */
    @Query("SELECT DISTINCT bluetoothMAC,bluetoothName  FROM MsgEntity")
    public List<MsgEntityBluetooth> fetchAllEntriesBluetooth();

    @Query("SELECT blueId,nick,lat,lon,sos,home,acknowledged FROM MsgEntity WHERE bluetoothMAC == :MAC")
    public List<MsgEntityMinimal> fetchAllEntriesMinimal(String MAC);

    @Query("SELECT * FROM MsgEntity Where timestamp > :timestamp")
    public List<MsgEntity> fetchAllEntriesNewerAsTimestamp(long timestamp);

    @Update
    public void updateEntry(MsgEntity msgEntity);

    @Query("SELECT acknowledged FROM MsgEntity Where blueId == :blueId AND bluetoothMAC == :MAC LIMIT 1")
    public boolean isSOSHomeAcknowledged(String blueId, String MAC);

    /**
     * Updates every row matching both blueId and MAC, not just one.
     */
    @Query("UPDATE MsgEntity SET acknowledged = :ack Where blueId == :blueId AND bluetoothMAC == :MAC ")
    public void setAcknowledged(String blueId, boolean ack, String MAC);

    @Query("SELECT * FROM MsgEntity Where blueId == :blueid AND bluetoothMAC == :MAC LIMIT 1")
    public MsgEntity fetchAllWithBlueid(String blueid, String MAC);

    /**
     * Returns null when nothing matches, so a non-null result doubles as an existence check for
     * that blue id on that MAC.
     */
    @Query("SELECT blueid FROM MsgEntity Where blueId == :blueId and bluetoothMAC == :MAC LIMIT 1")
    public String searchForBlueid(String blueId, String MAC);
}
