package com.torlelia.marlin;

/**
 * Command 0x50 with the antenna's own GPS fix: date and time, position, speed and course. Received
 * only, since it serialises to null.
 */
public class CmdGpsInfo extends Cmd {

    int hour;
    int minute;
    int second;
    int millisecond;
    int day;
    int month;
    int year;
    boolean dateValid;
    /**
     * Magnitudes in degrees; north and east give the hemisphere.
     */
    float latitude;
    boolean north;
    float longitude;
    boolean east;
    boolean positionValid;
    float speed;
    float course;
    boolean valid;

    public CmdGpsInfo(int length, int msgId, int hour, int minute, int second, int millisecond,
                      int day, int month, int year, boolean dateValid,
                      float latitude, boolean north, float longitude, boolean east,
                      boolean positionValid, float speed, float course, boolean valid) {
        this.length = length;
        this.msgId = msgId;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
        this.day = day;
        this.month = month;
        this.year = year;
        this.dateValid = dateValid;
        this.latitude = latitude;
        this.north = north;
        this.longitude = longitude;
        this.east = east;
        this.positionValid = positionValid;
        this.speed = speed;
        this.course = course;
        this.valid = valid;
        this.cmd = 0x50;
    }

    /**
     * Signed degrees, negative south of the equator.
     */
    public float getLat() {
        return north ? latitude : -latitude;
    }

    /**
     * Signed degrees, negative west of Greenwich.
     */
    public float getLon() {
        return east ? longitude : -longitude;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Never serialised: returns null, so this command is only decoded, never sent.
     */
    @Override
    public String[] convertToMsg() {
        return null;
    }
}
