/*
 * Keeps message entities in an in-memory list keyed by blueId and runs each operation as a task on
 * the diskIO executor of AppExecutors, reporting results through the Callback set by onAttach.
 * Node reports from saveNodeInfoToDatabase go only into that list. The database is read by
 * loadAllEntriesFromDB, which appends one MAC's rows to the list, written by saveDB, which inserts
 * the whole list, and cleared by clearTable. Lookups and the minimal snapshot read the list, while
 * getAllEntriesBluetooth reads the database directly. onAttach must come before any task that
 * reports, since tasks call the callback without a null check.
 */
package com.torlelia.marlin;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*
 * Keeps all data in database and optional in cache.
 */
public class StorageHelper {

    /**
     * Database handle from MsgDB.getInstance, nulled only by the task that onDetach queues.
     */
    private MsgDB                    mMessageDb;
    private AppExecutors             mAppExe;
    /**
     * Set by onAttach and dereferenced inside tasks without a check, so a reporting task that runs
     * before onAttach throws NullPointerException.
     */
    private Callback                 mCallback;
    /**
     * In-memory entries, changed only inside executor tasks once constructed; addMsgToCache keeps
     * one entry per blueId, but loadAllEntriesFromDB appends rows without matching blueId.
     */
    private List<MsgEntity>          cache;

    public StorageHelper(Context context) {
        this.mMessageDb = MsgDB.getInstance(context);
        mAppExe = new AppExecutors();
        cache = new LinkedList<MsgEntity>();
    }

    public void onAttach(Callback pCallback) {

        mCallback = pCallback;
    }

