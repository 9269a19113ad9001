/*
 * Builds, serialises and parses a VSTP frame. The frame holds a 16-byte header (packet-type flags,
 * device mode, data type, a BCD patient ID, a 16-bit random value and a BCD timestamp), then
 * payload bytes, then a 4-byte checksum trailer. encode reads the packet's fields, writes magic,
 * version, a back-filled length, the header, and the payload through the payload object, then the
 * checksum over the payload bytes. decode works the other way on a frame whose magic is already
 * stripped: it fills the header fields, checks the timestamp against the clock and the checksum,
 * then hands the remaining bytes to a payload object built for this packet. Payload objects
 * receive the packet itself and read or write their own bytes on the same buffer.
 */
package com.valvaro.vstp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Mutable holder for one packet. The setters for command type, send frequency, data type, device
 * mode, timestamp and payload reject null with InvalidVstpPacketException, while the master bit,
 * command bit, device ID and secure random setters accept any value.
 */
public class VstpPacket {
    /**
     * 1 packet-type byte + 1 device-mode byte + 1 data-type byte + 4 patient-ID bytes + 2 random
     * bytes + 7 timestamp bytes = 16.
     */
    public static final int HEADER_LENGTH = 16;
    /**
     * 3-byte payload sum plus one trailing byte, as written at the end of encode.
     */
    public static final int CHECKSUM_LENGTH = 4;

    /**
     * Written first by encode; decode expects it to be removed before the frame reaches it.
     */
    public static final byte[] MAGIC = new byte[]{0x55, (byte) 0xFF, 0x00, 0x55};

    /**
     * MAGIC_START followed by MAGIC_END gives the same four bytes as MAGIC.
     */
    public static final byte[] MAGIC_START = new byte[]{0x55, (byte) 0xFF, 0x00};

    public static final int MAGIC_END = 0x55;

    public static final int MAGIC_PADDING = 0xFF;

    /**
     * Written right after the magic by encode; decode does not read or check it.
     */
    public static final byte[] VERSION = new byte[]{0x2, 0x1};

    /**
     * Used both to print the timestamp in toString and to parse the string rebuilt in
     * decodeTimestamp.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * The year is sent as an offset from this base, so 2024 travels as 24 (0x24), and only
     * 2000..2099 fit the two BCD digits.
     */
    public static final int YEAR_BASE = 2000;

    // ALLOWED TIME INTERVAL BETWEEN TIMESTAMP AND SYSTEM TIME (1 HOUR)
    private static final long TIMESTAMP_TOLERANCE_MILLIS = 60L * 60L * 1000L;

    /**
     * 24 bits, so setPatientId accepts 0..16777215, which is at most 8 decimal digits, matching
     * the 8 BCD nibbles of the encoded int.
     */
    private static final int PATIENT_ID_MASK = 0xFFFFFF;
    private static final int DEVICE_ID_MASK = 0xFFFF;

    private static final String TAG = "VstpPacket";

    /**
     * Master bit
     */
    private VstpMasterBit masterBit = null;

    /**
     * Command bit
     */
    private VstpCommandBit commandBit = null;

    /**
     * Command type
     */
    private VstpCommandType commandType = null;

    /**
     * Discrete bit
     */
    private boolean commandDiscreteBit;
    /**
     * Echo bit
     */
    private boolean commandEchoBit;

    /**
     * Send frequency
     */
    private VstpSendFrequency sendFrequency = null;

    /**
     * Data type
     */
    private VstpDataType dataType = null;

    /**
     * Patient ID
     */
    private int patientId = -1;

    /**
     * Device ID
     */
    private String deviceId = "HEK07BWP00010123";

    /**
     * Timestamp
     */
    private Date timestamp = null;

    /**
     * Secure random number
     */
    private int secureRandom = 0;

    /**
     * Payload
     */
    private VstpPacketPayload payload = null;

    /**
     * Starts as UNKNOWN rather than null, so encodeHeader and toString have a mode to use even if
     * setDeviceMode is never called.
     */
    private VstpDeviceMode deviceMode = VstpDeviceMode.UNKNOWN;


