package com.torlelia.marlin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: antenna frames, waiting for StorageHelper's thread, and handing the
 * intents that screens pass to startService on to a running ForegroundService.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * MsgDB and LocalBroadcastManager keep one instance per process, which would carry the last
     * test's database and receivers into the next one.
     */
    static void resetSingletons() throws Exception {
        MsgDB.destroyInstance();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A phone with Bluetooth LE switched on, a magnetometer and the app's alarm sounds playable;
     * Robolectric's has none of them.
     */
    static void bluetoothLePhone() {
        Application app = RuntimeEnvironment.getApplication();
        for (int sound : new int[]{R.raw.beeps, R.raw.lost}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    Uri.parse("android.resource://com.torlelia.marlin/" + sound)), new ShadowMediaPlayer.MediaInfo());
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** The intent ScanActivity opens MainActivity with for a picked antenna. */
    static Intent mainIntent(String name, String mac) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.torlelia.marlin.action.ble.device_name", name)
                .putExtra("com.torlelia.marlin.action.ble.mac_address", mac);
    }

    /** What BLEservice broadcasts for a notification from the antenna. */
    static void antennaSends(String message) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.torlelia.bluetooth.le.ACTION_DATA_AVAILABLE")
                        .putExtra("com.torlelia.bluetooth.le.EXTRA_DATA", message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out on a phone-sized screen and returns its rows, top first. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Runs the main looper until the condition holds, while background tasks post to it. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Starts the service with the first intent given to startService, then hands it the rest. */
    static ServiceController<ForegroundService> startRecordedService() {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ForegroundService> service =
                Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        forwardStartedServices(service);
        return service;
    }

    /** Delivers every intent given to startService so far to the service, in order. */
    static void forwardStartedServices(ServiceController<ForegroundService> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An antenna frame as the BLE link delivers it: header, payload, CRC and ETX. */
    static String frame(int msgId, int cmd, String... payload) {
        List<String> tokens = new ArrayList<>();
        int length = payload.length + 1;
        tokens.add("01");
        tokens.add("02");
        tokens.add(String.format("%02X", length & 0xFF));
        tokens.add(String.format("%02X", length >> 8));
        tokens.add(String.format("%02X", msgId & 0xFF));
        tokens.add(String.format("%02X", msgId >> 8));
        tokens.add(String.format("%02X", cmd));
        for (String p : payload) tokens.add(p);
        tokens.add("");
        tokens.add("");
        tokens.add("");
        String[] crc = new Util().calculateCRC(tokens.toArray(new String[0]));
        tokens.set(tokens.size() - 3, crc[1]);
        tokens.set(tokens.size() - 2, crc[0]);
        tokens.set(tokens.size() - 1, "03");
        return String.join(" ", tokens);
    }

    /** A node-info frame (command 0x20) for a node at lat/lon degrees. */
    static String nodeInfo(int msgId, String blueId, String nick, float lat, float lon, boolean sos, boolean home) {
        List<String> p = new ArrayList<>();
        for (int i = 3; i >= 0; i--) p.add(blueId.substring(2 * i, 2 * i + 2));
        for (int i = 0; i < 6; i++) p.add(String.format("%02X", i < nick.length() ? (int) nick.charAt(i) : 0));
        for (int i = 0; i < 4; i++) p.add("00");
        p.addAll(floatTokens(lat * 100));
        p.addAll(floatTokens(lon * 100));
        p.add("00");
        p.add("00");
        p.add("50");
        p.add("C8");
        p.add(sos ? "01" : "00");
        p.add(home ? "01" : "00");
        return frame(msgId, 0x20, p.toArray(new String[0]));
    }

    /** A GPS-info frame (command 0x50) with the coordinates as magnitudes and hemisphere flags. */
    static String gpsInfo(int msgId, float lat, boolean north, float lon, boolean east, float speed) {
        List<String> p = new ArrayList<>();
        for (String t : new String[]{"0C", "1E", "00", "00", "00", "12", "0C", "1A", "01"}) p.add(t);
        p.addAll(floatTokens(lat * 100));
        p.add(north ? "01" : "00");
        p.addAll(floatTokens(lon * 100));
        p.add(east ? "01" : "00");
        p.add("01");
        p.addAll(floatTokens(speed));
        p.addAll(floatTokens(0));
        p.add("01");
        return frame(msgId, 0x50, p.toArray(new String[0]));
    }

    /** The antenna's answer to the blue-id request (command 0x18). */
    static String blueIdReturn(int msgId, String antennaId) {
        return frame(msgId, 0x18, antennaId.substring(6, 8), antennaId.substring(4, 6),
                antennaId.substring(2, 4), antennaId.substring(0, 2));
    }

    private static List<String> floatTokens(float value) {
        int bits = Float.floatToIntBits(value);
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < 4; i++) tokens.add(String.format("%02X", (bits >> (8 * i)) & 0xFF));
        return tokens;
    }
}
