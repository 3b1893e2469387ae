/*
 * Holds sent commands until they are acknowledged, newest first, so getLast returns the oldest for
 * resending and raises its resend count. An entry already returned three times is dropped on the
 * next call, which then returns the following entry instead.
 */
package com.torlelia.marlin;

import java.util.LinkedList;

public class CmdBuffer {

    private LinkedList<CmdBufferElement> mCmdBuffer;

    public CmdBuffer(){
        mCmdBuffer = new LinkedList<>();
    }

    public boolean removeAcknowledgedCmd(Cmd cmd) {
        if (cmd == null) return false;
        if (mCmdBuffer.size() < 1) return false;

        // cmd must be a CmdAckNack, or this cast throws ClassCastException; only the newest entry
        // with that id is removed.
        int id = ((CmdAckNack) cmd).getMsgIdtoAck();

        for (CmdBufferElement c : mCmdBuffer) {
            if (id == c.getCmd().getMsgId()) {
                mCmdBuffer.remove(c);
                return true;
            }
        }
        return false;
    }

    public boolean addFirst(Cmd cmd) {
        if (cmd == null) return false;

        CmdBufferElement mCmdBE = new CmdBufferElement(0, cmd);

        // At 13 entries the oldest is dropped before adding, so the buffer never holds more than
        // 13.
        if (mCmdBuffer.size() > 12) mCmdBuffer.removeLast();

        mCmdBuffer.addFirst(mCmdBE);
        return true;
    }

    public Cmd getLast() {
        Cmd retCmd = null;

        if (mCmdBuffer.size() < 1) return null;

        CmdBufferElement mCmdBE = mCmdBuffer.getLast();
        if (mCmdBE.getResend() > 2) {
            mCmdBuffer.removeLast();
            if (mCmdBuffer.size() > 0) {
                mCmdBE = mCmdBuffer.getLast();
            } else {
                return null;
            }
        }

        mCmdBE.incrementResend();
        retCmd = mCmdBE.getCmd();
        return retCmd;
    }

    public int getBufferSize(){
        return mCmdBuffer.size();
    }
}