    /**
     * Fills only master/slave, COMMAND, the current time and a command payload bound to this
     * packet; command type, data type and patient ID stay unset (patient ID is -1) until the
     * caller sets them.
     */
    public static VstpPacket newCommandPacket(boolean isMaster) {
        VstpPacket packet = new VstpPacket();
        packet.masterBit = isMaster ? VstpMasterBit.MASTER : VstpMasterBit.SLAVE;
        packet.commandBit = VstpCommandBit.COMMAND;
        packet.timestamp = new Date();
        packet.payload = new VstpCommandPacketPayload(packet);
        return packet;

    }


    public static VstpPacket newCommandPacket() {
        return newCommandPacket(true);
    }


    public VstpMasterBit getMasterBit() {
        return masterBit;
    }


    public void setMasterBit(VstpMasterBit masterBit) {
        this.masterBit = masterBit;
    }


    public VstpCommandBit getCommandBit() {
        return commandBit;
    }


    public void setCommandBit(VstpCommandBit commandBit) {
        this.commandBit = commandBit;
    }


    public VstpCommandType getCommandType() {
        return commandType;
    }


    public void setCommandType(VstpCommandType commandType)
            throws InvalidVstpPacketException {
        if (commandType == null) {
            throw new InvalidVstpPacketException("Null command type");
        }
        this.commandType = commandType;
    }


    public VstpSendFrequency getSendFrequency() {
        return sendFrequency;
    }


    public void setSendFrequency(VstpSendFrequency sendFrequency)
            throws InvalidVstpPacketException {
        if (sendFrequency == null) {
            throw new InvalidVstpPacketException("Null send frequency");
        }
        this.sendFrequency = sendFrequency;
    }


    public VstpDataType getDataType() {
        return dataType;
    }


    public void setDataType(VstpDataType dataType)
            throws InvalidVstpPacketException {
        if (dataType == null) {
            throw new InvalidVstpPacketException("Null data type");
        }
        this.dataType = dataType;
    }


    public int getPatientId() {
        return patientId;
    }


    /**
     * The mask drops anything outside 24 bits, so a changed value means out of range: 16777216
     * masks to 0 and -1 masks to 0xFFFFFF, and both are rejected.
     */
    public void setPatientId(int patientId) throws InvalidVstpPacketException {
        int maskedPatientId = patientId & PATIENT_ID_MASK;
        if (maskedPatientId != patientId) {
            throw new InvalidVstpPacketException(String.format(
                    "Invalid patient ID: %d", patientId));
        }
        this.patientId = patientId;
    }


    public String getDeviceId() {
        return deviceId;
    }


    /**
     * No check is made, and the device ID is neither written by encode nor read by decode.
     */
    public void setDeviceId(String deviceId) throws InvalidVstpPacketException {

        this.deviceId = deviceId;

    }


    public int getSecureRandom() {
        return secureRandom;
    }


    /**
     * encodeHeader writes only the low 16 bits, so 0x12345 goes out as 0x2345, and decode returns
     * 0..65535.
     */
    public void setSecureRandom(int secureRandom) {
        this.secureRandom = secureRandom;
    }


    public Date getTimestamp() {
        return timestamp;
    }


    public void setTimestamp(Date timestamp) throws InvalidVstpPacketException {
        if (timestamp == null) {
            throw new InvalidVstpPacketException("Null timestamp");
        }
        this.timestamp = timestamp;
    }


    public VstpPacketPayload getPayload() {
        return payload;
    }


    public void setPayload(VstpPacketPayload payload)
            throws InvalidVstpPacketException {
        if (payload == null) {
            throw new InvalidVstpPacketException("Null payload");
        }
        this.payload = payload;
    }


