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

    /**
     * Never serialised: returns null, so this command is only received, never sent.
     */
    @Override
    public String[] convertToMsg() {
        return null;
    }
}
