/*
 * Links MsgProcessor and CmdProcessor through this object, which is the callback of both. A frame
 * given to process is decoded and passed by onCmdReceived to processCmd. Each command CmdProcessor
 * wants to send comes back through onSendCommand to prepare, and the framed result is stored in
 * transmitted. The other callbacks only record what they receive: saved nodes, reported positions,
 * the firmware mode, the last GPS fix and the antenna id. Frames are space-separated hex strings,
 * checked field by field and with Util.checkCRC over all but their first and last byte.
 */
package com.torlelia.marlin;

import static com.torlelia.marlin.AppTestSupport.blueIdReturn;
import static com.torlelia.marlin.AppTestSupport.gpsInfo;
import static com.torlelia.marlin.AppTestSupport.nodeInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MsgProcessor and CmdProcessor joined as ForegroundService joins them: received commands go to
 * processCmd, and commands to send come back to prepare.
 */
public class ProtocolTest implements MsgProcessor.Callback, CmdProcessor.Callback {

    /** Alive, message 5, with its CRC worked out apart from the app's code. */
    static final String ALIVE = "01 02 01 00 05 00 FF 6C 63 03";

    /**
     * Each processor is created with this object as its callback, so the two only reach each other
     * through the methods at the end of the class. JUnit builds a new instance for every test, so
     * all lists start empty.
     */
    MsgProcessor mMsgProcessor = new MsgProcessor(this);
    CmdProcessor mCmdProcessor = new CmdProcessor(this);
    /**
     * Every framed message handed back for sending, in order. Tests count the frames and read
     * fields by index.
     */
    List<String[]> transmitted = new ArrayList<>();
    List<Cmd> saved = new ArrayList<>();
    List<String> validPositions = new ArrayList<>();
    /**
     * A Boolean rather than a boolean, so null can mean that no firmware code has been reported.
     */
    Boolean antennaMode;
    CmdGpsInfo gps;
    /**
     * Starts as null and is set only by onBlueidReceived. Until an id return arrives, getBlueId
     * gives the processor no id.
     */
    String antennaId;

    @Test
    public void aliveRequestsTheAntennaIdUntilItIsReturned() {
        // With no antenna id known, one alive frame makes CmdProcessor send exactly one id
        // request.
        assertTrue(mMsgProcessor.process(ALIVE));
        assertEquals(1, transmitted.size());
        String[] request = transmitted.get(0);
        // 01 STX, length 1, message 0, command 0x17, CRC, ETX.
        assertEquals(Arrays.asList("01", "02", "01", "00", "00", "00", "17"), Arrays.asList(request).subList(0, 7));
        assertEquals("03", request[9]);
        assertTrue(new Util().checkCRC(Arrays.copyOfRange(request, 1, request.length - 1)));

        // The second alive still finds no id, so another request follows. Its byte at index 4 is
        // 01 where the first request had 00, so each sent message takes the next id.
        mMsgProcessor.process(ALIVE);
        assertEquals(2, transmitted.size());
        assertEquals("01", transmitted.get(1)[4]);

        assertTrue(mMsgProcessor.process(blueIdReturn(9, "00122B82")));
        assertEquals("00122B82", antennaId);
        // Now that getBlueId returns a value, this alive adds no request.
        mMsgProcessor.process(ALIVE);
        // Only the id return's acknowledgement follows.
        assertEquals(3, transmitted.size());
    }

