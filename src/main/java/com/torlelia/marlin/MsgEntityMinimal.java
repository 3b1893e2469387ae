/*
 * A plain holder for part of a message record: id, nickname, position and the SOS, home and
 * acknowledged flags. The names match the same columns of the MsgEntity table. lat and lon are
 * float here, while the table stores them as REAL.
 */
package com.torlelia.marlin;

import android.support.annotation.NonNull;

public class MsgEntityMinimal {

    @NonNull
    private String blueId;
    private String nick;
    private float lat;
    private float lon;
    private boolean sos;
    private boolean home;

    /**
     * Not set by MsgProcessor's decoding, which reads only the SOS and home flags from a frame.
     */
    private boolean acknowledged;

    @NonNull
    public String getBlueId() {
        return blueId;
    }

    public void setBlueId(@NonNull String blueId) {
        this.blueId = blueId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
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
}
