/*
 * Holds the name and MAC of a saved device listed under the headline. ScanActivity builds one for
 * each stored Bluetooth entry, and clicking it opens MainActivity without the MAC-prefix check
 * that live entries get.
 */
package com.torlelia.marlin;

public class ScanInactiveEntry {


    private String bluetoothName;
    private String bluetoothMAC;
    /**
     * Not set by the constructor, so it starts false until setActive is called.
     */
    private boolean active;

    public ScanInactiveEntry(String bluetoothName, String bluetoothMAC) {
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
