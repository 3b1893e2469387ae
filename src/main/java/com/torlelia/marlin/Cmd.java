package com.torlelia.marlin;

/**
 * Base of every protocol command. length counts the command byte plus its payload, msgId is the
 * message number and cmd the command code; each subclass sets all three.
 */
public abstract class Cmd {

    int length;
    int msgId;
    int cmd;

    public abstract void setMsgId(int msgId);

    public abstract int getMsgId();

    public abstract void setCmd(int cmd);

    public abstract int getCmd();

    abstract void setLength(int length);

    abstract int getLength();

    /**
     * The header and payload as two-digit hex tokens, or null for a command that is only received.
     */
    public abstract String[] convertToMsg();
}
