/*
 * Starts MainActivity with a device name and MAC, keeps the ForegroundService controller it
 * starts, and plays the antenna through Robolectric's Bluetooth GATT shadow. connect offers a
 * service built from the Constants.BLE UUIDs and reports the connection. notifyData feeds hex
 * frames to the GATT callback, and written reads back the last bytes the app wrote. advance moves
 * main-looper time on so delayed sends run. Only tests that connect call bluetoothLePhone, so the
 * last test runs on a phone without a magnetometer.
 */
package com.torlelia.marlin;

import static com.torlelia.marlin.AppTestSupport.await;
import static com.torlelia.marlin.AppTestSupport.forwardStartedServices;
import static com.torlelia.marlin.AppTestSupport.nodeInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * ForegroundService started by MainActivity, with Robolectric's Bluetooth shadows standing in for
 * the antenna.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    static final String MAC = "00:18:DA:12:34:56";

    Application app;
    SensorManager sensors;
    ActivityController<MainActivity> main;
    ServiceController<ForegroundService> service;
    BluetoothGatt gatt;
    /**
     * Kept so that notifyData can set its value and hand it to the GATT callback.
     */
    BluetoothGattCharacteristic read;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        sensors = app.getSystemService(SensorManager.class);
    }

    /** MainActivity as ScanActivity opens it, and the service it starts. */
    void start() {
        main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.mainIntent("MARLIN", MAC)).setup();
        service = AppTestSupport.startRecordedService();
    }

    /** The antenna accepts the connection and offers its service. */
    void connect() {
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        // The first GATT the remote device shadow holds, the one the service opened for MAC.
        gatt = shadowOf(manager.getAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(Constants.BLE.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        read = new BluetoothGattCharacteristic(Constants.BLE.READ_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        read.addDescriptor(new BluetoothGattDescriptor(Constants.BLE.DESC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(read);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(Constants.BLE.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(gattService);
        // Notification is allowed on the read characteristic before the connection is reported.
        // The main looper is then idled so callbacks posted there run.
        shadowOf(gatt).allowCharacteristicNotification(read);
        shadowOf(gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The antenna notifies a message on its read characteristic. */
    void notifyData(String message) {
        // Spaces are removed first, because the conversion takes a plain hex string.
        byte[] bytes = new Util().hexStringToByteArray(message.replace(" ", ""));
        read.setValue(bytes);
        // The bytes are both set on the characteristic and passed to the callback, so they read
        // the same either way.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, bytes);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void advance(long millis) {
        // Runs every main-looper task that falls due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String written() {
        StringBuilder builder = new StringBuilder();
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Gives two uppercase hex digits per byte with no separators, or an empty string when
        // nothing has been written.
        for (int i = 0; bytes != null && i < bytes.length; i++) builder.append(String.format("%02X", bytes[i]));
        return builder.toString();
    }

    @Test
    public void connectedLinkQueriesFirmwareThenRequestsTheAntennaId() {
        AppTestSupport.bluetoothLePhone();
        start();
        connect();
        advance(3500);
        // 3.5 s after connecting, notifications are enabled and the last write is the firmware
        // query. ProtocolTest shows that the same code, when received, leaves the mode unset.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, read.getDescriptor(Constants.BLE.DESC_UUID).getValue());
        assertEquals("0122222222", written());

        notifyData("01 F0 F0 F0 F0");
        // The F0 reply is kept in preferences as antenna mode.
        assertTrue(app.getSharedPreferences("preferences", 0).getBoolean("com.torlelia.marlin.values.antenna.mode", false));
        notifyData(ProtocolTest.ALIVE);
        advance(10000);
        // The id request that ProtocolTest checks field by field, here compared whole with its
        // CRC.
        assertEquals("010201000000177C2C03", written());

        // The id return and the GPS info are each acknowledged to the antenna.
        notifyData(AppTestSupport.blueIdReturn(9, "00122B82"));
        advance(10000);
        // The prefix has the ack layout from ProtocolTest, acknowledging message 9.
        assertTrue(written().startsWith("01020400010006180900"));
        notifyData(AppTestSupport.gpsInfo(10, 47.5f, true, 8.25f, true, 0));
        advance(10000);
        assertTrue(written().startsWith("01020400020006500A00"));
    }

    @Test
    public void sosNodeRaisesTheAlarmOpensItsDetailPageAndIsConfirmed() throws Exception {
        AppTestSupport.bluetoothLePhone();
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        start();
        connect();
        notifyData("01 0F 0F 0F 0F");
        String sos = nodeInfo(1, "0012F642", "KAREN", 47.5f, 8.25f, true, false);
        notifyData(sos);
        final Intent[] emergency = new Intent[1];
        // A one-element array, because a lambda may only use effectively final locals and this one
        // must assign the intent.
        await(() -> (emergency[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("0012F642", emergency[0].getStringExtra("com.torlelia.marlin.values.emergency.blueid"));
        await(() -> alarm() != null && alarm().isPlaying());
        // A second emergency's alarm takes the place of the first, which stops for good.
        final MediaPlayer first = alarm();
        notifyData(nodeInfo(2, "001925A2", "JOHN", 47.5f, 8.26f, true, false));
        // A second SOS puts a new player in place of the first, and the first is left in the END
        // state.
        await(() -> alarm() != first && alarm().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        main.pause().stop().destroy();

        // The old activity is destroyed and the detail activity is built from the emergency intent
        // the service started.
        ActivityController<MainActivity> detail = Robolectric.buildActivity(MainActivity.class, emergency[0]).setup();
        forwardStartedServices(service);
        final TextView name = detail.get().findViewById(R.id.client_info_name_value);
        await(() -> name.getText().toString().startsWith("KAREN"));
        // While the detail page shows, the service is registered as a sensor listener.
        assertTrue(shadowOf(sensors).hasListener(service.get()));

        // Screen off stops the compass sensors until the screen comes back on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(sensors).hasListener(service.get()));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sensors).hasListener(service.get()));

        // Confirm silences the alarm, marks the node and, with its next report, tells the antenna.
        detail.get().findViewById(R.id.button_confirm_emergency).performClick();
        forwardStartedServices(service);
        // After confirming, the service holds no player.
        assertNull(alarm());
        final View ack = detail.get().findViewById(R.id.client_info_ack_value);
        await(() -> ack.getVisibility() == View.VISIBLE);
        notifyData(sos);
        // The check advances one second per try, so a delayed ack frame can be written before the
        // prefix is compared.
        await(() -> {
            advance(1000);
            return written().startsWith("0102050000008042F61200");
        });

        detail.get().onBackPressed();
        forwardStartedServices(service);
        await(() -> detail.get().findViewById(R.id.List_SOS_blueid_value) != null);
        TextView blueId = detail.get().findViewById(R.id.List_SOS_blueid_value);
        assertEquals("0012F642", blueId.getText().toString());
        // Back on the list, the SOS row shows its ack marker.
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.List_SOS_ack_value).getVisibility());
    }

    MediaPlayer alarm() throws Exception {
        // Reads the service's private player field by reflection. The value is null when no alarm
        // is held.
        Field player = ForegroundService.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(service.get());
    }

    @Test
    public void disconnectActionClosesTheGatt() {
        AppTestSupport.bluetoothLePhone();
        start();
        connect();
        shadowOf(main.get()).clickMenuItem(R.id.action_disconnect);
        forwardStartedServices(service);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void serviceWithoutMagnetometerOpensCompassUnavailableDialog() {
        start();
        // Without a magnetometer, the service opens the activity with the compass-unavailable flag
        // set. The activity built from that intent shows a dialog and still shows its main
        // container.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("com.torlelia.marlin.values.compass.na", false));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Compass unavailable on this device!", message.getText().toString().trim());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_fragment_container).getVisibility());
    }
}