    /**
     * Dereferences the master bit, command bit, command type, device mode, data type, timestamp
     * and payload, so each must be non-null or a NullPointerException follows.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Source=" + masterBit.toString() + "\n");
        sb.append("Type=" + commandBit.toString() + "\n");
        sb.append("Echo=" + commandEchoBit + "\n");
        sb.append("Discrete=" + commandDiscreteBit + "\n");
        sb.append("CommandType=" + commandType.toString() + "\n");
        sb.append("deviceMode=" + deviceMode.toString() + "\n");
        sb.append("DataType=" + dataType.toString() + "\n");
        sb.append("PatientId=" + patientId + "\n");
        sb.append(String.format("SecureRandom=%X\n", secureRandom));
        sb.append("Timestamp=" + new SimpleDateFormat(TIMESTAMP_FORMAT).format(timestamp) + "\n");
        sb.append("Payload=\n");
        sb.append(payload.toString());

        return sb.toString();
    }


    public void setDeviceMode(VstpDeviceMode deviceMode) throws InvalidVstpPacketException {
        if (deviceMode == null) {
            throw new InvalidVstpPacketException("Null device mode");
        }
        this.deviceMode = deviceMode;
    }

    /**
     * The payload sum is computed by reading back the bytes the payload object just wrote, between
     * the recorded start and end positions.
     */
    public byte[] encode() {
        // The frame must fit in 10000 bytes, or a put throws BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(10000);

        int payloadStartIndex = 0;
        int payloadEndIndex = 0;
//      magic
        buf.put(MAGIC);
//      version
        buf.put(VERSION);
//      length to be filled later
        int lenPos = buf.position();
        // Placeholder, overwritten once the frame's final size is known.
        buf.putShort((short) 0);

//      header
        encodeHeader(buf);

//      payload
        switch (commandBit) {
            // For COMMAND the payload must be a VstpCommandPacketPayload, or the cast throws
            // ClassCastException.
            case COMMAND:
                VstpCommandPacketPayload cmd = (VstpCommandPacketPayload) payload;
                payloadStartIndex = buf.position();
                cmd.encodePayload(buf);
                payloadEndIndex = buf.position();
                break;
            case DATA:
                // A DATA packet with any other payload type writes no payload bytes; both indices
                // stay 0 and the checksum is 0.
                if (payload instanceof VstpEcgDataPacketPayload) {
                    VstpEcgDataPacketPayload ecg = (VstpEcgDataPacketPayload) payload;
                    // The point count is forced to 300 before every encode, overriding any earlier
                    // value.
                    ecg.setNumberOfDataPoints(300);
                    payloadStartIndex = buf.position();
                    ecg.encodePayload(buf);
                    payloadEndIndex = buf.position();
                }
                break;
            default:
                break;
        }
//      3-byte sum of the payload bytes, followed by a trailing byte
        int checksum = 0;
        // Uses the absolute read, so the buffer position stays at the end of the payload where the
        // checksum goes.
        for (int i = payloadStartIndex; i < payloadEndIndex; i++) {
            checksum += readUnsignedByte(buf, i);
        }
        System.out.println("checksum: " + checksum);
        // Only the low 24 bits of the sum are written.
        writeMedium(buf, checksum);
        buf.put((byte) 1);
        int pos = buf.position();
        // Counts every byte after the length field itself: for a 5-byte payload, 16 header + 5
        // payload + 4 trailer = 25.
        int len = pos - MAGIC.length - VERSION.length - 2;
        // Absolute put, so the position stays at the end and pos still marks the frame size.
        buf.putShort(lenPos, (short) len);
        // copy bytes 0..pos-1 of buf into pktBytes
        byte[] pktBytes = new byte[pos];
        System.arraycopy(buf.array(), 0, pktBytes, 0, pos);
        return pktBytes;
    }

    /**
     * Absolute get: reads at index without moving the buffer position, unlike the one-argument
     * overload.
     */
    private static int readUnsignedByte(ByteBuffer buffer, int index) {
        byte aByte = buffer.get(index);
        return aByte >= 0 ? aByte : 256 + aByte;
    }

    /**
     * Encodes the lowest 8 decimal digits of a number as one 4-bit digit each,
     * starting from the least-significant bits, e.g. 12345678 becomes 0x12345678.
     */
    private static int encodeDecimalInt(int number) {
        // With this scheme, 4021 becomes 0x00004021, and 123456789 becomes 0x23456789 because its
        // ninth digit is dropped.
        int digits = number;
        int encodedInt = 0;

        int digit;
        int shift;
        for (int i = 0; i < 8; i++) {
            digit = (digits % 10);
            shift = i * 4;
            digit = digit << shift;
            encodedInt = encodedInt | digit;
            digits = digits / 10;
        }
        return encodedInt;

    }

