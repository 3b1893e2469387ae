/*
 * Turns BLE messages, given as space-separated hex byte tokens, into command objects, and frames
 * outgoing commands. process treats messages under 10 tokens as firmware-mode notices. Longer ones
 * must pass checks on the BLE start byte, STX, declared length, ETX and CRC, in that order, before
 * the command byte is decoded into a CmdAlive, CmdNodeInfo, CmdGpsInfo or CmdBlueIdReturn and
 * handed to Callback.onCmdReceived. prepare wraps selected commands with start bytes, CRC and ETX
 * and passes them to onTransmitMsgBLE. Util supplies the CRC and ASCII helpers for both
 * directions.
 */
package com.torlelia.marlin;

public class MsgProcessor {

    static final String TAG = "MSGProcessor";
    private Callback callback;

    /**
     * Shared helper used for checkCRC, calculateCRC and hexToAscii.
     */
    Util mUtility = new Util();

    public MsgProcessor (Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onCmdReceived(Cmd cmd);
        void onTransmitMsgBLE(String[] reply);
        void onBLECMDReceived(boolean onAntenna);
    }

    /**
     * Compared with tokens 1 to 4 of a short message joined as one string. The match is
     * case-sensitive, so "0f0f0f0f" matches nothing.
     */
    final static String BLE_FIRMWARE_MARLIN_CMD = "0F0F0F0F";
    final static String BLE_FIRMWARE_ANTENNA_CMD = "F0F0F0F0";
    final static String BLE_FIRMWARE_REQ_CMD = "22222222";

    final static int STX = 0x02;
    final static int ETX = 0x03;
    final static int ALIVE_CMD = 0xFF;
    final static int BLUEID_RETURN_CMD = 0x18;
    final static int NODE_INFO_CMD = 0x20;
    final static int GPS_INFO_CMD = 0x50;

    /**
     * Token positions counted from the start of the split message. Token 0 is the BLE start byte
     * and token 1 is STX. The length and message number each take two tokens, low byte first, and
     * the command byte sits at 6.
     */
    final static byte STX_INDEX = 0x01;
    final static byte LEN_LSB_INDEX = 0x02;
    final static byte LEN_MSB_INDEX = 0x03;
    final static byte MSG_LSB_INDEX = 0x04;
    final static byte MSG_MSB_INDEX = 0x05;
    final static byte CMD_INDEX = 0x06;

    final static byte BI_ANTENNA_ID_INDEX = 0x07;

    /**
     * Node-info fields. blueId uses tokens 7 to 10, nick 11 to 16, group 17 to 20, latitude 21 to
     * 24, longitude 25 to 28, then single tokens for battery (31), rssi (32), SOS (33) and home
     * (34).
     */
    final static byte NI_BLUEID_INDEX = 0x07;
    final static byte NI_NICK_INDEX = 0x0B;
    final static byte NI_GROUP_INDEX = 0x11;
    final static byte NI_LATITUDE_INDEX = 0x15;
    final static byte NI_LONGITUDE_INDEX = 0x19;
    final static byte NI_BATTERY_INDEX = 0x1F;
    final static byte NI_RSSI_INDEX = 0x20;
    final static byte NI_SOS_INDEX = 0x21;
    final static byte NI_HOME_INDEX = 0x22;

    final static byte GI_HOUR_INDEX = 0x07;
    final static byte GI_MIN_INDEX = 0x08;
    final static byte GI_SEC_INDEX = 0x09;
    final static byte GI_MS_LSB_INDEX = 0x0A;
    final static byte GI_MS_MSB_INDEX = 0x0B;
    final static byte GI_DAY_INDEX = 0x0C;
    final static byte GI_MONTH_INDEX = 0x0D;
    final static byte GI_YEAR_INDEX = 0x0E;
    final static byte GI_DATE_VALID_INDEX = 0x0F;

    final static byte GI_LATITUDE_INDEX = 0x10;
    final static byte GI_NORTH_INDEX = 0x14;
    final static byte GI_LONGITUDE_INDEX = 0x15;
    final static byte GI_EAST_INDEX = 0x19;
    final static byte GI_POS_VALID_INDEX = 0x1A;

    final static byte GI_SPEED_INDEX = 0x1B;
    final static byte GI_COURSE_INDEX = 0x1F;
    final static byte GI_VALID_INDEX = 0x23;

    final static byte BLUEID_LENGTH = 4;
    final static byte NICK_LENGTH = 6;
    final static byte GROUP_ID_LENGTH = 4;
    final static byte LATITUDE_LENGTH = 4;
    final static byte LONGITUDE_LENGTH = 4;
    final static byte SPEED_LENGTH = 4;
    final static byte COURSE_LENGTH = 4;

