package com.torlelia.marlin;

/**
 * Command 0xFF, the antenna's alive message. It has no payload and is only received.
 */
public class CmdAlive extends Cmd {

    public CmdAlive(int msgId) {
        this.length = 1;
        this.msgId = msgId;
        this.cmd = 0xFF;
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

    /**
     * Never serialised: returns null, so this command is only received, never sent.
     */
    @Override
    public String[] convertToMsg() {
        return null;
    }
}
