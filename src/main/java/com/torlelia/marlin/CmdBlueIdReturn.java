/*
 * Carries the antenna's reply to a blue id request as command code 24 with a fixed length of 5;
 * CmdProcessor acknowledges it and passes getAntennaId to onBlueidReceived.
 */
package com.torlelia.marlin;

public class CmdBlueIdReturn extends Cmd {

    private String antennaId;

    /**
     * Only the message id and antenna id come from the caller, and the antenna id is stored
     * without any check.
     */
    public CmdBlueIdReturn(int msgId, String antennaId) {
        super();
        this.length = 5;
        this.msgId = msgId;
        this.antennaId = antennaId;
        this.cmd = 24;
    }

    public String getAntennaId() {
        return antennaId;
    }

    public void setAntennaId(String antennaId) {
        this.antennaId = antennaId;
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