    /**
     * The declared length covers everything from the command byte up to the footer. An alive frame
     * with length 1 must therefore have 1 + 6 + 3 = 10 tokens: six header tokens, the command
     * byte, then CRC low, CRC high and ETX.
     */
    final static byte HEADER_LENGTH = 6;
    final static byte FOOTER_LENGTH = 3;

    /**
     * Offsets counted back from the end of an outgoing frame: ETX is last, CRC MSB is second from
     * last and CRC LSB third from last.
     */
    final static int ETX_FROM_END_OFFSET = 1;
    final static int CRC_MSB_FROM_END_OFFSET = 2;
    final static int CRC_LSB_FROM_END_OFFSET = 3;

    /**
     * prepare reserves only the BLE start and STX slots; the command's own tokens follow directly
     * after them.
     */
    final static int SEND_CMD_HEADER_LENGTH = 2;

    final static int BLE_STX = 0x01;
    final static String BLE_STX_String = "01";
    final static byte BLE_INDEX = 0;

    final static String STX_String = "02";
    final static String ETX_String = "03";

    public boolean process(String message) {

        // Each token is parsed later with Integer.parseInt(…, 16). A non-hex token, or a double
        // space that leaves an empty token, throws NumberFormatException out of process.
        String[] msgHex = message.split(" ");

        // Fewer than 10 tokens cannot hold a full command frame. Those with at least 5 tokens and
        // a leading 01 are read as firmware notices; for example "01 0F 0F 0F 0F" calls
        // onBLECMDReceived(false), and "01 F0 F0 F0 F0" calls it with true.
        if (msgHex.length < 10) {

            if (msgHex.length >= 5) {
                int firstByte = Integer.parseInt(msgHex[BLE_INDEX], 16);
                if (firstByte == BLE_STX) {

                    String firmwareCode = String.format("%s%s%s%s", msgHex[1], msgHex[2], msgHex[3], msgHex[4]);

                    if (firmwareCode.equals(BLE_FIRMWARE_MARLIN_CMD)) {
                        callback.onBLECMDReceived(false);
                    } else if (firmwareCode.equals(BLE_FIRMWARE_ANTENNA_CMD)) {
                        callback.onBLECMDReceived(true);
                    } else {
                        // Ignore Firmware version until now
                    }

                    // Returns true for any short message that starts with 01, even when the code
                    // matches neither firmware constant and no callback fires.
                    return true;
                }
            }
            debug("Message not complete");
            return false;
        }

        int firstByte = Integer.parseInt(msgHex[BLE_INDEX], 16);
        int secondByte = Integer.parseInt(msgHex[STX_INDEX], 16);

        if(!( (firstByte == BLE_STX) && (secondByte == STX))) {
            debug("No STX found");
            return false;
        }

        // The tokens are joined high byte first before parsing. For example, tokens 2 and 3
        // holding "0A" and "00" give "000A", so the length is 10 and the frame must have 19
        // tokens.
        String lengthHex = String.format("%s%s", msgHex[LEN_MSB_INDEX], msgHex[LEN_LSB_INDEX]);
        int length = Integer.parseInt(lengthHex, 16);

        String msgNumberHex = String.format("%s%s", msgHex[MSG_MSB_INDEX], msgHex[MSG_LSB_INDEX]);
        int msgNumber = Integer.parseInt(msgNumberHex, 16);

        int lengthofFrame = length + HEADER_LENGTH + FOOTER_LENGTH;

        // Both longer and shorter messages are rejected, although the log text mentions only
        // "longer".
        if (lengthofFrame != msgHex.length) {
            debug("Message longer as specified");
            return false;
        }

        int lastByte = Integer.parseInt(msgHex[lengthofFrame - 1],16);

        if (lastByte != ETX) {
            debug("No ETX found");
            return false;
        }

        // Copies tokens 1 up to the one before ETX, dropping the BLE start byte and ETX. The array
        // is one slot longer than the number of tokens copied, so its last element is null when it
        // reaches checkCRC.
        String[] payload = new String[msgHex.length - 1];
        // Exclude Firmware Version Header from Checksum calculation
        for (int i = 1; i < msgHex.length - 1; i++) {
            payload[i -1]= msgHex[i];
        }

        if (!mUtility.checkCRC(payload)) {
            debug("CRC error");
            return false;
        }

        int cmd = Integer.parseInt(msgHex[CMD_INDEX], 16);

        if (cmd == ALIVE_CMD) {
            CmdAlive cmdAlive = new CmdAlive(msgNumber);
            callback.onCmdReceived(cmdAlive);
        } else if (cmd == NODE_INFO_CMD) {
            // Multi-byte fields arrive low byte first. Reading them from the highest index down
            // turns them into a big-endian hex string; blueId and groupID are kept as 8-character
            // hex text.
            String blueId = String.format("%s%s%s%s", msgHex[NI_BLUEID_INDEX + 3], msgHex[NI_BLUEID_INDEX + 2], msgHex[NI_BLUEID_INDEX + 1], msgHex[NI_BLUEID_INDEX]);

            String[] nickHex = new String[NICK_LENGTH];
            for (int i = 0; i < NICK_LENGTH; i++) {
                nickHex[i] = msgHex[NI_NICK_INDEX + i];
            }
            // The six nickname tokens are converted to text by Util.hexToAscii.
            String nick = mUtility.hexToAscii(nickHex);

            String groupID = String.format("%s%s%s%s", msgHex[NI_GROUP_INDEX + 3], msgHex[NI_GROUP_INDEX +2], msgHex[ NI_GROUP_INDEX + 1], msgHex[NI_GROUP_INDEX]);

            String latitudeHex = String.format("%s%s%s%s", msgHex[NI_LATITUDE_INDEX + 3], msgHex[NI_LATITUDE_INDEX + 2], msgHex[NI_LATITUDE_INDEX + 1], msgHex[NI_LATITUDE_INDEX]);
            int latitudeInt = Integer.parseInt(latitudeHex,16);
            // The 32 bits are read as an IEEE-754 float and divided by 100. For example,
            // "42480000" is 50.0f, which becomes 0.5.
            float latitudeFloat = Float.intBitsToFloat(latitudeInt) / 100 ;

            String longitudeHex = String.format("%s%s%s%s", msgHex[NI_LONGITUDE_INDEX + 3], msgHex[NI_LONGITUDE_INDEX + 2], msgHex[NI_LONGITUDE_INDEX +1], msgHex[NI_LONGITUDE_INDEX]);
            int longitudeInt = Integer.parseInt(longitudeHex,16);
            float longitudeFloat = Float.intBitsToFloat(longitudeInt) / 100 ;

            // A single token gives an unsigned value from 0 to 255.
            int battery = Integer.parseInt(msgHex[NI_BATTERY_INDEX], 16);
            int rssi = Integer.parseInt(msgHex[NI_RSSI_INDEX], 16);

            String sos = msgHex[NI_SOS_INDEX];
            // The flag is true only for the exact token "01"; "1" or "FF" give false.
            boolean sosBoolean = sos.equals("01");

            String home = msgHex[NI_HOME_INDEX];
            boolean homeBoolean = home.equals("01");

            CmdNodeInfo cmdNodeInfo = new CmdNodeInfo(length, msgNumber, blueId, nick, groupID, latitudeFloat, longitudeFloat, battery, rssi, sosBoolean, homeBoolean);
            callback.onCmdReceived(cmdNodeInfo);

        } else if (cmd == GPS_INFO_CMD) {

            int dateTime_Hour = Integer.parseInt(msgHex[GI_HOUR_INDEX], 16);
            int dateTime_Min = Integer.parseInt(msgHex[GI_MIN_INDEX], 16);
            int dateTime_Sec = Integer.parseInt(msgHex[GI_SEC_INDEX], 16);
            // Milliseconds use two tokens, low byte first, joined high byte first as with the
            // length.
            int dateTime_MS = Integer.parseInt(String.format("%s%s", msgHex[GI_MS_MSB_INDEX],msgHex[GI_MS_LSB_INDEX]), 16);
            int dateTime_Day = Integer.parseInt(msgHex[GI_DAY_INDEX], 16);
            int dateTime_Month = Integer.parseInt(msgHex[GI_MONTH_INDEX], 16);
            // The year token holds an offset: a value v becomes 2000 + v.
            int dateTime_Year = 2000 + Integer.parseInt(msgHex[GI_YEAR_INDEX], 16);
            boolean dateTime_Valid = msgHex[GI_DATE_VALID_INDEX].equals("01");

            String latitudeHex = String.format("%s%s%s%s", msgHex[GI_LATITUDE_INDEX + 3], msgHex[GI_LATITUDE_INDEX + 2], msgHex[GI_LATITUDE_INDEX + 1], msgHex[GI_LATITUDE_INDEX]);
            int latitudeInt = Integer.parseInt(latitudeHex,16);
            float latitudeFloat = Float.intBitsToFloat(latitudeInt) / 100 ;
            // The hemisphere is a separate flag, so the latitude magnitude alone carries no sign
            // information here.
            boolean latitude_North = msgHex[GI_NORTH_INDEX].equals("01");

            String longitudeHex = String.format("%s%s%s%s", msgHex[GI_LONGITUDE_INDEX + 3], msgHex[GI_LONGITUDE_INDEX + 2], msgHex[GI_LONGITUDE_INDEX + 1], msgHex[GI_LONGITUDE_INDEX]);
            int longitudeInt = Integer.parseInt(longitudeHex,16);
            float longitudeFloat = Float.intBitsToFloat(longitudeInt) / 100 ;
            boolean longitude_East = msgHex[GI_EAST_INDEX].equals("01");

            boolean position_Valid = msgHex[GI_POS_VALID_INDEX].equals("01");

            String speedHex = String.format("%s%s%s%s", msgHex[GI_SPEED_INDEX + 3], msgHex[GI_SPEED_INDEX + 2], msgHex[GI_SPEED_INDEX + 1], msgHex[GI_SPEED_INDEX]);
            int speedInt = Integer.parseInt(speedHex,16);
            // Speed and course are raw floats, not divided by 100 like the coordinates.
            float speedFloat = Float.intBitsToFloat(speedInt);

            String courseHex = String.format("%s%s%s%s", msgHex[GI_COURSE_INDEX + 3], msgHex[GI_COURSE_INDEX + 2], msgHex[GI_COURSE_INDEX + 1], msgHex[GI_COURSE_INDEX]);
            int courseInt = Integer.parseInt(courseHex,16);
            float courseFloat = Float.intBitsToFloat(courseInt);

            boolean valid = msgHex[GI_VALID_INDEX].equals("01");

            CmdGpsInfo cmdGpsInfo = new CmdGpsInfo(length, msgNumber, dateTime_Hour, dateTime_Min, dateTime_Sec,
                    dateTime_MS, dateTime_Day, dateTime_Month, dateTime_Year, dateTime_Valid,
                    latitudeFloat, latitude_North,
                    longitudeFloat, longitude_East, position_Valid,
                    speedFloat, courseFloat, valid);

            callback.onCmdReceived(cmdGpsInfo);

        } else if (cmd == BLUEID_RETURN_CMD) {
            // The antenna id is rebuilt from four tokens, low byte first, the same way as blueId.
            String blueId = String.format("%s%s%s%s", msgHex[BI_ANTENNA_ID_INDEX + 3], msgHex[BI_ANTENNA_ID_INDEX + 2], msgHex[BI_ANTENNA_ID_INDEX + 1], msgHex[BI_ANTENNA_ID_INDEX]);

            CmdBlueIdReturn cmdBlueIdReturn = new CmdBlueIdReturn(msgNumber, blueId);
            callback.onCmdReceived(cmdBlueIdReturn);
        } else {
            debug ("Unknown Command");
            // A frame that passed every check but has an unrecognised command byte still returns
            // false, and no callback fires.
            return false;
        }
        return true;
    }

