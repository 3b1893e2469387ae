/*
 * Builds the nine-entry message that CmdProcessor.acknowledgeSOSHome sends and buffers for a blue
 * id, with command code 1 << 7 (0x80) and a fixed length of 5. convertToMsg emits two-digit hex
 * strings: length and message id low byte first, then the code, then the blue id's four pieces in
 * reverse order.
 */
package com.torlelia.marlin;

public class CmdSOSHomeAcknowledgement extends Cmd {

    String blueId;
    Util mUtility;

    public CmdSOSHomeAcknowledgement(int msgId, String blueId) {
        this.msgId = msgId;
        this.blueId = blueId;
        this.cmd = (1 << 7);
        this.length = 5;
        this.mUtility = new Util();
    }

    public String getBlueId() {
        return blueId;
    }

    public void setBlueId(String blueId) {
        this.blueId = blueId;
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
        String[] commandArray = new String[2 * 4 + 1];
        // For msgId 0x1234 the text 0005123480 yields 05 00 34 12 80; blueId must split into at
        // least four pieces, and a msgId above 0xFFFF would widen the text and shift every piece.
        String[] a = mUtility.splitString(String.format("%04X%04X%02X", length, msgId, cmd), 2);
        String[] b = mUtility.splitString(blueId, 2);
        commandArray[0] = a[1];
        commandArray[1] = a[0];
        commandArray[2] = a[3];
        commandArray[3] = a[2];
        commandArray[4] = a[4];
        commandArray[5] = b[3];
        commandArray[6] = b[2];
        commandArray[7] = b[1];
        commandArray[8] = b[0];
        return commandArray;
    }

    public void debug(Object o) {
        System.out.println(o.toString());
    }
}
