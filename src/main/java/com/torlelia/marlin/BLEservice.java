/*
 * Keeps at most one GATT connection, held in mBluetoothGatt. Calls must come in order: initialize,
 * then connect. The callback reports the connection and starts service discovery. Only after
 * discovery succeeds can getCharacteristic find the antenna's service. Before that,
 * setCharacteristicNotification and writeCharacteristic return without doing anything.
 * Notifications are turned into a hex text string before they are broadcast, and disconnect
 * releases the connection and clears it.
 */
package com.torlelia.marlin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * GATT link to the antenna. Connection changes and received notifications go out as local
 * broadcasts, which ForegroundService's mGattUpdateReceiver takes in.
 */
public class BLEservice {

    /**
     * Needed for the system service lookup, connectGatt and the local broadcast manager.
     */
    private Context mContext;
    /**
     * Null until initialize succeeds, and connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null before connect, after disconnect, or if connectGatt returned null.
     */
    private BluetoothGatt mBluetoothGatt;

    public BLEservice(Context context) {
        this.mContext = context;
    }

    /**
     * Returns false when the device has no BluetoothManager or no adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return false;
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        // autoConnect false asks for a direct connection. A true result only means the GATT object
        // exists; the actual link state arrives later in onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.disconnect();
        // close releases the client's resources. Because the field is then cleared,
        // getCharacteristic returns null and later writes do nothing.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Turns notifications of the read characteristic on or off, on the phone and, through its
     * configuration descriptor, on the antenna.
     */
    public void setCharacteristicNotification(boolean enabled) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(Constants.BLE.READ_UUID);
        if (characteristic == null) return;
        // The local switch only routes notifications to onCharacteristicChanged. If the descriptor
        // is missing, the method stops after this step, so the antenna is never told to send them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.BLE.DESC_UUID);
        if (descriptor == null) return;
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void writeCharacteristic(byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(Constants.BLE.WRITE_UUID);
        if (characteristic == null) return;
        // The value is stored on the characteristic object and then written asynchronously. The
        // result of the write call is not checked.
        characteristic.setValue(value);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Null until connected and the antenna's service is discovered.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        if (mBluetoothGatt == null) return null;
        // getService finds the antenna's service only after discovery has finished.
        BluetoothGattService service = mBluetoothGatt.getService(Constants.BLE.SERVICE_UUID);
        if (service == null) return null;
        return service.getCharacteristic(uuid);
    }

    private void broadcastUpdate(Intent intent) {
        // Local broadcasts are delivered only inside this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent("com.torlelia.bluetooth.le.ACTION_GATT_CONNECTED"));
                // Discovery starts only once connected, and its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent("com.torlelia.bluetooth.le.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners never learn the characteristics
            // are usable for that connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent("com.torlelia.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are dropped.
            if (!Constants.BLE.READ_UUID.equals(characteristic.getUuid())) return;
            // MsgProcessor reads two-digit uppercase hex tokens separated by single spaces.
            StringBuilder builder = new StringBuilder();
            for (byte b : characteristic.getValue()) {
                if (builder.length() > 0) builder.append(' ');
                // Formatter treats a negative byte as unsigned, so the bytes {0x01, (byte) 0xFE}
                // become "01 FE".
                builder.append(String.format("%02X", b));
            }
            Intent intent = new Intent("com.torlelia.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.putExtra("com.torlelia.bluetooth.le.EXTRA_DATA", builder.toString());
            broadcastUpdate(intent);
        }
    };
}
