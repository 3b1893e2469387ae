/*
 * Pairs a buffered command with how many times CmdBuffer.getLast has returned it; CmdBuffer
 * creates each with 0 and drops it once the count exceeds 2.
 */
package com.torlelia.marlin;

public class CmdBufferElement {

    int resend;
    Cmd cmd;

    public CmdBufferElement(int resend, Cmd cmd) {
        this.resend = resend;
        this.cmd = cmd;
    }

    public int getResend() {
        return resend;
    }

    public void setResend(int resend) {
        this.resend = resend;
    }

    public void incrementResend() {
        this.resend++;
    }

    public Cmd getCmd() {
        return cmd;
    }

    public void setCmd(Cmd cmd) {
        this.cmd = cmd;
    }
}