    @Test
    public void idReturnAndGpsInfoAreEachAcknowledgedOnce() {
        mMsgProcessor.process(ALIVE);
        // The two-byte message ids 0x0109 and 0x0203 reappear in the acks below low byte first, as
        // 09 01 and 03 02.
        mMsgProcessor.process(blueIdReturn(0x0109, "00122B82"));
        mMsgProcessor.process(gpsInfo(0x0203, 47.5f, true, 8.25f, true, 0));
        // Three frames: the id request sent for alive, with message id 0, then one ack each, with
        // their own ids 1 and 2.
        assertEquals(3, transmitted.size());
        // Length 4, the ack's own message id, 06, the acknowledged command and its message id.
        assertEquals(Arrays.asList("01", "02", "04", "00", "01", "00", "06", "18", "09", "01"),
                Arrays.asList(transmitted.get(1)).subList(0, 10));
        assertEquals(Arrays.asList("01", "02", "04", "00", "02", "00", "06", "50", "03", "02"),
                Arrays.asList(transmitted.get(2)).subList(0, 10));
        for (String[] ack : transmitted.subList(1, 3)) {
            assertEquals(13, ack.length);
            assertEquals("03", ack[12]);
            assertTrue(new Util().checkCRC(Arrays.copyOfRange(ack, 1, ack.length - 1)));
        }
    }

    @Test
    public void aBufferedRequestIsResentThreeTimesAtMostUnlessAcknowledged() {
        mMsgProcessor.process(ALIVE);
        // Five buffer passes after a single request add only three resends, so the request goes
        // out four times at most.
        for (int i = 0; i < 5; i++) mCmdProcessor.processCmdBuffer();
        assertEquals(1 + 3, transmitted.size());

        // In a second fixture, the request (command 0x17, message 0) is acknowledged before the
        // buffer pass, so nothing is resent.
        ProtocolTest other = new ProtocolTest();
        other.mMsgProcessor.process(ALIVE);
        other.mCmdProcessor.processCmd(new CmdAckNack(7, 0x17, 0));
        other.mCmdProcessor.processCmdBuffer();
        assertEquals(1, other.transmitted.size());
    }

    @Test
    public void preparedAcknowledgementsAreFramedWithTheirFields() {
        // The arguments fill, in order, the ack's own message id, the acknowledged command and
        // that command's message id. Each two-byte value is written low byte first, so 0x0102
        // becomes 02 01.
        mMsgProcessor.prepare(new CmdAckNack(0x0102, 0x50, 0x0304));
        assertArrayEquals(new String[]{"01", "02", "04", "00", "02", "01", "06", "50", "04", "03"},
                Arrays.copyOfRange(transmitted.get(0), 0, 10));
        // The blue id is written byte-reversed: 0012F642 appears as 42 F6 12 00.
        mCmdProcessor.acknowledgeSOSHome("0012F642");
        String[] ack = transmitted.get(1);
        assertEquals(Arrays.asList("05", "00", "00", "00", "80", "42", "F6", "12", "00"), Arrays.asList(ack).subList(2, 11));
        for (String[] frame : transmitted) {
            assertTrue(new Util().checkCRC(Arrays.copyOfRange(frame, 1, frame.length - 1)));
        }

        // The message id has two bytes, so after 0xFFFF the next one is 0 again.
        for (int i = 0; i < 0x10000; i++) mCmdProcessor.acknowledgeSOSHome("0012F642");
        // 65536 further acks move the counter one full cycle, so the last frame carries the same
        // 00 00 id as the first SOS/HOME ack.
        assertEquals(Arrays.asList("05", "00", "00", "00", "80", "42"),
                Arrays.asList(transmitted.get(transmitted.size() - 1)).subList(2, 8));
    }

    @Test
    public void gpsInfoGivesSignedCoordinatesFromTheHemisphereFlags() {
        // Both hemisphere flags are false, so the latitude and longitude come out negative, while
        // the speed keeps its given value.
        assertTrue(mMsgProcessor.process(gpsInfo(3, 47.5f, false, 8.25f, false, 12.5f)));
        assertEquals(-47.5f, gps.getLat(), 1e-4);
        assertEquals(-8.25f, gps.getLon(), 1e-4);
        assertEquals(12.5f, gps.getSpeed(), 1e-4);

        mMsgProcessor.process(gpsInfo(4, 47.5f, true, 8.25f, true, 0));
        assertEquals(47.5f, gps.getLat(), 1e-4);
        assertEquals(8.25f, gps.getLon(), 1e-4);
    }