    /**
     * The write order here (type, mode, data type, patient ID, random, timestamp) is the order
     * decode reads back, 16 bytes in all.
     */
    private void encodeHeader(ByteBuffer buf) {


//      set header items
        int packetType = 0;
        packetType = VstpMasterBit.encode(packetType, masterBit);
        packetType = VstpCommandBit.encode(packetType, commandBit);
        // Command-type bits are set only for command packets; data packets carry only the master
        // and command bits in this byte.
        if (VstpCommandBit.COMMAND.equals(commandBit)) {
            packetType = VstpCommandType.encode(packetType, commandType);
        }
        buf.put((byte) packetType);
        buf.put(VstpDeviceMode.encode(deviceMode));
        buf.put(VstpDataType.encode(dataType));
        // Patient ID goes out as BCD, e.g. 123456 becomes 0x00123456.
        buf.putInt(encodeDecimalInt(patientId));
        buf.putShort((short) secureRandom);

        encodeTimestamp(buf);
    }

    /**
     * Decodes a {@link VstpPacket} from the specified {@link java.nio.ByteBuffer}, assuming the buffer has
     * the magic headers already stripped off.
     *
     * @param frame
     * @throws InvalidVstpPacketException
     * @throws IOException
     */
    public void decode(ByteBuffer frame) throws InvalidVstpPacketException, IOException {
        // remaining() counts from the current position, so the frame must be positioned at the
        // first header byte.
        int packetLength = frame.remaining();

        // CHECK IF THIS IS AN INCOMPLETE PACKET
        if (packetLength < HEADER_LENGTH) {
            throw new InvalidVstpPacketException(String.format("Incomplete packet: length=%d", packetLength));
        }

        // READ HEADER INFORMATION
        int packetType = readUnsignedByte(frame);
        masterBit = VstpMasterBit.decode(packetType);
        commandBit = VstpCommandBit.decode(packetType);

        // The discrete (0x20) and echo (0x10) flags are only read here; encodeHeader never sets
        // them.
        commandDiscreteBit = (packetType & 0x20) == 0x20;
        commandEchoBit = (packetType & 0x10) == 0x10;
        commandType = VstpCommandType.decode(packetType);
        int mode = readUnsignedByte(frame);
        deviceMode = VstpDeviceMode.decode(mode);

        int deviceType = readUnsignedByte(frame);

        dataType = VstpDataType.decode(deviceType);

        // Reads four bytes in the buffer's byte order, which is big-endian unless the caller
        // changed it, matching putInt in encodeHeader.
        int hex = frame.getInt();
        patientId = decodeDecimalInt(hex, "patient ID");

        secureRandom = readUnsignedShort(frame);

        timestamp = decodeTimestamp(frame);
        // Runs before the checksum, so a packet outside the time window is rejected even if its
        // checksum is correct.
        checkTimestamp();

        // verifyChecksum restores the position, so the payload decode below starts right after the
        // header.
        verifyChecksum(frame);

        // create appropriate payload packet
        switch (commandBit) {
            case COMMAND:
                payload = new VstpCommandPacketPayload(this);
                break;
            case DATA:
                payload = VstpDataPacketPayload.create(this);
                break;
            default:
                break;
        }

        // SET THE LIMIT TO BE THE PAYLOAD SIZE - BYTES WITHOUT THE CHECKSUM
        int limit = frame.limit();
        // Hides the 4-byte trailer from the payload decoder; the limit is left reduced after
        // decode returns.
        frame.limit(limit - CHECKSUM_LENGTH);

        // DECODE THE PAYLOAD
        if (payload != null) {
            payload.decodePayload(frame);
        } else {
            System.out.println("payload is null");
        }
    }

    /**
     * Sums every byte between the current position and the last 4, compares the sum with the
     * 3-byte big-endian value that follows, and ignores the fourth trailer byte. Example: payload
     * 01 02 FF sums to 258, so the trailer must start 00 01 02.
     */
    private static void verifyChecksum(ByteBuffer frame) throws InvalidVstpPacketException {
        int payloadLength = frame.remaining() - CHECKSUM_LENGTH;
        if (payloadLength < 0) {
            throw new InvalidVstpPacketException(
                    String.format("Invalid payload length: %d", payloadLength));
        }

        int pos = frame.position();
        int checksum = 0;
        for (int i = 0; i < payloadLength; i++) {
            int unsignedByte = readUnsignedByte(frame);
            checksum += unsignedByte;
        }

        int expectedChecksum = readUnsignedMedium(frame);

        frame.position(pos);

        if (checksum != expectedChecksum) {
            throw new WrongChecksumException(String.format("Incorrect payload checksum %d - expected %d",
                    checksum, expectedChecksum));
        }
    }