    public boolean prepare(Cmd cmd) {

        if (cmd == null)
            return false;

        // Only these three exact classes are framed and sent; a subclass does not match
        // getClass(). Any other non-null command skips transmission yet still returns true.
        if (cmd.getClass() == CmdSOSHomeAcknowledgement.class || cmd.getClass() == CmdBlueIdRequest.class || cmd.getClass() == CmdAckNack.class){

            String[] msgContent = cmd.convertToMsg();

            int msgContentLength = msgContent.length;
            // With 5 content tokens the frame has 10 slots: [0]="01", [1]="02", [2..6] content,
            // [7] CRC LSB, [8] CRC MSB, [9] ETX.
            String[] prepareMsg = new String[msgContentLength + SEND_CMD_HEADER_LENGTH + FOOTER_LENGTH];
            prepareMsg[BLE_INDEX] = BLE_STX_String;
            prepareMsg[STX_INDEX] = STX_String;

            int j = SEND_CMD_HEADER_LENGTH;
            for (int i = 0; i < msgContentLength; i++) {
                prepareMsg[j] = msgContent[i];
                j++;
            }

            // calculate CRC
            String[] crc = mUtility.calculateCRC(prepareMsg);
            // calculateCRC gets the whole array, including the BLE start byte, while the last
            // three slots are still null. crc[0] goes into the MSB slot and crc[1] into the LSB
            // slot.
            int endPos = prepareMsg.length;
            prepareMsg[endPos - CRC_LSB_FROM_END_OFFSET] = crc[1];
            prepareMsg[endPos - CRC_MSB_FROM_END_OFFSET] = crc[0];
            prepareMsg[endPos - ETX_FROM_END_OFFSET] = ETX_String;

            //transmit
            callback.onTransmitMsgBLE(prepareMsg);
        }
        return true;
    }

    public void debug (Object obj) {
        // Writes to standard output, not to the Android log.
        System.out.println(obj.toString());
    }
}
