/*
 * Holds the name and MAC of a device found in a live BLE scan. ScanFragment compares entries by
 * MAC to drop repeated advertisements, and ScanActivity reads both fields to open MainActivity.
 */
package com.torlelia.marlin;

public class ScanEntry {

    private String bluetoothName;
    private String bluetoothMAC;
    /**
     * Not set by the constructor, so it starts false until setActive is called.
     */
    private boolean active;

    public ScanEntry(String bluetoothName, String bluetoothMAC) {
        this.bluetoothName = bluetoothName;
        this.bluetoothMAC = bluetoothMAC;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getBluetoothMAC() {
        return bluetoothMAC;
    }

    public void setBluetoothMAC(String bluetoothMAC) {
        this.bluetoothMAC = bluetoothMAC;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
