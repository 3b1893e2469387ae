/*
 * Holds one SOS list row: a node's blueid, its nickname, its distance and bearing as display text,
 * and whether the alarm has been acknowledged. RecyclerListFragment compares blueid values to
 * decide whether a new SOSEntry replaces an existing row.
 */
package com.torlelia.marlin;

public class SOSEntry {

    /**
     * SOSEntry items stored in the list need a non-null blueid, because containsEntry calls equals
     * on it.
     */
    private String blueid;
    private String nick;
    private String distance;
    private String bearing;
    private boolean acknowledged;

    public SOSEntry(String blueid, String nick, String distance, String bearing, boolean acknowledged) {
        this.blueid = blueid;
        this.nick = nick;
        this.distance = distance;
        this.bearing = bearing;
        this.acknowledged = acknowledged;
    }

    public String getBlueid() {
        return blueid;
    }

    public void setBlueid(String blueid) {
        this.blueid = blueid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getBearing() {
        return bearing;
    }

    public void setBearing(String bearing) {
        this.bearing = bearing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
