/*
 * Runs MainActivity and ScanActivity under Robolectric with fresh singletons and a Bluetooth LE
 * phone, and drives them by clicks, menu items and back presses. MainActivity is opened with a
 * device name and MAC, and the ForegroundService controller comes from startRecordedService. After
 * each user step the test calls forwardStartedServices on that controller before reading the
 * screen. Antenna data enters through antennaSends, and reportNodes gives the main-screen tests
 * the same fix and two nodes. text and count read view trees by id, and two tests run again with a
 * tablet-sized qualifier to check the two-pane layouts.
 */
package com.torlelia.marlin;

import static com.torlelia.marlin.AppTestSupport.antennaSends;
import static com.torlelia.marlin.AppTestSupport.await;
import static com.torlelia.marlin.AppTestSupport.forwardStartedServices;
import static com.torlelia.marlin.AppTestSupport.gpsInfo;
import static com.torlelia.marlin.AppTestSupport.nodeInfo;
import static com.torlelia.marlin.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The two activities as a user meets them, with the service behind MainActivity and antenna data
 * arriving as BLEservice broadcasts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The address MainActivity is opened with. The scan test gives it a device name, and the
     * settings test expects it back as the auto-connect address.
     */
    static final String MAC = "00:18:DA:12:34:56";

    Application app;
    MainActivity main;
    ServiceController<ForegroundService> service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        AppTestSupport.bluetoothLePhone();
        app = RuntimeEnvironment.getApplication();
    }

    void startMain() {
        main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.mainIntent("MARLIN", MAC)).setup().get();
        service = AppTestSupport.startRecordedService();
    }

    /** The antenna's fix and two nodes, one raising SOS and one HOME, then the list reloaded. */
    void reportNodes() throws Exception {
        // The antenna fix at 47.5 N, 8.25 E is the point from which the nodes' distances and
        // bearings are measured. The SOS node is 0.01 degrees north of it and the HOME node 0.01
        // degrees east.
        antennaSends(gpsInfo(1, 47.5f, true, 8.25f, true, 12.5f));
        antennaSends(nodeInfo(2, "0012F642", "KAREN", 47.51f, 8.25f, true, false));
        antennaSends(nodeInfo(3, "001925A2", "JOHN", 47.5f, 8.26f, false, true));
        // Choosing the main menu item reloads the list, and two rows are awaited, one per node.
        shadowOf(main).clickMenuItem(R.id.action_main);
        forwardStartedServices(service);
        await(() -> rows(list()).size() == 2);
    }

    RecyclerView list() {
        return main.findViewById(R.id.recycler_view);
    }

    /**
     * Casts to TextView, so the id must name a text view that exists in the given tree.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Counts the view itself and all of its descendants with the id. A count above one shows a
     * panel that was added twice.
     */
    static int count(View view, int id) {
        int n = view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), id);
        }
        return n;
    }

    @Test
    public void scanListShowsLiveDevicesAboveSavedOnesAndOpensThePickedOne() throws Exception {
        final MsgEntity saved = new MsgEntity();
        saved.setBlueId("0012F642");
        saved.setBluetoothMAC("00:18:DA:00:00:01");
        saved.setBluetoothName("OLD MARLIN");
        // The insert runs on its own thread and is joined, so the saved device is in the database
        // before ScanActivity loads its list.
        Thread insert = new Thread(() -> MsgDB.getInstance(app).daoAccess().insertEntry(saved));
        insert.start();
        insert.join();

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Emptying the queue here means the later getNextStartedActivity checks see only what the
        // row clicks start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the location permission request
        }
        final RecyclerView list = scan.findViewById(R.id.scan_recycler_view_container);
        // Before any scan result arrives, the list holds the saved-emergencies headline and the
        // one saved device.
        await(() -> rows(list).size() == 2);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        shadowOf(adapter.getRemoteDevice(MAC)).setName("MARLIN");
        // The named device is reported twice and an unnamed one once. Four rows in total means the
        // repeat adds no row.
        callback.onLeScan(adapter.getRemoteDevice(MAC), -60, null);
        callback.onLeScan(adapter.getRemoteDevice("01:AB:8D:99:FF:35"), -70, null);
        callback.onLeScan(adapter.getRemoteDevice(MAC), -60, null);

        List<View> rows = rows(list);
        assertEquals(4, rows.size());
        assertEquals("Unknown", text(rows.get(0), R.id.scan_name_value));
        assertEquals(MAC, text(rows.get(1), R.id.scan_mac_value));
        assertEquals("Saved Emergencies:", text(rows.get(2), R.id.headline_value));
        assertEquals("OLD MARLIN", text(rows.get(3), R.id.scan_name_value));

        // The unnamed device and the headline start nothing. The named device passes its MAC and
        // name, and the saved row opens with its stored MAC.
        rows.get(0).performClick();
        assertEquals("Please select your MARLIN RC.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        rows.get(1).performClick();
        Intent picked = shadowOf(app).getNextStartedActivity();
        assertEquals(MAC, picked.getStringExtra("com.torlelia.marlin.action.ble.mac_address"));
        assertEquals("MARLIN", picked.getStringExtra("com.torlelia.marlin.action.ble.device_name"));
        rows.get(2).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        rows.get(3).performClick();
        assertEquals("00:18:DA:00:00:01", shadowOf(app).getNextStartedActivity().getStringExtra("com.torlelia.marlin.action.ble.mac_address"));

        // Stopping swaps the buttons back. Stop becomes INVISIBLE, not GONE.
        scan.findViewById(R.id.stop_button).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_button).getVisibility());
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.stop_button).getVisibility());
    }

    @Test
    public void mainScreenShowsTheAntennaAndNodesWhoseDetailPageCanBeOpened() throws Exception {
        startMain();
        reportNodes();
        assertEquals("MARLIN", text(main.findViewById(R.id.system_info_container), R.id.system_info_name_value));
        assertEquals("ACTIVE", text(main.findViewById(R.id.system_info_container), R.id.system_info_status_value));
        // 47.5 degrees is 47°30', and 8.25 degrees is 8°15'.
        assertEquals("47°30'0.00\" N\n8°15'0.00\" E", text(main.findViewById(R.id.system_info_container), R.id.system_info_gps_value));
        assertEquals("12.5 km/h", text(main.findViewById(R.id.system_info_container), R.id.system_info_speed_value));

        List<View> rows = rows(list());
        assertEquals("KAREN", text(rows.get(0), R.id.List_SOS_nick_value).trim());
        // 0.01 degrees of latitude is about 1.1 km, shown rounded as 1 km, due north, so the
        // bearing is 0.
        assertEquals("1 km", text(rows.get(0), R.id.List_SOS_distance_value));
        assertEquals("0.00 °", text(rows.get(0), R.id.List_SOS_bearing_value));
        assertEquals("001925A2", text(rows.get(1), R.id.List_HOME_blueid_value));
        // The HOME node's ack marker stays GONE until it is confirmed.
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.List_HOME_ack_value).getVisibility());

        rows.get(1).performClick();
        forwardStartedServices(service);
        await(() -> text(main.findViewById(R.id.client_info_container), R.id.client_info_name_value).startsWith("JOHN"));
        View info = main.findViewById(R.id.client_info_container);
        // 0.01 degrees of longitude at 47.5 N is about 111.3 km × cos 47.5° × 0.01, roughly 750 m,
        // due east, hence 90 degrees. 8.26 degrees is written as 8°15'36".
        assertEquals("751 m", text(info, R.id.client_info_distance_value));
        assertEquals("90.00°", text(info, R.id.client_info_bearing_value));
        assertEquals("47°30'0.00\" N\n8°15'36.00\" E", text(info, R.id.client_info_gps_value));
        assertEquals("ACTIVE", text(info, R.id.client_info_contact_value));
        CompassView compass = main.findViewById(R.id.compass_view);
        assertTrue(compass.visible);
        // The compass is turned by the same 90 degrees as the bearing shown.
        assertEquals(90, compass.mRotation);
    }

    @Test
    public void returningToPagesLeavesOnePanelOfEach() throws Exception {
        startMain();
        reportNodes();
        rows(list()).get(0).performClick();
        forwardStartedServices(service);
        // After opening a detail page and going back, the main page must hold one status panel and
        // one list, not a second copy of each.
        main.onBackPressed();
        forwardStartedServices(service);
        View content = main.findViewById(android.R.id.content);
        assertEquals(1, count(content, R.id.system_info_status_value));
        assertEquals(1, count(content, R.id.recycler_view));

        await(() -> rows(list()).size() == 2);
        rows(list()).get(0).performClick();
        forwardStartedServices(service);
        main.onBackPressed();
        forwardStartedServices(service);
        await(() -> rows(list()).size() == 2);
        // A second round trip, this time to the HOME node, still leaves a single detail panel and
        // a single compass.
        rows(list()).get(1).performClick();
        forwardStartedServices(service);
        assertEquals(1, count(content, R.id.client_info_name_value));
        assertEquals(1, count(content, R.id.compass_view));
    }

    @Test
    public void serviceBroadcastsReachThePageThatShows() throws Exception {
        startMain();
        reportNodes();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("com.torlelia.marlin.action.delete.minimal.list"));
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(list()).size());

        // An emergency shown over the debug page goes back to the main page.
        shadowOf(main).clickMenuItem(R.id.action_debug);
        forwardStartedServices(service);
        broadcasts.sendBroadcast(new Intent("com.torlelia.marlin.action.emergency")
                .putExtra("com.torlelia.marlin.values.emergency.blueid", "0012F642"));
        forwardStartedServices(service);
        main.onBackPressed();
        forwardStartedServices(service);
        // R.id.textview belongs to the debug page, so a count of 0 means the emergency has left it
        // for the main page.
        assertEquals(0, count(main.findViewById(android.R.id.content), R.id.textview));
        await(() -> rows(list()).size() == 2);
    }

    @Test
    public void settingsStartFromStoredValuesAndReachTheService() {
        SharedPreferences preferences = app.getSharedPreferences("preferences", 0);
        // commit writes the value synchronously, so the stored value is in place before
        // MainActivity reads it.
        preferences.edit().putBoolean("com.torlelia.marlin.values.antenna.mode", true).commit();
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        forwardStartedServices(service);
        Switch antennaMode = main.findViewById(R.id.switch_antenna_mode);
        Switch autoConnect = main.findViewById(R.id.switch_auto_connect);
        assertTrue(antennaMode.isChecked());
        assertTrue(!autoConnect.isChecked());

        antennaMode.performClick();
        // Toggling the checked antenna switch starts the service with the setting action and the
        // new value, false.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.torlelia.marlin.action.antenna.mode.setting", intent.getAction());
        assertTrue(!intent.getBooleanExtra("com.torlelia.marlin.values.antenna.mode", true));
        autoConnect.performClick();
        forwardStartedServices(service);
        // The auto-connect flag and the device's MAC are only checked after the started service
        // has been forwarded.
        assertTrue(preferences.getBoolean("com.torlelia.marlin.values.auto.conn", false));
        assertEquals(MAC, preferences.getString("com.torlelia.marlin.values.auto.addr", null));
    }

    @Test
    public void debugButtonsSendTheirActions() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_debug);
        forwardStartedServices(service);
        // The two arrays run in parallel: the i-th button must start the action with the i-th
        // suffix.
        int[] buttons = {R.id.button_start_service, R.id.button_stop_service, R.id.button_notify_service,
                R.id.button_send_service, R.id.button_spawn_node};
        String[] actions = {"startforeground", "stopforeground", "action.ble.notify", "action.send", "action.spawn"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals("com.torlelia.marlin." + actions[i], shadowOf(app).getNextStartedService().getAction());
        }
        assertTrue(text(main.findViewById(R.id.main_fragment_container), R.id.textview).endsWith("Spawn random Node"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void tabletShowsTwoPanes() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // On a wide screen, ScanActivity shows the scan panel and an idle panel side by side.
        assertEquals(1, count(scan.findViewById(R.id.scan_fragment_container), R.id.scan_button));
        assertEquals(1, ((ViewGroup) scan.findViewById(R.id.idle_fragment_container)).getChildCount());

        startMain();
        // MainActivity puts the list in the side container and keeps the main container free of
        // node details until a row is picked.
        assertEquals(1, count(main.findViewById(R.id.main_side_fragment_container), R.id.recycler_view));
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_fragment_container)).getChildCount());
        assertEquals(0, count(main.findViewById(R.id.main_fragment_container), R.id.client_info_name_value));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void deletingAllNodesOnATabletLeavesNoneSelected() throws Exception {
        startMain();
        reportNodes();
        final View pane = main.findViewById(R.id.main_fragment_container);
        rows(list()).get(0).performClick();
        forwardStartedServices(service);
        await(() -> count(pane, R.id.client_info_name_value) == 1);
        // Deleting all nodes must clear both the list and the detail pane that showed the selected
        // SOS node.
        shadowOf(main).clickMenuItem(R.id.action_delete);
        forwardStartedServices(service);
        await(() -> rows(list()).isEmpty() && count(pane, R.id.client_info_name_value) == 0);

        // Back on the main page after a new node reports, the deleted one does not open again.
        antennaSends(nodeInfo(4, "001925A2", "JOHN", 47.5f, 8.26f, false, true));
        shadowOf(main).clickMenuItem(R.id.action_main);
        forwardStartedServices(service);
        await(() -> rows(list()).size() == 1);
        assertEquals(0, count(pane, R.id.client_info_name_value));
    }
}
