package com.torlelia.marlin;

/**
 * Acknowledges a received command. The command code is ASCII ACK (0x06); the payload is the
 * acknowledged command and its message id, so the length is 4.
 */
public class CmdAckNack extends Cmd {

    int cmdToAck;
    int msgIdToAck;
    Util mUtility;

    public CmdAckNack(int msgId, int cmdToAck, int msgIdToAck) {
        this.msgId = msgId;
        this.cmdToAck = cmdToAck;
        this.msgIdToAck = msgIdToAck;
        this.cmd = 0x06;
        this.length = 4;
        this.mUtility = new Util();
    }

    public int getMsgIdtoAck() {
        return msgIdToAck;
    }

    @Override
    public String[] convertToMsg() {
        // Eight bytes as hex pairs: length, message id, command, the acknowledged command, then
        // the acknowledged message id; each 2-byte value goes low byte first.
        String[] a = mUtility.splitString(String.format("%04X%04X%02X%02X%04X", length, msgId, cmd, cmdToAck, msgIdToAck), 2);
        return new String[]{a[1], a[0], a[3], a[2], a[4], a[5], a[7], a[6]};
    }
}