    /**
     * Decodes an encoded integer where each successive 4-bit sequence represents a
     * single decimal digit, starting from the least-significant bit
     *
     * @param encodedInt the encoded int, e.g. 0x12345678
     * @param fieldName  name of field being decoded (for error-reporting purposes)
     * @return the decoded int, e.g. 12345678
     * @throws InvalidVstpPacketException if any 4-bit sequence isn't between 0-9
     */
    private static int decodeDecimalInt(int encodedInt, String fieldName)
            throws InvalidVstpPacketException {
        // The unsigned shift keeps the top nibble from sign-extending, so 0x99999999 decodes to
        // 99999999, 0x00004021 to 4021, and 0x0000A001 throws.
        int digits = encodedInt;
        int patientId = 0;
        int multiplier = 1;

        for (int i = 0; i < 8; i++) {
            int digit = (digits & 0xF);
            if (digit <= 9) {
                patientId += (multiplier * digit);
                multiplier *= 10;
                digits >>>= 4;
            } else {
                throw new InvalidVstpPacketException(String.format("Invalid %s: 0x%X", fieldName, encodedInt));
            }
        }

        return patientId;
    }

    /**
     * Uses the default time zone; a null timestamp encodes the current time.
     */
    private void encodeTimestamp(ByteBuffer buf) {
        Calendar cal = Calendar.getInstance();
        if (timestamp != null) {
            cal.setTime(timestamp);
        }
        long millis = cal.getTimeInMillis();

        cal.setTimeInMillis(millis);
        byte year = getTimestampByte(cal.get(Calendar.YEAR) - YEAR_BASE);
        buf.put(year);
        // Calendar months are zero-based, so January is sent as 1.
        byte month = getTimestampByte(cal.get(Calendar.MONTH) + 1);
        buf.put(month);
        byte day = getTimestampByte(cal.get(Calendar.DAY_OF_MONTH));
        buf.put(day);
        byte hour = getTimestampByte(cal.get(Calendar.HOUR_OF_DAY));
        buf.put(hour);
        byte min = getTimestampByte(cal.get(Calendar.MINUTE));
        buf.put(min);
        byte sec = getTimestampByte(cal.get(Calendar.SECOND));
        buf.put(sec);
        // Milliseconds are sent in 4 ms steps.
        // A plain count (0..249), as decodeTimestamp reads it; it does not fit two BCD digits.
        byte millisecond = (byte) (cal.get(Calendar.MILLISECOND) / 4);
        buf.put(millisecond);
    }

    /**
     * Packs 0..99 as two BCD digits, e.g. 59 becomes 0x59; values outside that range do not
     * produce valid BCD.
     */
    private byte getTimestampByte(int time) {
        int ten = time / 10;
        int one = time % 10;
        return (byte) (16 * ten + one);
    }

