/*
 * Carries one node's report as command code 32: blue id, nickname, group id, float latitude and
 * longitude, integer battery and rssi, and sos and home flags. Unlike the other commands shown, it
 * takes its length from the caller. CmdProcessor passes it to saveNodeInfo, then reports the blue
 * id as a valid position only when Util.checkCoordinates accepts lat and lon.
 */
package com.torlelia.marlin;

public class CmdNodeInfo extends Cmd {

    String blueId;
    String nick;
    String groupId;
    /**
     * A float keeps about seven significant decimal digits, so a coordinate such as 123.45678 is
     * held only to roughly four or five decimal places.
     */
    float lat;
    float lon;
    int bat;
    int rssi;
    boolean sos;
    boolean home;

    /**
     * Stores every argument as given, with no range or null checks; only the command code is
     * fixed.
     */
    public CmdNodeInfo(int length, int msgId, String blueId,  String nick, String groupId, float lat, float lon, int bat, int rssi, boolean sos, boolean home) {
        this.length = length;
        this.msgId = msgId;
        this.blueId = blueId;
        this.nick = nick;
        this.groupId = groupId;
        this.lat = lat;
        this.lon = lon;
        this.bat = bat;
        this.rssi = rssi;
        this.sos = sos;
        this.home = home;
        this.cmd = 32;
    }

    public void setBlueId(String blueId) {
        this.blueId = blueId;
    }

    public String getBlueId() {
        return blueId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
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

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public void setSos(boolean sos) {
        this.sos = sos;
    }

    public boolean isSos() {
        return sos;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public boolean isHome() {
        return home;
    }

    @Override
    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    @Override
    public int getMsgId() {
        return msgId;
    }

    @Override
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    void setLength(int length) {
        this.length = length;
    }

    @Override
    int getLength() {
        return length;
    }

    @Override
    public String[] convertToMsg() {
        return null;
    }
}
