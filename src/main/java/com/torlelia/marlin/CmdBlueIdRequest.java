package com.torlelia.marlin;

/**
 * Command 23 asking the antenna for its identifier, which comes back as command 24. It has no
 * payload, so the length is 1.
 */
public class CmdBlueIdRequest extends Cmd {

    Util mUtility;

    public CmdBlueIdRequest(int msgId) {
        this.msgId = msgId;
        this.cmd = 0x17;
        this.length = 1;
        this.mUtility = new Util();
    }

    @Override
    public String[] convertToMsg() {
        // Five bytes as hex pairs: length and message id low byte first, then the command.
        String[] a = mUtility.splitString(String.format("%04X%04X%02X", length, msgId, cmd), 2);
        return new String[]{a[1], a[0], a[3], a[2], a[4]};
    }
}
