/*
 * A plain holder for a Bluetooth MAC address and device name, with no checks, so either value may
 * be null.
 */
package com.torlelia.marlin;

public class MsgEntityBluetooth {

    private String bluetoothMAC;
    private String bluetoothName;

    public String getBluetoothMAC() {
        return bluetoothMAC;
    }

    public void setBluetoothMAC(String bluetoothMAC) {
        this.bluetoothMAC = bluetoothMAC;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
}