    /**
     * Each tens mask keeps only the bits a valid tens digit needs: one bit for month, two for day
     * and hour, three for minute and second. Example: minute byte 0x59 gives 5*10 + 9 = 59.
     */
    private Date decodeTimestamp(ByteBuffer frame) throws InvalidVstpPacketException {
        int yearByte = readUnsignedByte(frame);
        int yearTen = (yearByte & 0xF0) >>> 4;
        int yearOne = (yearByte & 0x0F);
        int year = YEAR_BASE + (yearTen * 10) + yearOne;

        int monthByte = readUnsignedByte(frame);
        int monthTen = (monthByte & 0x10) >>> 4;
        int monthOne = (monthByte & 0x0F);
        int month = (monthTen * 10) + monthOne;

        int dayByte = readUnsignedByte(frame);
        int dayTen = (dayByte & 0x30) >>> 4;
        int dayOne = (dayByte & 0x0F);
        int day = (dayTen * 10) + dayOne;

        int hourByte = readUnsignedByte(frame);
        int hourTen = (hourByte & 0x30) >>> 4;
        int hourOne = (hourByte & 0x0F);
        int hour = (hourTen * 10) + hourOne;

        int minuteByte = readUnsignedByte(frame);
        int minuteTen = (minuteByte & 0x70) >>> 4;
        int minuteOne = (minuteByte & 0x0F);
        int minute = (minuteTen * 10) + minuteOne;

        int secondByte = readUnsignedByte(frame);
        int secondTen = (secondByte & 0x70) >>> 4;
        int secondOne = (secondByte & 0x0F);
        int second = (secondTen * 10) + secondOne;

        int millisecondByte = readUnsignedByte(frame);
        // Undoes the divide-by-4 in encodeTimestamp: 249 becomes 996, so the decoded milliseconds
        // lose up to 3 ms.
        int millisecond = millisecondByte * 4;

        String timestampString = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",
                year,
                month,
                day,
                hour,
                minute,
                second,
                millisecond);
        try {
            // Parses in the default time zone, the same one encodeTimestamp's Calendar uses.
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing.
            return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(timestampString);
        } catch (Exception e) {
            throw new InvalidVstpPacketException("Invalid timestamp", e);
        }
    }

    /**
     * Accepts timestamps within one hour either side of the local clock, boundaries included, so
     * sender and receiver clocks and time zones must agree to that tolerance.
     */
    private void checkTimestamp() throws InvalidVstpPacketException {
        long timestampMillis = timestamp.getTime();
        long nowMillis = (new Date()).getTime();

        if ((timestampMillis > (nowMillis + TIMESTAMP_TOLERANCE_MILLIS))
                || (timestampMillis < (nowMillis - TIMESTAMP_TOLERANCE_MILLIS))) {
            throw new InvalidVstpPacketException(String.format("Invalid timestamp: %s", timestamp));
        }
    }

    /***
     * Packs a two-digit decimal number into one byte, one digit per 4 bits
     * @param num num=23
     * @return 0x23
     */
    static int encodeDoubleDigitNumber(int num) {
        // Example: 7 becomes 0x07. The final mask keeps only the low byte.
        int numTen = num / 10;
        int numOne = num % 10;
        int numByte = (numTen << 4) | numOne;
        return numByte & 0xFF;
    }

    /**
     * Relative get: advances the position by one, so successive calls walk the frame.
     */
    public static int readUnsignedByte(ByteBuffer vstpBuf) {
        byte b = vstpBuf.get();
        return b >= 0 ? b : 256 + b;
    }

    /**
     * Big-endian: bytes 01 02 03 give (1*256 + 2)*256 + 3 = 66051.
     */
    public static int readUnsignedMedium(ByteBuffer vstpBuf) {
        int h = readUnsignedByte(vstpBuf);
        int m = readUnsignedByte(vstpBuf);
        int l = readUnsignedByte(vstpBuf);
        return (h * 256 + m) * 256 + l;
    }

    /**
     * Keeps the low 24 bits and writes them high byte first, the layout readUnsignedMedium
     * expects.
     */
    public static void writeMedium(ByteBuffer buf, int num) {
        byte l = (byte) (num & 0xFF);
        byte m = (byte) ((num & 0xFF00) >> 8);
        byte h = (byte) ((num & 0xFF0000) >> 16);
        System.out.println(String.format("%x %x %x", h, m, l));
        buf.put(h).put(m).put(l);
    }

    /**
     * Maps the signed short back to 0..65535, e.g. 0xFFFF read as -1 becomes 65535.
     */
    public static int readUnsignedShort(ByteBuffer vstpBuf) {
        short shortVal = vstpBuf.getShort();
        return shortVal >= 0 ? shortVal : 65536 + shortVal;
    }

    /**
     * With each byte in 0..254, the result lies between 0 and 254*256 + 254 = 65278, and neither
     * byte is ever 0xFF.
     */
    public static int generateSecureRandom() {
        Random random = new SecureRandom();
//      each byte is picked from 0-254
        int low = random.nextInt(255);

        int high = random.nextInt(255) << 8;

        return high + low;
    }
}