    @Test
    public void nodeInfoIsSavedAndValidPositionsReported() {
        assertTrue(mMsgProcessor.process(nodeInfo(2, "0012F642", "KAREN", 47.5f, 8.25f, true, false)));
        CmdNodeInfo node = (CmdNodeInfo) saved.get(0);
        assertEquals("0012F642", node.getBlueId());
        // The stored nick keeps a trailing \0 after the five letters.
        assertEquals("KAREN\0", node.getNick());
        assertEquals(47.5f, node.getLat(), 1e-4);
        assertEquals(8.25f, node.getLon(), 1e-4);
        assertEquals(0x50, node.getBat());
        assertEquals(0xC8, node.getRssi());
        assertTrue(node.isSos());
        assertFalse(node.isHome());
        assertEquals(Arrays.asList("0012F642"), validPositions);

        // Saved all the same, but a position out of range is not reported.
        mMsgProcessor.process(nodeInfo(3, "001925A2", "JOHN", 95f, 8f, false, true));
        assertEquals(2, saved.size());
        assertEquals(1, validPositions.size());
    }

    @Test
    public void shortMessagesStartingWith01AreFirmwareCodes() {
        // A five-byte message starting with 01 is a firmware code: F0 bytes set antenna mode true
        // and 0F bytes set it false.
        assertTrue(mMsgProcessor.process("01 F0 F0 F0 F0"));
        assertEquals(Boolean.TRUE, antennaMode);
        assertTrue(mMsgProcessor.process("01 0F 0F 0F 0F"));
        assertEquals(Boolean.FALSE, antennaMode);

        antennaMode = null;
        // 22 bytes are accepted but leave the mode unset. A different first byte, or a message
        // that is too short, is rejected.
        assertTrue(mMsgProcessor.process("01 22 22 22 22"));
        assertNull(antennaMode);
        assertFalse(mMsgProcessor.process("02 F0 F0 F0 F0"));
        assertFalse(mMsgProcessor.process("01 F0"));
    }

    @Test
    public void brokenFramesAreRejected() {
        // Each of these differs from ALIVE in one byte: the CRC, the length, the last byte, then
        // the second byte. None of them, nor the helper-built frame with 0x33, causes anything to
        // be sent.
        assertFalse(mMsgProcessor.process("01 02 01 00 05 00 FF 6C 64 03"));
        assertFalse(mMsgProcessor.process("01 02 02 00 05 00 FF 6C 63 03"));
        assertFalse(mMsgProcessor.process("01 02 01 00 05 00 FF 6C 63 04"));
        assertFalse(mMsgProcessor.process("01 03 01 00 05 00 FF 6C 63 03"));
        assertFalse(mMsgProcessor.process(AppTestSupport.frame(1, 0x33)));
        assertTrue(transmitted.isEmpty());
    }

    @Override
    public void onCmdReceived(Cmd cmd) {
        mCmdProcessor.processCmd(cmd);
    }

    @Override
    public void onTransmitMsgBLE(String[] reply) {
        transmitted.add(reply);
    }

    @Override
    public void onBLECMDReceived(boolean onAntenna) {
        antennaMode = onAntenna;
    }

    @Override
    public void onAntennaDataReceived(CmdGpsInfo cmd) {
        gps = cmd;
    }

    @Override
    public void onAntennaAlive() {
    }

    @Override
    public String getBlueId() {
        return antennaId;
    }

    @Override
    public void onEmergencyReceived(String blueid) {
    }

    @Override
    public void onSendCommand(Cmd cmd) {
        // Closes the loop: commands from CmdProcessor are framed by MsgProcessor and end up in
        // transmitted.
        mMsgProcessor.prepare(cmd);
    }

    @Override
    public void onBlueidReceived(String blueid) {
        antennaId = blueid;
    }

    @Override
    public void onUpdateDb() {
    }

    @Override
    public void onValidPositionReceived(String blueId) {
        validPositions.add(blueId);
    }

    @Override
    public void saveNodeInfo(Cmd cmd) {
        saved.add(cmd);
    }
}
