/*
 * Callers hand each received command to processCmd and call processCmdBuffer to resend; every
 * outgoing command leaves through Callback.onSendCommand. The SOS/home acknowledgement and the
 * blue id request are also kept in CmdBuffer until a CmdAckNack carrying their message id removes
 * them, while acknowledgements of received commands are sent just once.
 */
package com.torlelia.marlin;

/**
 * Dispatches received commands by their exact class and builds outgoing ones. Every outgoing
 * command takes the next value of mMsgCounter as its message id, so the counter goes up once per
 * command created, and wraps to 0 after 0xFFFF since the id has two bytes.
 */
public class CmdProcessor {

    private int mMsgCounter;
    private Callback mCallback;
    private Util mUtility;
    private CmdBuffer mCmdBuffer;
    private boolean blueidRequest;

    public CmdProcessor(Callback callback) {
        this.mMsgCounter = 0;
        this.mCallback = callback;
        this.mUtility = new Util();
        this.mCmdBuffer = new CmdBuffer();
        this.blueidRequest = false;
    }

    public boolean processCmd(Cmd cmd) {
        // Matching is by exact class, so a subclass of a listed type is ignored like any unlisted
        // type, and the result is true in every case.
        if (cmd.getClass() == CmdAckNack.class) {
            mCmdBuffer.removeAcknowledgedCmd(cmd);

        } else if (cmd.getClass() == CmdAlive.class) {
            // Every alive message that arrives while getBlueId returns null sends and buffers a
            // new request, each with its own message id.
            String blueid = mCallback.getBlueId();
            if (blueid == null) {
                requestBlueId();
            }
            mCallback.onAntennaAlive();

        } else if (cmd.getClass() == CmdNodeInfo.class) {
            // Saved before the coordinate check, so a report with rejected coordinates is still
            // stored but raises no valid-position callback.
            mCallback.saveNodeInfo(cmd);
            CmdNodeInfo cmdNodeInfo = (CmdNodeInfo) cmd;

            if (mUtility.checkCoordinates(cmdNodeInfo.getLat(), cmdNodeInfo.getLon())) {
                mCallback.onValidPositionReceived(cmdNodeInfo.getBlueId());
            }
        } else if (cmd.getClass() == CmdGpsInfo.class) {

            // Of the handled types, only GPS data and blue id replies are acknowledged, and before
            // their callback runs; alive and node info messages get no acknowledgement.
            acknowledgeCmd(cmd);

            mCallback.onAntennaDataReceived((CmdGpsInfo) cmd);

        } else if (cmd.getClass() == CmdBlueIdReturn.class) {
            acknowledgeCmd(cmd);
            CmdBlueIdReturn cmdIdReturn = (CmdBlueIdReturn) cmd;

            mCallback.onBlueidReceived(cmdIdReturn.getAntennaId());

        }
        return true;
    }


    // Sends the oldest buffered command, if any.
    public void processCmdBuffer() {
        Cmd mEntry = mCmdBuffer.getLast();
        if (mEntry != null) {
            sendCmd(mEntry);
        }
    }

    /**
     * Only logs and forwards the blue id; nothing is sent or buffered.
     */
    public void newEntry(MsgEntity entry) {
        debug("Emergency Received");
        mCallback.onEmergencyReceived(entry.getBlueId());
    }

    //------------------  command ------------------


    private boolean sendCmd(Cmd cmd) {
        if (cmd != null) {
            mCallback.onSendCommand(cmd);
            return true;
        }
        return false;
    }

    public boolean acknowledgeSOSHome(String blueid) {
        if (blueid == null) return false;

        CmdSOSHomeAcknowledgement mAck = new CmdSOSHomeAcknowledgement(mMsgCounter, blueid);
        mMsgCounter = (mMsgCounter + 1) & 0xFFFF;
        sendCmd(mAck);
        // After this first send, processCmdBuffer returns it, while it is the oldest entry, up to
        // three more times before CmdBuffer drops it.
        mCmdBuffer.addFirst(mAck);
        return true;
    }

    private boolean acknowledgeCmd(Cmd cmd) {
        if (cmd == null) return false;
        // The acknowledgement is sent once and not buffered, since nothing acknowledges it.
        CmdAckNack mAck = new CmdAckNack(mMsgCounter, cmd.getCmd(), cmd.getMsgId());
        mMsgCounter = (mMsgCounter + 1) & 0xFFFF;
        sendCmd(mAck);
        return true;
    }

    private boolean requestBlueId() {
        CmdBlueIdRequest mRequest = new CmdBlueIdRequest(mMsgCounter);
        sendCmd(mRequest);
        mCmdBuffer.addFirst(mRequest);
        mMsgCounter = (mMsgCounter + 1) & 0xFFFF;
        return true;
    }

    private void debug(Object o) {
        System.out.println(o.toString());
    }

    public interface Callback {
        void onAntennaDataReceived(CmdGpsInfo cmd);

        void onAntennaAlive();

        String getBlueId();

        void onEmergencyReceived(String blueid);

        void onSendCommand(Cmd cmd);

        void onBlueidReceived(String blueid);

        void onUpdateDb();

        void onValidPositionReceived(String blueId);

        void saveNodeInfo(Cmd cmd);

    }
}
