package com.torlelia.marlin;

/**
 * Base of every protocol command. length counts the command byte plus its payload, msgId is the
 * message number and cmd the command code; each subclass sets all three.
 */
public abstract class Cmd {

    int length;
    int msgId;
    int cmd;

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    void setLength(int length) {
        this.length = length;
    }

    int getLength() {
        return length;
    }

    /**
     * The header and payload as two-digit hex tokens, or null for a command that is only received.
     */
    public abstract String[] convertToMsg();
}
