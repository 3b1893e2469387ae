/*
 * Drives StorageHelper through saving, acknowledging, reloading and clearing node entries, with
 * the test object itself attached as the Callback. Query results land in a blocking queue, and
 * new-entry and new-data notices land in a list. Each query call is followed by a five-second poll
 * on that queue, so the tests read results in the order the queries were issued.
 */
package com.torlelia.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * StorageHelper as ForegroundService and ScanActivity use it, with its results taken from the
 * Callback on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest implements StorageHelper.Callback {

    /**
     * Antenna address that entries are saved under and queried by; a second address appears only
     * to show that loading filters by antenna.
     */
    static final String MAC = "00:18:DA:12:34:56";

    /**
     * poll returns null after its timeout, so a missing result fails the list assertions with a
     * NullPointerException.
     */
    BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Read only after a query result has been polled.
     */
    List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    StorageHelper newHelper() {
        StorageHelper helper = new StorageHelper(RuntimeEnvironment.getApplication());
        // Without attaching, no Callback method runs and every poll would time out.
        helper.onAttach(this);
        return helper;
    }

    @SuppressWarnings("unchecked")
    List<MsgEntityMinimal> minimal(StorageHelper helper) throws InterruptedException {
        helper.getAllEntriesMinimal(MAC);
        return (List<MsgEntityMinimal>) results.poll(5, TimeUnit.SECONDS);
    }

    void save(StorageHelper helper, String mac, String blueId, boolean ack) {
        // Only mac, blueId and ack vary between calls; the tests later check the fixed latitude
        // 47.5f and timestamp 1000L.
        helper.saveNodeInfoToDatabase(mac, "MARLIN", blueId, "KAREN", 47.5f, 8.25f, 80, 200, true, false, ack, 1000L);
    }

    @Test
    public void savedNodesComeBackWithAnEarlierAcknowledgementKept() throws Exception {
        StorageHelper helper = newHelper();
        save(helper, MAC, "0012F642", false);
        // The second save passes ack=false, yet the entry still reads acknowledged, so an earlier
        // acknowledgement survives a later save.
        helper.setAcknowledged("0012F642", true, MAC);
        save(helper, MAC, "0012F642", false);

        List<MsgEntityMinimal> list = minimal(helper);
        assertEquals(1, list.size());
        assertEquals("0012F642", list.get(0).getBlueId());
        assertEquals("KAREN", list.get(0).getNick());
        assertEquals(47.5f, list.get(0).getLat(), 1e-4);
        assertTrue(list.get(0).isSos());
        assertTrue(list.get(0).isAcknowledged());
        // A new blueId is an emergency; the same one again only new data.
        assertEquals("[new 0012F642, data]", events.toString());

        // Answers through onEmergencyAcknowledged with the blueId, but only for an acknowledged
        // node.
        helper.isSOSHomeAcknowledged("0012F642", MAC);
        assertEquals("0012F642", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unacknowledgedNodesAreNotReportedAcknowledged() throws Exception {
        StorageHelper helper = newHelper();
        save(helper, MAC, "0012F642", false);
        helper.isSOSHomeAcknowledged("0012F642", MAC);
        helper.isSOSHomeAcknowledged("00AAAAAA", MAC);
        assertFalse(minimal(helper).get(0).isAcknowledged());
        // Neither the unacknowledged node nor the unknown blueId 00AAAAAA produced an
        // acknowledgement result.
        assertTrue(results.isEmpty());
    }

    @Test
    public void savedDatabaseLoadsBackForItsAntennaOnly() throws Exception {
        StorageHelper helper = newHelper();
        save(helper, MAC, "0012F642", true);
        save(helper, "00:18:DA:00:00:01", "001925A2", false);
        helper.saveDB();
        // Waiting for this result makes sure the queued saveDB work has run before a second helper
        // loads.
        minimal(helper);

        StorageHelper next = newHelper();
        // Loads only MAC's entries, so the node saved under the other antenna stays out and the
        // list holds one entry.
        next.loadAllEntries(MAC);
        List<MsgEntityMinimal> list = minimal(next);
        assertEquals(1, list.size());
        assertEquals("0012F642", list.get(0).getBlueId());
        assertTrue(list.get(0).isAcknowledged());

        next.getEntryWithBlueId("0012F642", MAC);
        MsgEntity entity = (MsgEntity) results.poll(5, TimeUnit.SECONDS);
        assertEquals(MAC, entity.getBluetoothMAC());
        assertEquals(1000L, entity.getTimestamp());
    }

    @Test
    public void bluetoothEntriesListEachAntennaAndClearTableEmptiesBoth() throws Exception {
        StorageHelper helper = newHelper();
        save(helper, MAC, "0012F642", false);
        save(helper, MAC, "001925A2", false);
        helper.saveDB();
        // Two nodes saved under one antenna yield one device entry.
        helper.getAllEntriesBluetooth();
        @SuppressWarnings("unchecked")
        List<MsgEntityBluetooth> devices = (List<MsgEntityBluetooth>) results.poll(5, TimeUnit.SECONDS);
        assertEquals(1, devices.size());
        assertEquals(MAC, devices.get(0).getBluetoothMAC());
        assertEquals("MARLIN", devices.get(0).getBluetoothName());

        helper.clearTable();
        assertTrue(minimal(helper).isEmpty());
        helper.getAllEntriesBluetooth();
        assertTrue(((List<?>) results.poll(5, TimeUnit.SECONDS)).isEmpty());
        // A fresh helper loading MAC finds nothing, so clearTable emptied the saved entries as
        // well as the in-memory ones.
        StorageHelper next = newHelper();
        next.loadAllEntries(MAC);
        assertTrue(minimal(next).isEmpty());
    }

    @Test
    public void tasksQueuedBeforeDetachStillDeliverTheirResults() throws Exception {
        final CountDownLatch detached = new CountDownLatch(1);
        // Blocks in onNewEntry until the latch opens, holding the Callback thread while onDetach
        // runs.
        StorageTest holding = new StorageTest() {
            @Override
            public void onNewEntry(MsgEntity me) {
                try {
                    detached.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        StorageHelper helper = new StorageHelper(RuntimeEnvironment.getApplication());
        helper.onAttach(holding);
        save(helper, MAC, "0012F642", false);
        helper.getAllEntriesMinimal(MAC);
        // Runs while the Callback thread is still blocked on the first notice, so the list request
        // is still pending.
        helper.onDetach();
        detached.countDown();
        // The pending list still reaches holding's own queue after detach.
        assertEquals(1, ((List<?>) holding.results.poll(5, TimeUnit.SECONDS)).size());
    }

    @Override
    public void onEntryLoadedWithBlueid(MsgEntity msgE) {
        results.add(msgE);
    }

    @Override
    public void onAllMinimalEntriesLoaded(List<MsgEntityMinimal> entries) {
        results.add(entries);
    }

    @Override
    public void onEmergencyAcknowledged(String blueid) {
        results.add(blueid);
    }

    @Override
    public void onAllBluetoothEntriesLoaded(List<MsgEntityBluetooth> entries) {
        results.add(entries);
    }

    @Override
    public void onNewDataAvailable() {
        events.add("data");
    }

    @Override
    public void onNewEntry(MsgEntity me) {
        events.add("new " + me.getBlueId());
    }
}
