/*
 * Room stores each field of this class as a column of the same name, and blueId is the primary
 * key, so no two rows share a node id. The getters and setters hold no logic, so values are stored
 * exactly as given. sos, home and acknowledged are independent flags, and nothing here stops
 * several of them being true at once.
 */
package com.torlelia.marlin;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * One node's last known state, a row of table MsgEntity with one row per blueId. bluetoothMAC and
 * bluetoothName name the antenna that received it. StorageHelper reads and writes the fields
 * directly.
 */
@Entity
public class MsgEntity {

    /**
     * Room does not accept a nullable primary key, which is why blueId is marked NonNull.
     */
    @PrimaryKey
    @NonNull
    String blueId;
    String nick;
    String groupId;
    /**
     * Stored as floats, so coordinates keep float precision, not double.
     */
    float lat;
    float lon;
    int bat;
    int rssi;
    /**
     * sos and home are separate columns rather than one state value.
     */
    boolean sos;
    boolean home;
    boolean acknowledged;
    long timestamp;
    String bluetoothMAC;
    String bluetoothName;

    @NonNull
    public String getBlueId() {
        return blueId;
    }

    /**
     * NonNull is only an annotation checked by tools; this setter itself accepts null at run time.
     */
    public void setBlueId(@NonNull String blueId) {
        this.blueId = blueId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public int getBat() {
        return bat;
    }

    public void setBat(int bat) {
        this.bat = bat;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isSos() {
        return sos;
    }

    public void setSos(boolean sos) {
        this.sos = sos;
    }

    public boolean isHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stored as a long exactly as given; this class does not fix its unit.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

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