    /**
     * After this every public method throws NullPointerException. Tasks already queued on the
     * executor still run first, since the other fields are nulled by a task queued behind them.
     */
    public void onDetach() {

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                mMessageDb = null;
                mCallback = null;
                cache = null;
            }
        });
        this.mAppExe = null;
    }

    public void loadAllEntries(String mac){
        loadAllEntriesFromDB(mac);
    }

    /**
     * Copies the new values field by field into every cached entry with the same blueId, so
     * references already handed out, for example through onEntryLoadedWithBlueid, see the update;
     * the Bluetooth MAC and name are not copied and keep their first values. The new object is
     * appended only when no blueId matched, and the method always returns true.
     */
    private boolean addMsgToCache(MsgEntity newEntity) {
        boolean addFlag = false;
        for(MsgEntity entity : cache){

            if(entity.blueId.equals(newEntity.blueId)){

                entity.blueId = newEntity.blueId;
                entity.nick = newEntity.nick;
                entity.groupId = newEntity.groupId;
                entity.lat = newEntity.lat;
                entity.lon = newEntity.lon;
                entity.bat = newEntity.bat;
                entity.rssi = newEntity.rssi;
                entity.sos = newEntity.sos;
                entity.home = newEntity.home;
                entity.acknowledged = newEntity.acknowledged;
                entity.timestamp = newEntity.timestamp;
                addFlag = true;
            }
        }
        if(!addFlag) {
            cache.add(newEntity);
        }
        return true;
    }

    /**
     * Returning right after the first removal limits it to one entry and ends the for-each before
     * the modified list's iterator is advanced again.
     */
    private boolean deleteMsgFromCache(MsgEntity entity) {

        for(MsgEntity e : cache){

            if(e.blueId.equals(entity.blueId)){

                cache.remove(e);
                return true;
            }
        }
        return false;
    }

    private boolean clearCache() {
        cache.clear();
        return true;
    }

    /**
     * First cached entry whose blueId equals the argument's, or null when none does.
     */
    private MsgEntity findMsgInCache(MsgEntity msgEntity) {
        MsgEntity result = null;

        for(MsgEntity entity : cache) {

            if(entity.blueId.equals(msgEntity.blueId)) {
                result = entity;
                break;
            }
        }

        return result;
    }

    private MsgEntity getMsgfromCacheWithBlueId(String blueid) {

        for(MsgEntity msgE : cache) {

            if(msgE.blueId.equals(blueid))
                return msgE;
        }
        return null;
    }

    /**
     * Sets acknowledged on the first matching entry only and reports whether one was found.
     */
    private boolean ackMsgInCache(String blueid) {

        boolean result = false;

        for(MsgEntity msgE : cache){

            if(msgE.blueId.equals(blueid) ) {

                msgE.setAcknowledged(true);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Builds the entity inside the task and merges it into the cache only; nothing reaches the
     * database until saveDB runs. A known blueId fires onNewDataAvailable, an unknown one
     * onNewEntry.
     */
    public  void saveNodeInfoToDatabase(final String bleMAC, final String bleName,
                                        final String blueId, final String nick,
                                        final float lat, final float lon,final int bat,
                                        final int rssi, final boolean sos, final  boolean home,
                                        final boolean acknowledge, final long timestamp){

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                MsgEntity me  = new MsgEntity();
                me.setBluetoothMAC(bleMAC);
                me.setBluetoothName(bleName);
                me.setBlueId(blueId);
                me.setNick(nick);
                me.setLat(lat);
                me.setLon(lon);
                me.setBat(bat);
                me.setRssi(rssi);
                me.setSos(sos);
                me.setHome(home);
                me.setAcknowledged(acknowledge);
                me.setTimestamp(timestamp);

                MsgEntity msgEntity = findMsgInCache(me);

                // Acknowledgement is sticky: cached true with incoming false stores true, and
                // cached false with incoming true also stores true.
                if (msgEntity != null) {

                    //.. set the already acknowledged flag
                    if(msgEntity.isAcknowledged()) {
                        me.setAcknowledged(true);
                    }
                    // The existing cached object, msgEntity, is updated in place rather than
                    // replaced by me.
                    addMsgToCache(me);

                    mCallback.onNewDataAvailable();

                } else {

                    addMsgToCache(me);
                    // me is now the cached object itself, so the receiver holds a live reference
                    // to it.
                    mCallback.onNewEntry(me);
                }
            }
        });
    }

    /**
     * Empties both the cache and every table in one task, then reports onNewDataAvailable.
     */
    public void clearTable(){

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                clearCache();
                mMessageDb.clearAllTables();
                mCallback.onNewDataAvailable();
            }
        });
    }

    /**
     * Appends every row for the given MAC without blueId matching, so a second call, or one after
     * saveNodeInfoToDatabase, can leave two entries for one blueId, and lookups then return
     * whichever comes first. Nothing is reported through the callback.
     */
    public void loadAllEntriesFromDB(final String mac) {

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                final List<MsgEntity> list = mMessageDb.daoAccess().fetchAllEntriesWithBLMAC(mac);

                for(MsgEntity msgE : list){
                    cache.add(msgE);
                }
            }
        });
    }

    /**
     * Answers from the cache only; the callback receives null when no entry has that blueid.
     */
    public void getEntryWithBlueId(final String blueid, final String mac){

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                MsgEntity msgE = getMsgfromCacheWithBlueId(blueid);

                mCallback.onEntryLoadedWithBlueid(msgE);
            }
        });
    }

    /**
     * Calls onEmergencyAcknowledged only when a cached entry exists and is acknowledged; otherwise
     * no callback fires.
     */
    public void isSOSHomeAcknowledged(final String blueId, final String mac){

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                MsgEntity msgE = getMsgfromCacheWithBlueId(blueId);

                if((msgE != null) && msgE.isAcknowledged()) {
                    mCallback.onEmergencyAcknowledged(blueId);
                }
            }
        });
    }

    /**
     * Sets the flag to true on the first cached entry with that blueid; nothing is reported or
     * written to the database.
     */
    public void setAcknowledged(final String blueid, final boolean ack, final String mac) {

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                ackMsgInCache(blueid);
            }
        });
    }

    /**
     * Copies seven fields of each cached entry into new MsgEntityMinimal objects, so the list
     * passed on does not follow later cache updates; an empty cache yields an empty list.
     */
    public void getAllEntriesMinimal(final String mac){

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                final List<MsgEntityMinimal> list = new ArrayList<>();

                for(MsgEntity msgE : cache) {
                    final MsgEntityMinimal mm = new MsgEntityMinimal();

                    mm.setBlueId(msgE.blueId);
                    mm.setNick(msgE.nick);
                    mm.setLat(msgE.lat);
                    mm.setLon(msgE.lon);
                    mm.setSos(msgE.sos);
                    mm.setHome(msgE.home);
                    mm.setAcknowledged(msgE.acknowledged);

                    list.add(mm);
                }
                mCallback.onAllMinimalEntriesLoaded(list);
            }
        });
    }

    /**
     * Every method is called from inside a task run by mAppExe.diskIO();
     * onAllBluetoothEntriesLoaded is the one result not built from the cache.
     */
    public interface Callback {

        void onEntryLoadedWithBlueid(MsgEntity msgE);
        void onAllMinimalEntriesLoaded(List<MsgEntityMinimal> entries);
        void onEmergencyAcknowledged(String blueid);
        void onAllBluetoothEntriesLoaded(List<MsgEntityBluetooth> entries);
        void onNewDataAvailable();
        void onNewEntry(MsgEntity me);
    }

    /**
     * Inserts the cache as it stands when the task runs; how rows that already exist are handled
     * is up to the DAO insert.
     */
    public void saveDB(){
        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                mMessageDb.daoAccess().insertAllEntries(cache);
            }
        });
    }

    /**
     * Reads straight from the database, so entries held only in the cache are left out until
     * saveDB has run.
     */
    public void getAllEntriesBluetooth(){

        mAppExe.diskIO().execute(new Runnable() {
            @Override
            public void run() {

                final List<MsgEntityBluetooth> list = mMessageDb.daoAccess().fetchAllEntriesBluetooth();

                mCallback.onAllBluetoothEntriesLoaded(list);
            }
        });
    }
}
